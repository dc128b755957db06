package com.welnelin.app.dialer.call;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welnelin.app.R;
import com.welnelin.app.dialer.contacts.ContactListFragment;

/**
 * Contacts list opened from the call screen's contact button, over the running call. It hosts
 * ContactListFragment in R.id.container, where a tapped contact's details replace the list.
 */
public class ContactListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        if (savedInstanceState == null) {
            ContactListFragment fragment = new ContactListFragment();
            // With arguments the list inflates its own search menu, as there is no phone screen
            // around it here.
            fragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}

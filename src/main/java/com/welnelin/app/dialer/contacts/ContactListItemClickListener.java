package com.welnelin.app.dialer.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

/**
 * This is an OnItemClickListener which loads the Contact Detail fragment when a contact
 * item is clicked
 */
public class ContactListItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The FragmentActivity which holds the contact list
     */
    private FragmentActivity activity;

    /**
     * The adapter used to display contact items
     */
    private SimpleCursorAdapter adapter;

    /**
     * The key for the caller that is loading the details page
     */
    public static String EXTRA_CALLER_KEY = "caller_key";

    /**
     * The number of rows taken by the header
     */
    public static int HEADER_ROWS = 1;

    /**
     * Constructor for this class
     *
     * @param activity A valid reference to the FragmentActivity which holds the contact list
     * @param adapter  The adapter used to store the contacts
     */
    public ContactListItemClickListener(FragmentActivity activity, SimpleCursorAdapter adapter) {

        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * Opens the detail fragment for the clicked contact. The cursor is the merged cursor from
     * updateCursor, with a header at row 0 and contact rows using ContactQuery.PROJECTION.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header row, which has no real contact.
        if (position != 0) {
            try {


                // The header is part of the adapter's cursor, so the list position is used as the
                // cursor row without subtracting HEADER_ROWS.
                final Cursor cursor = adapter.getCursor();

                // Moves to the Cursor row corresponding to the ListView item that was clicked.
                cursor.moveToPosition(position);

                // Reads the contact id from the first column
                final long contactId =
                        cursor.getLong(0);
                // Reads the lookup key from the second column; together with the id it
                // builds a lookup Uri that still resolves if the contact was re-linked.
                final String lookupKey =
                        cursor.getString(1);

                // A lookup URI still resolves if the contact's id changes, for example after
                // contacts are joined.
                Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                AppLog.logInfo(5, "contact uri", contactUri.toString());

                // Creates a new fragment to display contact details
                final ContactDetailFragment fragment = new ContactDetailFragment();
                // Sets data for the fragment
                final Bundle args = new Bundle();

                // Passes the contact Uri to the fragment for loading.
                args.putParcelable(ContactDetailFragment.EXTRA_LOOKUP_URI, contactUri);

                // Passes the caller key to the fragment that it used to load the Contact details
                args.putString(ContactDetailFragment.EXTRA_CALLER_KEY,"ContactListFragment");


                fragment.setArguments(args);


                // Replaces whatever is in R.id.container, so the list fragment is restored from
                // the back stack on Back.
                final FragmentManager transaction = activity.getSupportFragmentManager();
                final FragmentTransaction tx = transaction.beginTransaction();

                // The activity's GUI contains a "container" for fragments.
                tx.replace(R.id.container, fragment);


                // Adds to the stack so that the Back button in the Action Bar works as expected
                tx.addToBackStack(null);

                // Commits the transaction
                tx.commit();
            }
            catch(Exception e){
                // Any failure leaves the click with no effect apart from this log entry.
                AppLog.logWarning(5, "ContactListItemClickListener",e);
            }



        }
    }
}

/*
 * Hosts BalanceTransferFragment under a toolbar whose navigation icon acts as the back button.
 */
package com.welnelin.app.balancetransfer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welnelin.app.R;

public class BalanceTransferActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_transfer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        // The navigation icon calls onBackPressed rather than up navigation, so any fragments on
        // the back stack are popped first.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        BalanceTransferFragment balanceTransferFragment = new BalanceTransferFragment();
        // On recreation the fragment manager restores the earlier fragment. A new one is therefore
        // added only on first creation, and the instance created above goes unused otherwise.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, balanceTransferFragment).commit();
        }
    }
}

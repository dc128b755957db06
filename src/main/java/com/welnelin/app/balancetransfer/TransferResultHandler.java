/*
 * Turns a result message from BalanceTransferFragment into a fragment swap. The
 * fragment_to_display value picks the screen, and the rest of the bundle becomes that fragment's
 * arguments.
 */
package com.welnelin.app.balancetransfer;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welnelin.app.R;
import com.welnelin.app.Utility.QueuedHandler;

public class TransferResultHandler extends QueuedHandler {

    @Override
    protected final void deliverMessage(FragmentActivity context, Message message) {
        final Bundle bundle = message.getData();
        final int fragmentToDisplay = bundle.getInt("fragment_to_display");
        final FragmentManager fragmentManager = context.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        // Only 1 (summary) and 2 (history) create a fragment; any other value leaves fragment null
        // when setArguments is called.
        switch (fragmentToDisplay) {
            case 1:
                fragment = new BalanceSummaryFragment();
                break;
            case 2:
                fragment = new BalanceTransferHistoryFragment();
                break;
        }
        // The routing key is removed so the new fragment receives only the data extras.
        bundle.remove("fragment_to_display");
        fragment.setArguments(bundle);
        transaction.replace(R.id.container, fragment);
        // Adding the swap to the back stack lets Back reverse it.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}

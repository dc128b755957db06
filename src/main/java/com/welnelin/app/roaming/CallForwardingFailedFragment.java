/*
 * Shows a call-forwarding failure screen whose button replaces the fragment in R.id.container with
 * a new RoamingFragment. The host's drawer is disabled in onCreate and refreshed in onCreateView.
 * Both calls cast the host to MainActivity, and any exception they raise is only logged as a
 * warning, so the screen still appears under another host.
 */
package com.welnelin.app.roaming;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

public class CallForwardingFailedFragment extends Fragment implements View.OnClickListener {

    Button activateRoamingButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == activateRoamingButton.getId()) {

            Fragment fragment = new RoamingFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The new RoamingFragment takes the container slot, and this failure screen is removed
            // from view.
            transaction.replace(R.id.container, fragment);

            // The pop is queued before this commit, so the previous back stack entry is dropped
            // first and the new screen takes its place instead of stacking above it.
            fragmentManager.popBackStack();

            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception e) {
            // A host that is not MainActivity throws ClassCastException here, which is logged
            // instead of crashing the fragment.
            AppLog.logWarning(Log.WARN, "CallForwardingFailed", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_call_forwarding_failed, container, false);

        activateRoamingButton = (Button) view.findViewById(R.id.activateRoamingAgain);
        // The field must be set before any click, since onClick compares ids against it.
        activateRoamingButton.setOnClickListener(this);

        try {
            ((MainActivity) getActivity()).refreshDrawer();
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "CallForwardingFailed", e);
        }

        return view;
    }
}

/*
 * Shows the screen for a failed device call-forwarding check and lets the user open the forwarding
 * screen again for the same device. onCreate takes the device id from the fragment arguments. The
 * button passes that id to a new CallForwardingFragment that replaces this one, and sets a flag
 * first. onDetach reads the flag: if the button was never pressed, leaving this screen in any
 * other way starts ServiceFreeDID. While the screen is shown, the activity's drawer is disabled
 * and the options menu is cleared.
 */
package com.welnelin.app.roamingdevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.roaming.ServiceFreeDID;

public class CallForwardingFailedFragment extends Fragment {
    private String tag = "DeviceCallForwardingFailedFragment";
    private Context context;
    private Button verifyButton;
    private String deviceId = null;
    /**
     * Set only by the verify button. onDetach reads it to decide whether to start ServiceFreeDID.
     */
    private boolean verified = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is expected to be MainActivity. A failed cast is logged rather than thrown, so
        // the fragment still gets created under another activity.
        context =  getActivity();

        try {
            ((MainActivity) context).setDrawerEnabled(false);
            ((MainActivity) context).setCurrentFragment(this);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, tag, e);
        }
        Bundle bundle = getArguments();
        // The caller must set arguments, because the bundle is read without a null check. The id
        // is kept only so it can be handed on to the forwarding screen.
        deviceId = bundle.getString("deviceId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gsm_call_forwarding_failed, container, false);
        verifyButton = (Button) rootView.findViewById(R.id.verify_call_forwarding);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This must be set before the transaction runs, because the replace detaches this
                // fragment and its onDetach would otherwise start ServiceFreeDID.
                verified = true;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                CallForwardingFragment fragment = new CallForwardingFragment();
                Bundle args = new Bundle();
                args.putString("deviceId", deviceId);
                fragment.setArguments(args);
                transaction.replace(R.id.container, fragment);
                // Popping first removes the back-stack entry that showed this screen, so the new
                // forwarding screen takes its place. Back from there then does not return here.
                fragmentManager.popBackStack();
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing the menu hides any items the host activity added while this screen is visible.
        menu.clear();
    }

    @Override
    public void onDetach() {
        AppLog.logDebug(Log.INFO, tag, "onDetach");
        // Any exit other than the verify button frees the DID through the service.
        if (!verified) {
            AppLog.logDebug(Log.INFO, tag, "freeing did");
            Intent intent = new Intent(getActivity(), ServiceFreeDID.class);
            getActivity().startService(intent);
        }
        super.onDetach();
    }

}

/*
 * Entry screen of the device roaming flow. It disables the navigation drawer when created. Its
 * single proceed button logs an analytics event and replaces the container with
 * DeviceSetupFragment. The transaction is added to the back stack, so back returns here.
 */
package com.welnelin.app.roamingdevice;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class RoamingDeviceFragment extends Fragment implements View.OnClickListener {

    private String logTag = "RoamingDeviceFragment";
    private Context mContext;

    private Button proceedButton;

    @Override
    public void onClick(View v) {
        // Only the proceed button is registered with this listener, so no other id is handled.
        switch (v.getId()){

            case R.id.btn_proceed:

                Map<String, String> segmentation = new HashMap<>();
                segmentation.put("Action", "Proceed");
                AnalyticsTracker.logEvent("Device Roaming", segmentation);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // addToBackStack(null) records the replacement without a name, so a plain
                // popBackStack from the setup flow returns to this screen.
                fragmentManager.beginTransaction().replace(R.id.container, new DeviceSetupFragment())
                        .addToBackStack(null).commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // The cast is guarded so that a host activity other than MainActivity only logs a warning
        // and leaves the drawer alone.
        try {
            ((MainActivity) mContext).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, logTag, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_roaming_device, container, false);

        proceedButton = (Button)fragView.findViewById(R.id.btn_proceed);
        proceedButton.setOnClickListener(this);

        return fragView;
    }

}

/*
 * Shown after device verification fails; its one button retries by opening a new
 * DeviceVerificationFragment with the same deviceId and, when present, sim_number. Whether the
 * retry was chosen is kept in the verified flag. onDetach reads that flag and starts
 * ServiceFreeDID only when the user leaves without retrying. The options menu is cleared on every
 * prepare, and setHasOptionsMenu(true) in onActivityCreated makes that hook run.
 */
package com.welnelin.app.roamingdevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.roaming.ServiceFreeDID;

public class DeviceVerificationFailedFragment extends Fragment
{
	private String logTag = "DeviceVerificationFailedFragment";

	private Context context;

	private Button verifyButton;

	private String deviceId = null;

	String simNumber = null;

	/**
	 * Set only by the verify button; onDetach reads it to decide whether ServiceFreeDID must be
	 * started.
	 */
	private boolean verified = false;


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.context = getActivity();

		try
		{
			MainActivity mainActivity = (MainActivity)this.context;	
			mainActivity.setDrawerEnabled(false);
		}
		catch (Exception e)
		{
			AppLog.logWarning(5, logTag, e);
		}

		Bundle bundle = getArguments();

		this.deviceId = bundle.getString("deviceId");
		try
		{
			// sim_number is optional; the sender adds it only when it differs from the user's own
			// number, so it may stay null.
			this.simNumber = bundle.getString("sim_number");
		}
		catch (Exception e)
		{
			AppLog.logWarning(4, logTag, e);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_device_verification_failed,
				container, false);
		this.verifyButton = (Button) rootView.findViewById(R.id.verify_device_forwarding);
		this.verifyButton
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Set before the transaction so that this fragment's onDetach, triggered
						// by the replacement, does not start ServiceFreeDID.
						verified = true;
					
						FragmentManager fragmentManager = getActivity()
								.getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						DeviceVerificationFragment fragment = new DeviceVerificationFragment();
					
						Bundle bundle1 = new Bundle();
						bundle1.putString("deviceId", DeviceVerificationFailedFragment.this.deviceId);
						if (DeviceVerificationFailedFragment.this.simNumber != null)
						{
							bundle1.putString("sim_number", DeviceVerificationFailedFragment.this.simNumber);
						}
						fragment.setArguments(bundle1);
						fragmentTransaction.replace(R.id.container, fragment);
						// One earlier back-stack entry is popped before the retry screen is added,
						// so Back does not return to this failure screen.
						fragmentManager.popBackStack();
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					
					}
				});
		return rootView;
	}

	@Override
	public void onDetach()
	{
		AppLog.logDebug(4, this.logTag, "onDetach");


		// Leaving by Back or any other path without pressing verify starts ServiceFreeDID.
		if (verified == false)
		{
			AppLog.logDebug(4, this.logTag, "freeing did");
			Intent serviceIntent = new Intent(getActivity(),
					ServiceFreeDID.class);
			getActivity().startService(serviceIntent);
		}

		super.onDetach();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Clears every menu item while this screen is shown.
		menu.clear();
	}
}

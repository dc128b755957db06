/*
 * Shows the stored profile picture and lets the user replace or delete it through the options
 * menu. While attached, it listens for the profile update broadcast and redraws the picture when
 * it arrives, or leaves the back stack once no picture file exists. It also changes the action bar
 * background and sets a black status bar, restoring the app's primary colours on detach. Camera,
 * gallery and crop results come back through onActivityResult and go to ProfileUtils, which crops,
 * resizes and uploads the image. The upload callback then broadcasts the update that brings the
 * new picture back here.
 */
package com.welnelin.app.myprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import java.io.File;

public class ProfilePicFragment extends Fragment {
    ImageView profilePicView;
    /**
     * Registered in onAttach and unregistered in onDetach, so it only receives updates while the
     * fragment is attached.
     */
    PicUpdateReceiver picReceiver = new PicUpdateReceiver();

    private void showProfilePic() {
        AppLog.logDebug(5, "ProfilePicFragment", "showPic");
        // The file's existence decides the branch, but the bitmap comes from the ProfileUtils
        // cache, which the profile callbacks reload before they broadcast.
        if (ProfileUtils.hasProfilePic(getActivity())) {
            try {
                Bitmap bitmap = ProfileUtils.getProfileBitmap(getActivity());
                profilePicView.setImageBitmap(bitmap);
            } catch (Exception e) {
                AppLog.logWarning(5, "ProfilePicFragment", e);
            }
        } else {
            // With no picture left, for example after a delete, there is nothing to show, so the
            // fragment removes itself.
            this.getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebug(5, "ProfilePicFragment", "requestCode : " + requestCode + " resultCode : " + resultCode + " data : " + data);
        // -1 is Activity.RESULT_OK, so cancelled pickers and crops are ignored. Code 5 matches
        // launchCamera and code 2 matches the gallery pick in ProfileUtils, while 6709 is handled
        // as the finished crop and goes to processCropResult.
        if (resultCode == -1) {
            if (requestCode == 6709) {
                ProfileUtils.processCropResult(this.getActivity(), data);
            } else if (requestCode == 5) {
                // The camera wrote into the content URI that launchCamera built for this same
                // file, so a file URI is rebuilt from its path here and fed to the cropper.
                File capturedImage = ProfileUtils.getCapturedImageFile(this.getActivity());
                Uri contentUri = Uri.fromFile(capturedImage);
                AppLog.logDebug(5, "ProfilePicFragment", "image uri:" + contentUri);
                ProfileUtils.startCrop(this, contentUri);
            } else if (requestCode == 2) {
                Uri sourceImageUri = data.getData();
                ProfileUtils.startCrop(this, sourceImageUri);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.picReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(ProfileFragment.picUpdateAction);
            FragmentActivity activity = this.getActivity();
            activity.registerReceiver(this.picReceiver, intentFilter);
        }

        // The host must be an AppCompatActivity with a support action bar, or this cast or the
        // call after it fails.
        AppCompatActivity appCompatActivity = (AppCompatActivity)context;
        appCompatActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-16777216));
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = this.getActivity();

        try {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                mainActivity.setDrawerEnabled(false);
            }
        } catch (Exception e) {
            AppLog.logWarning(5, "ProfilePicFragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_pic, container, false);
        this.profilePicView = (ImageView)rootView.findViewById(R.id.profilePic);
        this.showProfilePic();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.picReceiver != null) {
            FragmentActivity activity = this.getActivity();
            activity.unregisterReceiver(this.picReceiver);
        }

        // Puts back the primary colours that onAttach replaced.
        AppCompatActivity appCompatActivity = (AppCompatActivity)this.getActivity();
        appCompatActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getActivity(), R.color.primary)));
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit opens the camera, gallery and delete dialog; the result from super is still
        // returned either way.
        if (id == R.id.action_edit) {
            ProfileUtils.showProfilePicDialog(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first means only the items from menu_my_profile show, not those the host or
        // other fragments added.
        menu.clear();
        this.getActivity().getMenuInflater().inflate(R.menu.menu_my_profile, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that a camera permission granted from the dialog still starts the camera.
        ProfileUtils.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    private class PicUpdateReceiver extends BroadcastReceiver {
        private PicUpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(5, "ProfilePicFragment", "PicUpdateReceiver");
            // Runs when the update broadcast arrives: it redraws from the refreshed cache, or pops
            // the fragment if the file was deleted.
            ProfilePicFragment.this.showProfilePic();
        }
    }
}

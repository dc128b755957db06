/*
 * Shows nine speed-dial slots, numbered 1 to 9, and lets the user fill a slot from a picked
 * contact or clear it after confirming. Six parallel id arrays and six matching view arrays
 * describe one layout: array position i is slot i + 1, so stored index numbers are shifted down by
 * one before indexing. onCreateView binds the views, sets this fragment as click listener and
 * calls loadSpeedDials, which reads every SpeedDialTable row and fills its slot. onClick routes
 * each tap to startContactPick or confirmRemove. selectedIndex carries the chosen slot to
 * onActivityResult, which saves through SpeedDialUtils and reloads.
 */
package com.welnelin.app.speeddial;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.database.calllog.SpeedDialTable;
import com.welnelin.app.dialer.contacts.ContactUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeedDialFragment extends Fragment implements View.OnClickListener {

    private static String TAG = "SPEED_DIAL";

    /**
     * Slot number, 1 to 9, last passed to startContactPick or confirmRemove; onActivityResult
     * reads it to know which slot the picked number belongs to.
     */
    private int selectedIndex;

    /**
     * All six id arrays must keep the same length and order: entry i of each belongs to slot i +
     * 1, and the view arrays below take their lengths from them.
     */
    private final int[] viewRelativeLayoutIds = {
            R.id.viewRelativeLayout1, R.id.viewRelativeLayout2, R.id.viewRelativeLayout3, R.id.viewRelativeLayout4,
            R.id.viewRelativeLayout5, R.id.viewRelativeLayout6, R.id.viewRelativeLayout7, R.id.viewRelativeLayout8,
            R.id.viewRelativeLayout9
    };

    private final int[] userImageIds = {
            R.id.userImageView1, R.id.userImageView2, R.id.userImageView3, R.id.userImageView4,
            R.id.userImageView5, R.id.userImageView6, R.id.userImageView7, R.id.userImageView8,
            R.id.userImageView9
    };

    private final int[] removeImageIds = {
            R.id.removeImageView1, R.id.removeImageView2, R.id.removeImageView3, R.id.removeImageView4,
            R.id.removeImageView5, R.id.removeImageView6, R.id.removeImageView7, R.id.removeImageView8,
            R.id.removeImageView9
    };

    private final int[] nameTextIds = {
            R.id.nameTextView1, R.id.nameTextView2, R.id.nameTextView3, R.id.nameTextView4,
            R.id.nameTextView5, R.id.nameTextView6, R.id.nameTextView7, R.id.nameTextView8,
            R.id.nameTextView9
    };

    private final int[] numberTextIds = {
            R.id.numberTextView1, R.id.numberTextView2, R.id.numberTextView3, R.id.numberTextView4,
            R.id.numberTextView5, R.id.numberTextView6, R.id.numberTextView7, R.id.numberTextView8,
            R.id.numberTextView9
    };

    private final int[] indexTextIds = {
            R.id.indexTextView1, R.id.indexTextView2, R.id.indexTextView3, R.id.indexTextView4,
            R.id.indexTextView5, R.id.indexTextView6, R.id.indexTextView7, R.id.indexTextView8,
            R.id.indexTextView9
    };

    /**
     * Filled in onCreateView; before that every entry is null, so loadSpeedDials and the remove
     * dialog depend on the view having been created.
     */
    private RelativeLayout[] viewRelativeLayouts = new RelativeLayout[viewRelativeLayoutIds.length];
    private ImageView[] userImages = new ImageView[userImageIds.length];
    private ImageView[] removeImages = new ImageView[removeImageIds.length];
    private TextView[] nameTexts = new TextView[nameTextIds.length];
    private TextView[] numberTexts = new TextView[numberTextIds.length];
    private TextView[] indexTexts = new TextView[indexTextIds.length];

    public SpeedDialFragment() {

    }

    /**
     * Only slots that have a row change; slots without one keep their current look. Example: a row
     * with indexNumber 3 is drawn at position 2, the third slot. The name is set only when the
     * number matches a contact, and the photo only when a contact id is found.
     */
    public void loadSpeedDials() {
        Cursor cursor = getActivity().getContentResolver().query(SpeedDialTable.CONTENT_URI, null, null, null, null);

        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {

                int index = cursor.getInt(cursor.getColumnIndex("indexNumber"));
                --index;
                String number = cursor.getString(cursor.getColumnIndex("contactNumber"));
                String name = ContactUtils.lookupDisplayName(getActivity(), number);

                viewRelativeLayouts[index].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.speed_dial_card_background));

                if (name != null) nameTexts[index].setText(name);
                numberTexts[index].setText(number);
                removeImages[index].setVisibility(View.VISIBLE);
                indexTexts[index].setTextColor(Color.BLACK);

                String contactId = ContactUtils.lookupContactId(getActivity(), number);

                if (contactId != null) {

                    Bitmap photo = null;

                    // Tries the full-size display photo first. If that throws, it falls back to
                    // the stream from the two-argument openContactPhotoInputStream, the thumbnail.
                    // If neither yields a bitmap, the default profile picture is shown.
                    try {
                        Uri photoUri = ContactsContract.Contacts.CONTENT_URI;
                        long profileId = Long.parseLong(contactId);
                        Uri myContactUri = ContentUris.withAppendedId(photoUri, profileId);
                        photoUri = Uri.withAppendedPath(myContactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                        photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                    } catch (Exception ex) {
                        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri);

                        if (input != null) {
                            photo = BitmapFactory.decodeStream(input);
                            try {
                                input.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    if (photo != null) {
                        userImages[index].setImageBitmap(photo);
                    } else {
                        userImages[index].setImageResource(R.drawable.ic_profile_pic_default);
                    }
                }

            }
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) cursor.close();

    }

    /**
     * Looks up the slot's row only to build the confirmation text from name, number and slot
     * number; the delete itself runs only when the user presses OK.
     */
    public void confirmRemove(final int index) {

        selectedIndex = index;

        final String[] projection = {
                "_id",
                "indexNumber",
                "contactNumber"
        };

        String whereClause = "indexNumber=?";
        // index is the 1-based slot number, the same value stored in indexNumber.
        String[] whereArgs = new String[]{index + ""};


        Cursor cursor = getActivity().getContentResolver().query(SpeedDialTable.CONTENT_URI, projection, whereClause, whereArgs, null);

        String msg = null;

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            String number = cursor.getString(cursor.getColumnIndex("contactNumber"));
            String name = ContactUtils.lookupDisplayName(getActivity(), number);

            msg = String.format(getString(R.string.msg_remove_speed_dial), name, number, index);
        }
        if (cursor != null) cursor.close();

        final YesNoDialog dialog = new YesNoDialog(getActivity(), getString(R.string.remove), msg, getString(R.string.ok), getString(R.string.cancel));

        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = SpeedDialUtils.removeSpeedDial(getActivity(), index);

                // The slot is reset only when exactly one row was deleted; index - 1 turns the
                // slot number back into the array position, so slot 1 clears position 0.
                if (count == 1) {
                    viewRelativeLayouts[index - 1].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_color));
                    userImages[index - 1].setImageResource(R.drawable.ic_add_circle_gray);
                    nameTexts[index - 1].setText(null);
                    numberTexts[index - 1].setText(null);
                    removeImages[index - 1].setVisibility(View.GONE);
                    indexTexts[index - 1].setTextColor(ContextCompat.getColor(getContext(), R.color.gray66));
                }


                dialog.dismiss();
            }
        });

        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Request code 1 here is the one onActivityResult checks. The slot waits in selectedIndex
     * until the result arrives.
     */
    public void startContactPick(int index) {

        selectedIndex = index;

        Intent intent = new Intent(getActivity(), PickContactActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        AppLog.logDebug(4, TAG, "onActivityResult");

        // Cancelled picks and other request codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            String number = data.getStringExtra("contact_number");
            String name = ContactUtils.lookupDisplayName(getActivity(), number);

            // A number with no matching contact name is rejected with an invalid-number toast, and
            // nothing is saved. Otherwise the row is inserted or updated, a toast confirms name,
            // number and slot, the slots are redrawn, and an analytics event records the
            // allocation.
            if (name != null) {

                SpeedDialUtils.saveSpeedDial(getActivity(),selectedIndex, number);

                AppUtils.showToast(getActivity(), String.format(getString(R.string.msg_add_speed_dial), name, number, selectedIndex));

                loadSpeedDials();


                 /*Send data to analytics*/
                Map<String, String> map = new HashMap<>();
                map.put("Action","Speed Dial");
                map.put("Value","Allocated");
                AnalyticsTracker.logEvent("Speed Dial",map);


            } else {
                AppUtils.showToast(getActivity(), getActivity().getString(R.string.invalid_number));
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Each remove icon opens the removal dialog and each user image starts a contact pick; the
        // slot number 1 to 9 comes from which view id was tapped.
        switch (v.getId()) {
            case R.id.removeImageView1:
                confirmRemove(1);
                break;

            case R.id.userImageView1:
                startContactPick(1);
                break;

            case R.id.removeImageView2:
                confirmRemove(2);
                break;

            case R.id.userImageView2:
                startContactPick(2);
                break;

            case R.id.removeImageView3:
                confirmRemove(3);
                break;

            case R.id.userImageView3:
                startContactPick(3);
                break;

            case R.id.removeImageView4:
                confirmRemove(4);
                break;

            case R.id.userImageView4:
                startContactPick(4);
                break;

            case R.id.removeImageView5:
                confirmRemove(5);
                break;

            case R.id.userImageView5:
                startContactPick(5);
                break;

            case R.id.removeImageView6:
                confirmRemove(6);
                break;

            case R.id.userImageView6:
                startContactPick(6);
                break;

            case R.id.removeImageView7:
                confirmRemove(7);
                break;

            case R.id.userImageView7:
                startContactPick(7);
                break;

            case R.id.removeImageView8:
                confirmRemove(8);
                break;

            case R.id.userImageView8:
                startContactPick(8);
                break;

            case R.id.removeImageView9:
                confirmRemove(9);
                break;

            case R.id.userImageView9:
                startContactPick(9);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.speed_dial));

        View rootView = inflater.inflate(R.layout.fragment_speed_dial, container, false);

        // Binds each slot's views by position and registers this fragment as click listener on the
        // user and remove images; that registration is what routes taps to onClick.
        for (int i = 0; i < viewRelativeLayoutIds.length; i++) {
            viewRelativeLayouts[i] = (RelativeLayout) rootView.findViewById(viewRelativeLayoutIds[i]);
            userImages[i] = (ImageView) rootView.findViewById(userImageIds[i]);
            removeImages[i] = (ImageView) rootView.findViewById(removeImageIds[i]);
            nameTexts[i] = (TextView) rootView.findViewById(nameTextIds[i]);
            numberTexts[i] = (TextView) rootView.findViewById(numberTextIds[i]);
            indexTexts[i] = (TextView) rootView.findViewById(indexTextIds[i]);


            //onClick listeners for user Images and removeImageViews
            userImages[i].setOnClickListener(this);
            removeImages[i].setOnClickListener(this);
        }

        // Runs after every view is bound, since loadSpeedDials writes into them.
        loadSpeedDials();

        return rootView;
    }
}

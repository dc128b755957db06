/*
 * Shows one device contact and lets the user choose how to call each of its numbers. onCreateView
 * reads the lookup URI and caller key from the arguments; when a URI is present, loadContact
 * queries the contact's id, name and photo, then that id's phone numbers, adding one clickable row
 * per number. A row's click builds a CallingOptionsDialog and keeps it in callDialog, so a
 * permission result delivered to this fragment reaches the dialog that asked for it.
 */
package com.welnelin.app.dialer.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.dialer.call.CallingOptionsDialog;

/**
 * Shows one device contact, opened from the contacts list with its lookup URI: name, photo and
 * phone numbers. Tapping a number opens the calling options for it, with the free call offered
 * when the number belongs to an app user.
 */
public class ContactDetailFragment extends Fragment {

    public static String EXTRA_LOOKUP_URI = "lookup_uri";
    public static String EXTRA_CALLER_KEY = ContactListItemClickListener.EXTRA_CALLER_KEY;

    private static final String TAG = "ContactDetailFragment";

    /**
     * Used when the arguments carry no caller key; handed to every calling options dialog.
     */
    private String callerKey = "ContactListFragment";
    /**
     * Holds only the most recently opened dialog.
     */
    private CallingOptionsDialog callDialog = null;

    public ContactDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        TextView nameView = (TextView) root.findViewById(R.id.contactName);
        ImageView photoView = (ImageView) root.findViewById(R.id.userThumb);
        LinearLayout numbersLayout = (LinearLayout) root.findViewById(R.id.contactNumbers);

        Bundle args = getArguments();
        Uri lookupUri = null;
        // Without arguments or a lookup URI the layout is returned with no contact data.
        if (args != null) {
            lookupUri = args.getParcelable(EXTRA_LOOKUP_URI);
            if (args.getString(EXTRA_CALLER_KEY) != null) {
                callerKey = args.getString(EXTRA_CALLER_KEY);
            }
        }
        if (lookupUri != null) {
            loadContact(inflater, lookupUri, nameView, photoView, numbersLayout);
        }
        return root;
    }

    private void loadContact(LayoutInflater inflater, Uri lookupUri, TextView nameView, ImageView photoView,
                             LinearLayout numbersLayout) {
        String contactId = null;
        Cursor contact = null;
        try {
            contact = getActivity().getContentResolver().query(lookupUri,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI}, null, null, null);
            // moveToFirst is false when the URI matches no contact, leaving contactId null and the
            // name empty.
            if (contact != null && contact.moveToFirst()) {
                contactId = contact.getString(0);
                nameView.setText(contact.getString(1));
                String photoUri = contact.getString(2);
                // A contact without a photo keeps the layout's default image.
                if (photoUri != null) {
                    photoView.setImageURI(Uri.parse(photoUri));
                }
            }
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
        // A contact that was not found, or whose query failed, gets no phone query.
        if (contactId == null) {
            return;
        }

        Cursor phones = null;
        try {
            // One result row per stored number for the contact id, so a contact with several
            // numbers, or the same number twice, gets that many rows.
            phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
            while (phones != null && phones.moveToNext()) {
                final String number = phones.getString(0);
                View row = inflater.inflate(R.layout.contact_detail_number_row, numbersLayout, false);
                ((TextView) row.findViewById(R.id.contactNumber)).setText(number);
                // Every run of characters other than '+' and digits is dropped, e.g. "+49 (30)
                // 123-45" becomes "+493012345" before toFullNumber.
                final String fullNumber = ContactUtils.toFullNumber(getActivity(), number.replaceAll("[^+0-9]+", ""));
                // Worked out once per row when the list is built; the listener reuses the captured
                // value.
                final boolean isAjura = AppUtils.isAjuraContact(getActivity(), fullNumber);
                row.findViewById(R.id.ajuraUser).setVisibility(isAjura ? View.VISIBLE : View.GONE);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap creates a new dialog and replaces the earlier reference.
                        callDialog = new CallingOptionsDialog(ContactDetailFragment.this, callerKey, fullNumber, null, isAjura);
                        callDialog.show();
                    }
                });
                numbersLayout.addView(row);
            }
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The calling options dialog asked for the permission with this fragment as its host.
        if (callDialog != null) {
            callDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

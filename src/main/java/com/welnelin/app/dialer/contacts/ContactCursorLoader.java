package com.welnelin.app.dialer.contacts;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Loader for the contacts list: a CursorLoader over the Contacts provider with the list's
 * projection, selection and sort order.
 */
public class ContactCursorLoader extends CursorLoader {

    public ContactCursorLoader(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}

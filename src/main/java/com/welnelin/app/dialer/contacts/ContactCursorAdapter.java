/*
 * Binds the contacts tab's merged cursor to list rows, with two view types so header and contact
 * rows are never recycled into each other. newView picks the row kind from the cursor's lookup key
 * and stores the found views in a ViewHolder tag. bindView reads that tag, so the header only
 * recolours its tabs while contact rows get name, badge and photo. A tab tap writes the fragment's
 * showAjuraOnly flag and restarts loader 0, and the adapter reads the same flag to choose which
 * tab is highlighted.
 */
package com.welnelin.app.dialer.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows of the contacts tab. The row whose lookup key is "contact_list_header" (merged in front by
 * ContactListFragment.updateCursor) becomes the All/App tab header, which switches the fragment
 * between all contacts and app users only. Every other row shows the name, the photo and, for
 * ids in contactIds, the app-user badge.
 */
public class ContactCursorAdapter extends SimpleCursorAdapter {

    private static final String HEADER_KEY = "contact_list_header";

    private final ContactListFragment fragment;
    private final Context context;
    private final LayoutInflater inflater;
    private final int layout;
    private final ContactImageLoader imageLoader;
    /**
     * Replaced whole by setContactIds and never changed in place, so bindView sees either the old
     * set or the new one.
     */
    private Set<String> ajuraIds = new HashSet<String>();

    public ContactCursorAdapter(ContactListFragment fragment, int layout, Cursor c, String[] from,
                                int[] to, int flags, ContactImageLoader imageLoader, String contactIds) {
        super(fragment.getActivity(), layout, c, from, to, flags);
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.imageLoader = imageLoader;
        setContactIds(contactIds);
    }

    /**
     * contactIds is the comma separated id list of the app users, e.g. "12,40,57". Called from
     * the fragment's worker thread, so the set is swapped whole.
     */
    public void setContactIds(String contactIds) {
        // "12,40,57" gives {"12","40","57"}; null or "" gives an empty set, so no badge shows. Ids
        // are matched as exact strings, so "12, 40" yields " 40".
        Set<String> ids = new HashSet<String>();
        if (contactIds != null && contactIds.length() != 0) {
            ids.addAll(Arrays.asList(contactIds.split(",")));
        }
        ajuraIds = ids;
    }

    private static boolean isHeader(Cursor cursor) {
        // getColumnIndex returns -1 when the cursor has no lookup-key column, so such a cursor
        // yields no header instead of an exception.
        int keyIndex = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
        return keyIndex != -1 && HEADER_KEY.equals(cursor.getString(keyIndex));
    }

    @Override
    public int getItemViewType(int position) {
        // ListView recycles a view only into rows of the same type, so this must agree with the
        // kind newView builds: 0 for the header, 1 for a contact.
        Cursor cursor = (Cursor) getItem(position);
        return isHeader(cursor) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view;
        if (isHeader(cursor)) {
            view = inflater.inflate(R.layout.contact_list_header, parent, false);
            holder.allView = (TextView) view.findViewById(R.id.contacts_all);
            holder.appView = (TextView) view.findViewById(R.id.contacts_app);
            TabClickListener listener = new TabClickListener(holder);
            holder.allView.setOnClickListener(listener);
            holder.appView.setOnClickListener(listener);
        } else {
            // Contact rows use the layout passed to the constructor; the header always uses its
            // own layout.
            view = inflater.inflate(layout, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.contactName);
            holder.photoView = (ImageView) view.findViewById(R.id.icon);
            holder.badgeView = (ImageView) view.findViewById(R.id.ajuraUser);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Only header holders set allView, so the row kind comes from the recycled view without
        // reading the cursor again.
        if (holder.allView != null) {
            updateTabColors(holder);
            return;
        }

        // The superclass first fills the from/to mapped views; the name set below then replaces
        // the mapped text with the truncated form.
        super.bindView(view, context, cursor);
        try {
            // The merged cursor's columns differ between the header and the contact rows, so the
            // values are read by name from the current row.
            String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            holder.nameView.setText(AppUtils.truncateText(name));

            String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
            holder.badgeView.setVisibility(ajuraIds.contains(id) ? View.VISIBLE : View.GONE);

            // The photo is read by position 3, so it depends on the projection order. With three
            // or fewer columns null is passed, which loadImage shows as the loading image.
            String photoUri = cursor.getColumnCount() > 3 ? cursor.getString(3) : null;
            imageLoader.loadImage(photoUri, holder.photoView);
        } catch (Exception ex) {
            // A failing row is logged and left partly bound rather than breaking the whole list.
            AppLog.logWarning(5, "ContactCursorAdapter", ex);
        }
    }

    private void updateTabColors(ViewHolder holder) {
        // With showAjuraOnly true, App becomes bold accent and All normal primary_light; with
        // false it is the reverse.
        TextView selected = fragment.showAjuraOnly ? holder.appView : holder.allView;
        TextView other = fragment.showAjuraOnly ? holder.allView : holder.appView;
        selected.setTextColor(ContextCompat.getColor(context, R.color.accent));
        selected.setTypeface(null, Typeface.BOLD);
        other.setTextColor(ContextCompat.getColor(context, R.color.primary_light));
        other.setTypeface(null, Typeface.NORMAL);
    }

    private class TabClickListener implements View.OnClickListener {
        private final ViewHolder holder;

        TabClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // Any view other than contacts_app, which here is contacts_all, sets the flag false.
            fragment.showAjuraOnly = view.getId() == R.id.contacts_app;
            // Recolouring now makes the tap visible before the reloaded cursor arrives.
            updateTabColors(holder);
            // Restarting loader 0 drops its current cursor, so the fragment queries again with the
            // new flag.
            fragment.getLoaderManager().restartLoader(0, null, fragment);
        }
    }

    /**
     * A header holder fills only allView and appView, and a contact holder only the other three
     * fields; the rest stay null.
     */
    private static class ViewHolder {
        TextView allView;
        TextView appView;
        TextView nameView;
        ImageView photoView;
        ImageView badgeView;
    }
}

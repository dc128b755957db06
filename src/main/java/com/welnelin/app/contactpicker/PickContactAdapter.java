/*
 * Binds phone book cursor rows into contact list items for PickContactActivity. newView inflates a
 * row, stores its child views in a ViewHolder tag, and attaches the activity's click listener to
 * the row layout. bindView then fills that holder with the truncated name and the number, a badge
 * when the row's _id is in ajuraIds, and a photo requested through the shared image loader. The
 * constructor casts the given activity to View.OnClickListener and SelectionListener, so the
 * activity must implement both.
 */
package com.welnelin.app.contactpicker;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.dialer.contacts.ContactImageLoader;

import java.util.ArrayList;

public class PickContactAdapter extends SimpleCursorAdapter {


    private Activity activity;

    View.OnClickListener itemClickListener;

    private final LayoutInflater inflater;

    private ContactImageLoader photoLoader;

    boolean hasData = true;

    /**
     * Stays null until setAjuraIds is called; while it is null, no row shows the badge.
     */
    ArrayList<String> ajuraIds = null;
    public PickContactAdapter(Activity activity, int layout, Cursor c, String[] from,
                     int[] to, int flags, ContactImageLoader photoLoader) {
        super(activity, layout, c, from, to, flags);

        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        this.photoLoader = photoLoader;

        // Both casts throw ClassCastException when the activity lacks either interface.
        itemClickListener = (View.OnClickListener)activity;
        selectionListener = (SelectionListener)activity;
    }
    public void setAjuraIds (ArrayList<String> ids){
        this.ajuraIds = ids;
    }


    SelectionListener selectionListener;

    public interface SelectionListener {
    }




    @Override
    public void bindView(View row, Context context, Cursor cursor) {

        // The base class first binds the from/to columns; the name it sets is then overwritten
        // below with the truncated text.
        super.bindView(row, context, cursor);

        try{
            // The holder was attached by newView; the base adapter only calls bindView on rows
            // that newView created.
            PickContactAdapter.ViewHolder holder = (PickContactAdapter.ViewHolder) row.getTag();

            String displayNameCol = "display_name";
            String displayName = cursor.getString(cursor.getColumnIndex(displayNameCol));
            AppLog.logDebug(4, "PickContactAdapter", "displayName:"+displayName);

            displayName = AppUtils.truncateText(displayName);
            holder.nameView.setText(displayName);

            String contactNumberCol = "contact_number";

            String phoneNo = cursor.getString(cursor.getColumnIndex(contactNumberCol));
            AppLog.logDebug(4, "PickContactAdapter", "phoneNo:"+phoneNo);

            holder.numberView.setText(phoneNo);


            String id = cursor.getString(cursor.getColumnIndex("_id"));


            // The row's _id is read as a string and compared with the ids collected by the
            // activity, which were also read as strings.
            if (ajuraIds != null && ajuraIds.contains(id)) {
                holder.ajuraBadgeView.setVisibility(View.VISIBLE);
            }
            else {
                holder.ajuraBadgeView.setVisibility(View.GONE);
            }


            String photoUri = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));

            // The thumbnail URI string serves as the load key, which the activity's processBitmap
            // receives back.
            photoLoader.loadImage(photoUri, holder.iconView);

        }catch (Exception e){
            // A failure anywhere in binding is only logged, so the row may be left partly filled.
            AppLog.logWarning(5, "PickContactAdapter", e);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing parent with false applies the parent's layout params without attaching the row,
        // since the list attaches it itself.
        final View row = inflater.inflate(R.layout.all_phone_contact_list_items, parent, false);
        PickContactAdapter.ViewHolder holder = new PickContactAdapter.ViewHolder();

        holder.nameView = (TextView) row.findViewById(R.id.contactName);
        holder.numberView = (TextView) row.findViewById(R.id.contactNumber);
        holder.iconView = (ImageView) row.findViewById(R.id.icon);
        holder.ajuraBadgeView = (ImageView)row.findViewById(R.id.ajuraUser);
        holder.dynamicNumberLayout = (LinearLayout)row.findViewById(R.id.dynamicContactNumber);
        holder.contactLayout = (RelativeLayout) row.findViewById(R.id.phoneContactLayout);
        // The listener is attached to the inner contact layout, and PickContactActivity.onClick
        // looks up contactNumber inside it.
        holder.contactLayout.setOnClickListener(itemClickListener);

        row.setTag(holder);
        return row;
    }

    private class ViewHolder {
        RelativeLayout contactLayout;
        TextView nameView;
        TextView numberView;
        ImageView iconView;
        ImageView ajuraBadgeView;
        LinearLayout dynamicNumberLayout;


    }

}

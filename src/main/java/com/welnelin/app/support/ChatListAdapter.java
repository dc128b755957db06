/*
 * Feeds a RecyclerView of support chat rows straight from a database cursor with the columns
 * "message", "message_type", "time" and "_id". getItemViewType reads each row's type and the type
 * of the row before it. onCreateViewHolder inflates one layout per type. bindViewHolder fills in
 * text or an image loaded from a file path, tints the rows the activity reports as selected, and
 * shows a date header only when the day changes from the previous row. Type lookup and binding
 * both move the one shared cursor to a neighbouring row, so binding moves it back to the bound
 * position before returning.
 */
package com.welnelin.app.support;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import java.io.File;

public class ChatListAdapter extends RecyclerView.Adapter {

    /**
     * Shared by getItemViewType and bindViewHolder, which both reposition it. It may be null, and
     * getItemCount then reports no rows, so neither of them is called.
     */
    Cursor cursor;
    String TAG = "ChatListCursorAdapter";
    /**
     * Supplies the selection state for the row background and receives every click and long click
     * on a row or image.
     */
    SupportActivity activity;

    public ChatListAdapter(SupportActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    /**
     * Returns null when the same cursor is passed again, so the caller must not close anything in
     * that case. Otherwise it returns the previous cursor to the caller. A null newCursor is
     * stored and notified too.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (cursor == newCursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Maps a view type to a layout: 1 outgoing text, 2 incoming text, 3 outgoing image. Types 5
     * and 6 are the incoming and outgoing continuation layouts chosen by getItemViewType. Any
     * other type, 4 included, returns a null holder.
     */
    public MessageViewHolder createMessageViewHolder(final ViewGroup viewGroup, int viewType) {
        MessageViewHolder viewHolder = null;
        View convertView = null;
        switch (viewType) {
            case 1:
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_support_outgoing_message, viewGroup, false);
                viewHolder = new MessageViewHolder(convertView);
                break;
            case 2:
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_support_incoming_message, viewGroup, false);
                viewHolder = new MessageViewHolder(convertView);
                break;
            case 3:
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_support_outgoing_image, viewGroup, false);
                viewHolder = new MessageViewHolder(convertView);
                break;
            case 5:
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_support_re_incoming_message, viewGroup, false);
                viewHolder = new MessageViewHolder(convertView);
                break;
            case 6:
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_support_re_outgoing_message, viewGroup, false);
                viewHolder = new MessageViewHolder(convertView);
                break;
        }
        return viewHolder;
    }

    public void bindViewHolder(final MessageViewHolder holder, final int position) {
        AppLog.logDebug(5, TAG, "onBindViewHolder: " + position);
        cursor.moveToPosition(position);
        final String msg = cursor.getString(cursor.getColumnIndex("message"));
        final int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
        final long time = cursor.getLong(cursor.getColumnIndex("time"));
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // Holders are recycled, so the background is set on both branches. Otherwise a row reused
        // from a selected message would stay tinted.
        if(activity.isChatSelected(id)) {
            holder.rowView.setBackgroundColor(ContextCompat.getColor(activity, R.color.row_selected_chat));
        } else {
            holder.rowView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        }

        holder.timeView.setText(SupportUtils.formatTime(time));

        // Type 3 rows hold the path of an outgoing image instead of text
        if (messageType != 3) {
            holder.messageView.setText(msg);
        } else {
            // For type 3 the message column is read as a file path rather than shown as text.
            File file = new File(msg);
            if (file.exists()) {
                Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.imageView.setImageBitmap(imageBitmap);
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onChatClick(holder.rowView, id, holder.imageView);
                    }
                });
                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return activity.onChatLongClick(holder.rowView, id);
                    }
                });
            } else {
                // Clears the image, listeners and clickability so that a recycled holder that last
                // showed an existing image does not keep its bitmap or its click handlers.
                holder.imageView.setImageDrawable(null);
                holder.imageView.setOnClickListener(null);
                holder.imageView.setOnLongClickListener(null);
                holder.imageView.setClickable(false);
                holder.imageView.setLongClickable(false);
                holder.imageView.setBackgroundResource(R.drawable.ic_support_img_missing);
            }
        }

        // Row clicks pass a null image view, while image clicks pass the holder's imageView, so
        // the activity can tell the two apart.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 activity.onChatClick(v, id, null);
            }
        });
        holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return activity.onChatLongClick(v, id);
            }
        });

        // -1 marks that position 0 has no previous row; it is passed to isSameDay as that row's
        // time.
        long prevTime = -1;
        if (position != 0) {
            cursor.moveToPosition(position - 1);
            prevTime = cursor.getLong(cursor.getColumnIndex("time"));
        }

        // For example, if the previous row is at 23:50 and this one is at 00:10 the next day, the
        // header is shown with the formatted date. getDisplayDate then turns it into the today or
        // yesterday label when it matches one of them.
        if (!SupportUtils.isSameDay(prevTime, time)) {
            AppLog.logDebug(5, TAG, "different time");
            String date = SupportUtils.formatDate(time);
            date = SupportUtils.getDisplayDate(activity, date);
            holder.dateView.setText(date);

            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            AppLog.logDebug(5, TAG, "same time");
            holder.dateView.setVisibility(View.GONE);

        }

        // Returns the cursor to the bound row, because the date check left it one row earlier.
        cursor.moveToPosition(position);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        AppLog.logDebug(5, TAG, "getItemViewType: " + position);
        // Traced for the row types 2, 2, 1: position 0 gives 2, position 1 gives 5 and position 2
        // gives 1. Two type 3 rows in a row stay 3. The cursor is left on the previous row.
        cursor.moveToPosition(position);
        int type = cursor.getInt(cursor.getColumnIndex("message_type"));
        if (position != 0) {
            cursor.moveToPosition(position - 1);
            int lastType = cursor.getInt(cursor.getColumnIndex("message_type"));
            // Consecutive text messages of the same direction use the continuation layouts
            if (type == lastType) {
                if (type == 2) {
                    type = 5;
                } else if (type == 1) {
                    type = 6;
                }
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    /**
     * Looks up the four child views once per holder. findViewById gives null for any id a layout
     * lacks, and binding touches messageView only for types other than 3 and imageView only for
     * type 3.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        public TextView messageView;
        public TextView timeView;
        public ImageView imageView;
        public TextView dateView;

        public MessageViewHolder(View view) {
            super(view);
            rowView = view;
            messageView = (TextView) view.findViewById(R.id.messageView);
            timeView = (TextView) view.findViewById(R.id.timeView);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            dateView = (TextView) view.findViewById(R.id.dateView);
        }
    }
}

/*
 * Shows chat messages from a database cursor as RecyclerView rows, turning each row's
 * "message_type" column into one of ten view types, each with its own layout. Plain text rows on
 * the same day with the same type as the row above can switch to a compact layout. getItemViewType
 * picks the type, onCreateViewHolder inflates the matching layout, and bindViewHolder fills it and
 * sends taps on images, documents and maps back to the ChatFragment. The cursor's position is
 * shared state, so every method that reads it moves it to the row it needs first. Received files
 * that are not yet on disk download when tapped, and downloadingIds decides whether a row shows a
 * progress bar or the download prompt.
 */
package com.elvalio.revechatsdk.ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.revechatsdk.R;
import com.elvalio.revechatsdk.Utility.DateTimeParts;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.network.FileDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChatListCursorAdapter extends RecyclerView.Adapter {

    /**
     * These are RecyclerView view types, not the raw "message_type" values that getItemViewType
     * maps onto them; for example raw 2 becomes 3 and raw 4 becomes 5.
     */
    private static final int VIEW_TYPE_OUTGOING_MESSAGE = 1;
    private static final int VIEW_TYPE_INCOMING_MESSAGE = 3;
    private static final int AGENT_STATUS = 5;
    private static final int VIEW_TYPE_RESPONSE_OUTGOING = 2;
    private static final int VIEW_TYPE_RESPONSE_INCOMING = 4;
    private static final int VIEW_TYPE_IMAGE_MESSAGE = 6;
    private static final int VIEW_TYPE_DOC_MESSAGE = 7;
    private static final int VIEW_TYPE_LOCATION_MESSAGE = 8;
    private static final int VIEW_TYPE_IMAGE_RECEIVE = 9;
    private static final int VIEW_TYPE_DOC_RECEIVE = 10;

    String TAG = "ChatListCursorAdapter";

    /**
     * Holds the "_id" values of received files whose download a tap has started; bindViewHolder
     * shows the progress bar for these rows. Entries are only removed through removeDownload.
     */
    private ArrayList<Long> downloadingIds = new ArrayList<>();

    Activity activity;

    ChatFragment fragment;

    /**
     * Null means the list is empty; getItemViewType and bindViewHolder both move this cursor, so
     * its position is not stable between calls.
     */
    Cursor cursor;

    public ChatListCursorAdapter(ChatFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.cursor = cursor;
    }

    /**
     * Swap Cursor
     *
     * @param cursor The new cursor to be used
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor cursor) {
        // The same instance changes nothing, so no notification is sent.
        if (this.cursor == cursor) {
            return null;
        }
        // The previous cursor is handed back without being closed, and the caller owns closing it.
        // A notification is sent for every new cursor, including null.
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        this.notifyDataSetChanged();
        return oldCursor;
    }


    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        DebugLog.logDebug(TAG, "getItemViewType: " + position);
        // Raw types outside 1 to 8 leave 0 here, and no case in createChatViewHolder matches 0.
        int viewType = 0;

        if (cursor != null) {
            // The position is not trusted from an earlier call because binding and other rows'
            // lookups move the same cursor.
            cursor.moveToPosition(position);
            int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
            DebugLog.logDebug(TAG, "messageType: " + messageType);

            switch (messageType) {
                case 1:
                    viewType = VIEW_TYPE_OUTGOING_MESSAGE;
                    break;
                case 2:
                    viewType = VIEW_TYPE_INCOMING_MESSAGE;
                    break;
                case 3:
                    viewType = VIEW_TYPE_IMAGE_MESSAGE;
                    break;
                case 4:
                    viewType = AGENT_STATUS;
                    break;
                case 5:
                    viewType = VIEW_TYPE_DOC_MESSAGE;
                    break;
                case 6:
                    viewType = VIEW_TYPE_LOCATION_MESSAGE;
                    break;
                case 7:
                    viewType = VIEW_TYPE_IMAGE_RECEIVE;
                    break;
                case 8:
                    viewType = VIEW_TYPE_DOC_RECEIVE;
                    break;
            }

            DebugLog.logDebug(TAG, "viewType:" + viewType);

            // Only plain outgoing and incoming text rows (raw 1 and 2) can become compact, by
            // comparing them with the row just above.
            if (viewType == VIEW_TYPE_OUTGOING_MESSAGE || viewType == VIEW_TYPE_INCOMING_MESSAGE) {
                String nameView = cursor.getString(cursor.getColumnIndex("pear_name"));
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                DateTimeParts dateTimeParts = new DateTimeParts(time);

                // get previous item
                if (position != 0) {
                    // This leaves the cursor on the previous row; bindViewHolder moves it back
                    // once it has finished binding.
                    cursor.moveToPosition(position - 1);
                    int previousMessageType = cursor.getInt(cursor.getColumnIndex("message_type"));
                    String previousSender = cursor.getString(cursor.getColumnIndex("pear_name"));
                    long previousTime = cursor.getLong(cursor.getColumnIndex("time"));
                    DateTimeParts previousDateTimeParts = new DateTimeParts(previousTime);

                    // The compact layout needs the same calendar year, month and day and the same
                    // raw type as the row above. For example, a raw 2 message at 10:05 after a raw
                    // 2 message at 10:00 that day goes to the else branch, but one after a raw 1
                    // message keeps the full layout.
                    if (dateTimeParts.getYear() != previousDateTimeParts.getYear()
                            || dateTimeParts.getMonth() != previousDateTimeParts.getMonth()
                            || dateTimeParts.getDayOfMonth() != previousDateTimeParts.getDayOfMonth()
                            || messageType != previousMessageType) {
                        // Different day or message type: keep the full layout.

                    } else {
                        // If same user, show just the message and hide user name.
                        // Else show both user name and message.

                        if (nameView != null && nameView.equalsIgnoreCase(previousSender) && messageType == 2) {
                            viewType = VIEW_TYPE_RESPONSE_INCOMING;
                        } else if (messageType == 1) {
                            viewType = VIEW_TYPE_RESPONSE_OUTGOING;
                        }
                    }
                }
            }
        }
        // The result is 0 when the cursor is null.
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ChatViewHolder) holder, position);
    }

    /**
     * Each view type inflates its own layout with attachToRoot false, because RecyclerView
     * attaches the row itself. Fields for view ids that a layout lacks stay null in the
     * ChatViewHolder.
     */
    public ChatViewHolder createChatViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        ChatViewHolder mViewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_OUTGOING_MESSAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_outgoing_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_RESPONSE_OUTGOING:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_re_outgoing_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_INCOMING_MESSAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_incoming_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_RESPONSE_INCOMING:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_re_incoming_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case AGENT_STATUS:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_agent_status, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_IMAGE_MESSAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_image_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_DOC_MESSAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_doc_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_LOCATION_MESSAGE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_location_message, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_IMAGE_RECEIVE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_image_receive, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
            case VIEW_TYPE_DOC_RECEIVE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.revechatsdk_row_chat_doc_receive, parent, false);
                mViewHolder = new ChatViewHolder(itemView);
                break;
        }
        return mViewHolder;

    }

    public void removeDownload(long id) {
        DebugLog.logDebug(TAG, "Removing download id:" + id);
        // Long.valueOf makes ArrayList pick remove(Object) rather than remove(int index). If the
        // id was added more than once, one call removes only one entry.
        downloadingIds.remove(Long.valueOf(id));
    }

    /**
     * Both paths are made canonical, which resolves ".." and symlinks, and the target must start
     * with the base plus a separator. For example, dir /a/b and path /a/b/../c.jpg resolve to
     * /a/c.jpg and give false. A sibling such as /a/bc and the directory itself also give false,
     * and an IOException gives false.
     */
    private static boolean isInDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the row's columns first, then sets the time, fills views by view type, sets the text
     * for text-like rows, shows or hides the date header, and finally puts the cursor back on this
     * row.
     */
    public void bindViewHolder(final ChatViewHolder holder, int position) {
        DebugLog.logDebug(TAG, "onBindViewHolder: " + position);
        if (cursor != null) {
            cursor.moveToPosition(position);
            final String message = cursor.getString(cursor.getColumnIndex("message"));
            final int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
            final long time = cursor.getLong(cursor.getColumnIndex("time"));
            final String pearName = cursor.getString(cursor.getColumnIndex("pear_name"));

            DebugLog.logDebug(TAG, "pearName:" + pearName);

            DebugLog.logDebug(TAG, "messageType:" + messageType);
            final long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

            holder.timeView.setText(ChatUtils.formatTime(time));

            // This call moves the cursor, which is why every column this method needs was read
            // above it.
            int viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_OUTGOING_MESSAGE:
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setText("Me");
                    break;
                case VIEW_TYPE_LOCATION_MESSAGE:
                    // A location row's message is JSON with string fields "lat" and "lon". If
                    // parsing fails, the break below leaves the row with no map image and no click
                    // handler set.
                    String lat = null;
                    String lon = null;
                    String locationMessage = cursor.getString(cursor.getColumnIndex("message"));

                    try {
                        JSONObject obj = new JSONObject(locationMessage);
                        lat = obj.getString("lat");
                        lon = obj.getString("lon");
                    } catch (Exception e) {
                        DebugLog.logException(TAG, e);
                    }

                    if (lat == null || lon == null) {
                        break;
                    }

                    final double latitude = Double.parseDouble(lat);
                    final double longitude = Double.parseDouble(lon);

                    // The cached map snapshot is looked up by the row's coordinates. For example,
                    // lat 23.5 and lon 90.25 give ".../Loc_23.5_90.25.jpg" inside the location
                    // folder under app storage.
                    final String targetFileStr = Utils.getAppStorageDir(activity) + "/" + activity.getString(R.string.revechatsdk_location_folder) + "/Loc_" + latitude + "_" + longitude + ".jpg";
                    final File file = new File(targetFileStr);

                    DebugLog.logError(TAG, "location in bind view is " + targetFileStr);

                    // The snapshot is only shown if the file is already there; otherwise this row
                    // sets no bitmap, though the click still opens the location.
                    if (file.exists()) {
                        final Bitmap mImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.mapView.setImageBitmap(mImage);
                    }

                    holder.mapView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.openLocation(latitude, longitude, pearName);
                        }
                    });
                    break;

                case VIEW_TYPE_INCOMING_MESSAGE:
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(pearName);
                    break;
                case AGENT_STATUS:
                    break;
                case VIEW_TYPE_IMAGE_MESSAGE:
                    // For a sent image (raw 3), the message column holds the local file path.
                    final File myImageFile = new File(message);
                    if (myImageFile.exists()) {
                        Bitmap mImage = BitmapFactory.decodeFile(myImageFile.getAbsolutePath());
                        holder.imageView.setImageBitmap(mImage);
                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                        // The transition name includes the item id so that openImageViewer can
                        // animate this exact view as a shared element.
                        ViewCompat.setTransitionName(holder.imageView, "myImage_" + itemId);

                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragment.openImageViewer(itemId, message, holder.imageView);
                            }
                        });
                    } else {
                        // When the file is missing, the bitmap and click handler left from a
                        // recycled row are cleared and a placeholder background is shown.
                        holder.imageView.setImageDrawable(null);
                        holder.imageView.setOnClickListener(null);
                        holder.imageView.setBackgroundResource(R.drawable.revechatsdk_ic_support_img_missing);
                    }
                    break;
                case VIEW_TYPE_DOC_MESSAGE:
                    // A sent document shows a generic icon, and a tap opens the path stored in
                    // message.
                    holder.imageView.setBackgroundResource(R.drawable.revechatsdk_document);
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.openDocument(itemId, message);
                        }
                    });
                    break;
                case VIEW_TYPE_IMAGE_RECEIVE:
                    DebugLog.logDebug(TAG, "VIEW_TYPE_IMAGE_RECEIVE");
                    // A received image's message is JSON with "thumb", "image" and "size". If
                    // parsing fails, fields read before the failure keep their values; for
                    // example, a missing "size" leaves size at 0, and a missing "image" leaves
                    // image null, so the path ends in "/null".
                    String thumb = null;
                    int size = 0;
                    String image = null;
                    try {
                        JSONObject obj = new JSONObject(message);
                        thumb = obj.getString("thumb");
                        image = obj.getString("image");
                        size = obj.getInt("size");
                    } catch (Exception e) {
                        DebugLog.logException(TAG, e);
                    }
                    final String imagePath = FileUtils.getImagesReceiveDir(activity) + "/" + image;
                    DebugLog.logDebug(TAG, "receive image path:" + imagePath);

                    // The file name comes from message data, so any path that resolves outside the
                    // receive directory, for example one containing "..", is refused and shows the
                    // placeholder.
                    if (!isInDir(String.valueOf(FileUtils.getImagesReceiveDir(activity)), imagePath)) {
                        holder.imageView.setBackgroundResource(R.drawable.revechatsdk_ic_support_img_missing);
                        break;
                    }

                    File file1 = new File(imagePath);
                    // The full image is already on disk, so it is shown and opened directly, and
                    // the download controls are hidden.
                    if (file1.exists()) {

                        Bitmap mImage = BitmapFactory.decodeFile(imagePath);
                        holder.imageView.setImageBitmap(mImage);
                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                        ViewCompat.setTransitionName(holder.imageView, "myImage_" + itemId);

                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragment.openImageViewer(itemId, imagePath, holder.imageView);
                            }
                        });
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);

                    } else {
                        // Without the full image, the thumbnail from the thumb directory is used
                        // as a preview, and it must also pass the directory check.
                        String thumbPath = FileUtils.getThumbDir(activity) + "/" + thumb;
                        File f = new File(thumbPath);
                        if (f.exists() && isInDir(String.valueOf(FileUtils.getThumbDir(activity)), thumbPath)) {
                            Bitmap mImage = BitmapFactory.decodeFile(thumbPath);
                            holder.imageView.setImageBitmap(mImage);
                            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                            // The download source is the fixed server files address with the image
                            // name added to it.
                            final String remote = "https://dashboard.example:8090/files//" + image;
                            holder.imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The id is recorded before the download starts, and
                                    // notifyDataSetChanged runs at once so the rebind shows the
                                    // progress bar. The finish callback refreshes again so that a
                                    // file now present binds as a full image. The id is not
                                    // removed here.
                                    downloadingIds.add(itemId);
                                    FileDownloadTask.execute(activity, remote, imagePath, new FileDownloadTask.DownloadCallback() {
                                        @Override
                                        public void onDownloadFinished(boolean success, String fileUrl) {
                                            notifyDataSetChanged();
                                        }
                                    });
                                    notifyDataSetChanged();
                                }
                            });

                            // For downloading
                            if (downloadingIds.contains(itemId)) {
                                holder.downloadLayout.setVisibility(View.GONE);
                                holder.progressBar.setVisibility(View.VISIBLE);
                            } else {
                                if (size != 0) {
                                    holder.sizeView.setText(size + " kb");
                                }
                                holder.downloadLayout.setVisibility(View.VISIBLE);
                                holder.progressBar.setVisibility(View.GONE);

                            }
                        } else {
                            // With neither the full image nor a thumbnail, the row only shows the
                            // placeholder.
                            holder.imageView.setBackgroundResource(R.drawable.revechatsdk_ic_support_img_missing);
                        }
                    }
                    break;
                case VIEW_TYPE_DOC_RECEIVE:
                    DebugLog.logDebug(TAG, "VIEW_TYPE_DOC_RECEIVE");
                    // The document icon is set before any checks, so it stays even when the path
                    // is refused below.
                    holder.imageView.setBackgroundResource(R.drawable.revechatsdk_document);
                    int size2 = 0;
                    String doc = null;
                    try {
                        JSONObject obj = new JSONObject(message);
                        // The received document's file name is stored under the "image" key, next
                        // to "size".
                        doc = obj.getString("image");
                        size2 = obj.getInt("size");
                    } catch (Exception e) {
                        DebugLog.logException(TAG, e);
                    }
                    final String docPath = FileUtils.getDocReceiveDir(activity) + "/" + doc;
                    DebugLog.logDebug(TAG, "receive doc path:" + docPath);

                    // A path that resolves outside the document receive directory keeps only the
                    // icon, and this bind attaches no click handler.
                    if (!isInDir(String.valueOf(FileUtils.getDocReceiveDir(activity)), docPath)) {
                        break;
                    }

                    File f2 = new File(docPath);

                    if (f2.exists()) {

                        // BitmapFactory returns null for a file it cannot decode, and the document
                        // background set above then stays visible.
                        Bitmap mImage = BitmapFactory.decodeFile(docPath);
                        holder.imageView.setImageBitmap(mImage);
                        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                        ViewCompat.setTransitionName(holder.imageView, "myImage_" + itemId);

                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragment.openDocument(itemId, docPath);
                            }
                        });
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        // Until the document is on disk, it follows the same tap-to-download flow
                        // as received images, with the prompt and spinner controlled by
                        // downloadingIds.
                        final String remote = "https://dashboard.example:8090/files//" + doc;
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadingIds.add(itemId);
                                FileDownloadTask.execute(activity, remote, docPath, new FileDownloadTask.DownloadCallback() {
                                    @Override
                                    public void onDownloadFinished(boolean success, String fileUrl) {
                                        notifyDataSetChanged();
                                    }
                                });
                                notifyDataSetChanged();
                            }
                        });

                        // For downloading
                        if (downloadingIds.contains(itemId)) {
                            DebugLog.logDebug(TAG, "showing loader");
                            holder.downloadLayout.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            if (size2 != 0) {
                                holder.sizeView.setText(size2 + " kb");
                            }
                            holder.downloadLayout.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    // This branch handles the compact layouts and type 0; nameView is null-checked
                    // because some layouts may not have that view.
                    if (holder.nameView != null) {
                        holder.nameView.setVisibility(View.GONE);
                    }
                    break;
            }
            // Raw message types whose text is not shown as is
            if (!(messageType == 3 || messageType == 5 || messageType == 6
                    || messageType == 7 || messageType == 8)) {
                // Text rows, compact rows and agent status rows all show the raw message here.
                holder.messageView.setText(message);
            }

            // Every row except agent status decides on its date header by comparing its time with
            // the row above. The first row passes -1 as the previous time. For example, a message
            // at 00:10 after one at 23:50 the previous day shows a header.
            if (viewType != AGENT_STATUS) {
                long lastTime = -1;
                if (position != 0) {
                    cursor.moveToPosition(position - 1);
                    lastTime = cursor.getLong(cursor.getColumnIndex("time"));
                }

                if (!ChatUtils.isSameDate(lastTime, time)) {
                    DebugLog.logDebug(TAG, "different time");
                    String date = ChatUtils.formatDate(time);

                    holder.dateView.setText(ChatUtils.getDayLabel(activity, date));
                    holder.dateView.setVisibility(View.VISIBLE);
                } else {
                    DebugLog.logDebug(TAG, "same time");
                    holder.dateView.setVisibility(View.GONE);
                }
            }
            // getItemViewType and the date check may have left the cursor on another row, so it is
            // put back on this one.
            cursor.moveToPosition(position);
        }
    }

    /**
     * Looks up every view id used by any of the row layouts, so ids missing from the inflated
     * layout leave their fields null.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public TextView nameView;
        public TextView messageView;
        public TextView timeView;
        public ImageView mapView;
        public ImageView imageView;
        public TextView dateView;
        public LinearLayout downloadLayout;
        public ProgressBar progressBar;
        public TextView sizeView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.nameView);
            messageView = (TextView) itemView.findViewById(R.id.messageView);
            timeView = (TextView) itemView.findViewById(R.id.timeView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            dateView = (TextView) itemView.findViewById(R.id.dateView);
            mapView = (ImageView) itemView.findViewById(R.id.mapView);
            downloadLayout = (LinearLayout) itemView.findViewById(R.id.downloadLayout);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            sizeView = (TextView) itemView.findViewById(R.id.size);
        }
    }
}

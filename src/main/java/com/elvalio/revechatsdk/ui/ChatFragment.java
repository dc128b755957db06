/*
 * Shows the chat conversation screen: it loads stored chat rows through a cursor loader into a
 * RecyclerView adapter, sends typed messages and typing start/stop signals, and uploads documents,
 * camera photos and gallery images. Attachment buttons first check runtime permissions; when one
 * is missing, the field pendingPermissionRequest records which picker to open once the permission
 * result arrives. Each picker returns through onActivityResult under its own request code (1
 * document, 2 camera, 3 gallery), where the file is checked or resized and then handed to the
 * upload task. A broadcast receiver, registered in onAttach and unregistered in onDetach,
 * refreshes the list after downloads.
 */
package com.elvalio.revechatsdk.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.network.FileUploadTask;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.storage.ChatTable;
import com.elvalio.revechatsdk.Utility.ConfirmationDialog;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that is its own loader callback, text watcher for the message box and click listener
 * for every button and attachment row, so one onClick dispatches on view id.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener {

    private RecyclerView recyclerView;
    private ChatListCursorAdapter adapter;
    private LinearLayoutManager layoutManager;
    EditText messageInput;
    private Button sendButton;
    private Button startChatButton;
    LinearLayout revealItems;
    /**
     * True while the attachment panel is hidden; the animated collapse path sets it back only when
     * the shrink animation ends.
     */
    boolean menuCollapsed = true;
    private LinearLayout attachDocumentLayout;
    private LinearLayout attachCameraLayout;
    private LinearLayout attachGalleryLayout;
    private LinearLayout sendLayout;
    private LinearLayout startChatLayout;
    /**
     * Static, so it outlives this instance. onCreateView sets it to true, and the first non-empty
     * load scrolls to the newest row and clears it, so later reloads keep the user's scroll
     * position.
     */
    public static boolean autoScroll = true;
    private View coverView;
    /**
     * Which action waits on a permission result: 1 document picker, 2 camera, 3 gallery, 4 the
     * startup storage request. onRequestPermissionsResult uses this value rather than the request
     * code, because the gallery and document requests both use code 1.
     */
    private int pendingPermissionRequest;
    /**
     * Id under which the chat cursor loader is registered with the activity's loader manager.
     */
    private int loaderId = 1;
    private RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * Time of the most recent edit to the message box; written on the UI thread and read by timer
     * threads, so both sides lock on this fragment.
     */
    private Date lastTypingTime = null;
    /**
     * True from the first edit until a timer reports that typing stopped, so that only one
     * typing-started signal goes out per burst of typing.
     */
    private boolean typingNotified = false;

    public ChatFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter("refresh_list");
        // Paired with the unregister in onDetach; receives "refresh_list" broadcasts while the
        // fragment is attached.
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.LayoutRes.revechatsdk_fragment_chat, container, false);

        // change toolbar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(AppResources.StringRes.revechatsdk_title_chat_window));

        revealItems = (LinearLayout) v.findViewById(AppResources.IdRes.reveal_items);
        this.attachDocumentLayout = (LinearLayout) v.findViewById(AppResources.IdRes.attachDocument);
        this.attachCameraLayout = (LinearLayout) v.findViewById(AppResources.IdRes.attachFromCamera);
        this.attachGalleryLayout = (LinearLayout) v.findViewById(AppResources.IdRes.attachFromGallery);
        this.sendLayout = (LinearLayout) v.findViewById(AppResources.IdRes.sendLayout);
        this.startChatLayout = (LinearLayout) v.findViewById(AppResources.IdRes.startChatLayout);
        // The start-chat bar stays hidden until showStartChat swaps it in for the send bar.
        this.startChatLayout.setVisibility(View.GONE);
        this.coverView = v.findViewById(AppResources.IdRes.coverView);
        // INVISIBLE rather than GONE keeps the panel's size laid out, which toggleAttachMenu needs
        // to compute the reveal radius.
        revealItems.setVisibility(View.INVISIBLE);

        attachDocumentLayout.setOnClickListener(this);
        attachCameraLayout.setOnClickListener(this);
        attachGalleryLayout.setOnClickListener(this);
        // The cover view is shown behind the open attachment panel, and tapping it closes the
        // panel through onClick.
        coverView.setOnClickListener(this);

        // init recyclerview

        this.recyclerView = (RecyclerView) v.findViewById(AppResources.IdRes.recyclerView);
        this.layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // init inputbox

        this.messageInput = (EditText) v.findViewById(AppResources.IdRes.enterMessage);
        messageInput.addTextChangedListener(this);
        this.sendButton = (Button) v.findViewById(AppResources.IdRes.sendMessage);
        this.sendButton.setOnClickListener(this);
        this.startChatButton = (Button) v.findViewById(AppResources.IdRes.startChat);
        this.startChatButton.setOnClickListener(this);
        // The send button starts half-transparent and disabled, since the box is empty;
        // onTextChanged switches it between alpha 128 and 255 as the text changes.
        sendButton.getBackground().setAlpha(128);
        sendButton.setEnabled(false);



        // init adapter
        adapter = new ChatListCursorAdapter(ChatFragment.this, null);
        recyclerView.setAdapter(adapter);

        autoScroll = true;
        // Uses the activity's loader manager with loaderId, so the loader's callbacks come back to
        // this fragment's onCreateLoader and onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);

        //request storage permission
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Marker 4 matches neither the gallery nor the document branch, so granting this
            // startup request opens no picker.
            pendingPermissionRequest = 4;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //to load options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        DebugLog.logDebug("ChatFragment", "onPrepareOptionsMenu");

        // Clearing first keeps the menu from gathering duplicate items, since this runs again
        // after each invalidateOptionsMenu.
        menu.clear();

        // No menu items during the FEEDBACK state. Otherwise the full chat menu appears when
        // stored chats exist, and only the close menu when there are none.
        if (ChatManager.INSTANCE.getState() != ChatState.FEEDBACK) {
            if (ChatUtils.getChatCount(getActivity()) > 0) {
                getActivity().getMenuInflater().inflate(AppResources.MenuRes.revechatsdk_menu_chat, menu);
            }
            else {
                getActivity().getMenuInflater().inflate(AppResources.MenuRes.revechatsdk_menu_close, menu);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        int id = pItem.getItemId();
        if (id == AppResources.IdRes.action_clear_all) {
            // Two dialog variants: with stored chats it asks for confirmation; with none it shows
            // a "nothing to clear" message with an OK label and false as the last argument.
            ConfirmationDialog confirmDialog;
            if (ChatUtils.getChatCount(getActivity()) != 0) {
                confirmDialog = new ConfirmationDialog(getActivity(), getString(AppResources.StringRes.revechatsdk_clear_chat) + "?",
                        getString(AppResources.StringRes.revechatsdk_msg_clear_all_chat),
                        getString(AppResources.StringRes.revechatsdk_txt_clear), getString(AppResources.StringRes.revechatsdk_cancel), true);
            } else {
                confirmDialog = new ConfirmationDialog(getActivity(), getString(AppResources.StringRes.revechatsdk_clear_chat) + "?",
                        getString(AppResources.StringRes.revechatsdk_no_text_clear_messages),
                        getString(AppResources.StringRes.revechatsdk_txt_clear), getString(AppResources.StringRes.revechatsdk_btn_ok), false);
            }

            final ConfirmationDialog finalConfirmDialog = confirmDialog;
            confirmDialog.setYesClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.deleteAllChats(getActivity());
                    // invalidate options menu
                    ((AppCompatActivity) getActivity()).invalidateOptionsMenu();
                    finalConfirmDialog.dismiss();
                }
            });
            confirmDialog.setNoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalConfirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        } else if (id == AppResources.IdRes.action_close) {
            final ConfirmationDialog confirmDialog = new ConfirmationDialog(getActivity(), getString(AppResources.StringRes.revechatsdk_close_chat) + "?",
                    getString(AppResources.StringRes.revechatsdk_msg_close_chat),
                    getString(AppResources.StringRes.revechatsdk_btn_ok), getString(AppResources.StringRes.revechatsdk_cancel), true);

            confirmDialog.setYesClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logDebug("ChatFragment", "yes click,chat state:" + ChatManager.INSTANCE.getState());

                    // Writing the info message is wrapped separately so that a storage failure is
                    // only logged and the chat still closes below.
                    try {
                        // store the "you left the chat" info message
                        MessageInfo messageInfo = new MessageInfo(
                                getString(AppResources.StringRes.revechatsdk_you_left_chat),
                                System.currentTimeMillis(),
                                4);
                        // Stored with the current time and type code 4 before the close call.
                        ChatUtils.insertMessage(getActivity(), messageInfo);
                    } catch (Exception e) {
                        DebugLog.logException("ChatFragment", e);
                    }

                    ((ReveChatActivity) getActivity()).chatClosedManually = true;
                    ChatApi.closeChat();
                    confirmDialog.dismiss();
                    getActivity().finish();
                }
            });

            confirmDialog.setNoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();

        } else if (id == AppResources.IdRes.action_attach) {
            toggleAttachMenu();
        }

        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Toggle the attachment buttons
     */
    private void toggleAttachMenu() {
        // Lollipop and later animate the panel with a circular reveal; older versions just switch
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (revealItems.getLeft() + revealItems.getRight());
            int cy = revealItems.getTop();

            // get the final radius for the clipping circle
            int initialRadius = Math.max(revealItems.getWidth(), revealItems.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, 0, initialRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(400);


            // get the final radius for the clipping circle
            int finalRadius = Math.max(revealItems.getWidth(), revealItems.getHeight());
            // Reverse animation from the full radius back to 0; both animators are built on every
            // call, but only the one matching the current state is started.
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, finalRadius, 0);

            if (menuCollapsed) {
                revealItems.setVisibility(View.VISIBLE);
                anim.start();
                menuCollapsed = false;
                coverView.setVisibility(View.VISIBLE);
            } else {
                // The panel must stay visible while it shrinks; the listener hides it and marks it
                // collapsed only once the animation ends.
                revealItems.setVisibility(View.VISIBLE);
                circularReveal.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        revealItems.setVisibility(View.INVISIBLE);
                        menuCollapsed = true;
                    }
                });
                circularReveal.start();
                coverView.setVisibility(View.GONE);
            }
        } else {
            if (menuCollapsed) {
                revealItems.setVisibility(View.VISIBLE);
                menuCollapsed = false;
                coverView.setVisibility(View.VISIBLE);
            } else {
                revealItems.setVisibility(View.INVISIBLE);
                menuCollapsed = true;
                coverView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called to open document picker
     */
    private void openDocumentPicker() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/msword", "text/plain", "application/pdf"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), 1);
    }

    /**
     * Called to open camera
     */
    private void openCamera() {
        try {
            //start camera
            Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // onActivityResult's code 2 branch calls getCapturedImageFile again and expects the
            // photo at that location.
            File newFile = ChatUtils.getCapturedImageFile(getContext());
            Uri pictureUri = FileProvider.getUriForFile(getActivity(),
                    FileUtils.getFileProviderAuthority(getActivity()),
                    newFile);//create a uri from file
            // The FileProvider URI is private to this app, so write and read access is granted to
            // each activity that can handle the capture intent before it starts.
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intentCapture, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intentCapture.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            startActivityForResult(intentCapture, 2);
        } catch (Exception e) {
            DebugLog.logException("ChatFragment", e);
        }

    }

    private void openGallery() {
        // Picks an image from external media storage; the result is handled under request code 3.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 3);
    }

    /**
     * Swaps the send bar for the start-chat bar and hides the keyboard.
     */
    public void showStartChat() {
        this.sendLayout.setVisibility(View.GONE);
        this.startChatLayout.setVisibility(View.VISIBLE);
        Utils.hideKeyboard(getActivity());
    }

    public void openLocation(double latitude, double longitude, String address) {
        // Builds a map query with zoom 12 whose location is the coordinates followed by the
        // address in parentheses as a label.
        String uri = "http://maps.google.com/maps?z=12&t=m&q=loc:" + latitude + "+" + longitude + " (" + address + ")";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        // Limits the intent to the maps app package instead of offering a chooser.
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    public void openDocument(long chatId, String filePath) {
        DebugLog.logDebug("ChatFragment", "onDocumentClicked");
        try {
            Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);

            DebugLog.logDebug("ChatFragment", "filePath:" + filePath);

            String mime = null;

            if (filePath.toString().contains(".doc")
                    || filePath.toString().contains(".docx")) {
                // Word document
                mime = "application/msword";
            } else if (filePath.toString().contains(".pdf")) {
                // PDF file
                mime = "application/pdf";
            } else if (filePath.toString().contains(".txt")) {
                // Text file
                mime = "text/plain";
            } else {
                // any other file
                mime = "*/*";
            }
            File file = new File(filePath);

            // Wraps the local file in a FileProvider content URI so that other apps can open it.
            Uri uri = FileProvider.getUriForFile
                    (getActivity(),
                            FileUtils.getFileProviderAuthority(getActivity()),
                            file);//create a uri from file


            // Queries the handlers of the view intent before its data is set, and grants each of
            // them access to the URI.
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(viewFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            viewFileIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            viewFileIntent.setDataAndType(uri, mime);

            // Starts the viewer as a new task; any exception, such as a path outside the
            // provider's roots, is only logged.
            viewFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(viewFileIntent);

        } catch (Exception e) {
            DebugLog.logException("ChatFragment", e);
        }

    }

    /**
     * Replaces this fragment with a full-screen image view that receives the chat id and file path
     * as arguments, and adds the change to the back stack so Back returns to the chat.
     */
    public void openImageViewer(long chatId, String filePath, ImageView iv) {
        ImageViewFragment imageViewFragment = new ImageViewFragment();

        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putString("file_path", filePath);
        imageViewFragment.setArguments(args);

        // Transitions are set only on Lollipop and later: a shared-image move for the tapped
        // thumbnail and fades for the fragments that enter and leave.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition changeSharedImageTransition = new SharedImageTransition();
            imageViewFragment.setSharedElementEnterTransition(changeSharedImageTransition);

            Transition fade = new Fade(); // Change for any explode of your preference
            Transition fade2 = new Fade(); // Change for any explode of your preference

            imageViewFragment.setEnterTransition(fade);
            this.setExitTransition(fade2);
            imageViewFragment.setSharedElementReturnTransition(new SharedImageTransition());


        }


        // The shared-element name "myImage_" plus the chat id must be the transition name of the
        // image in ImageViewFragment for the thumbnail to animate into it.
        getActivity().getSupportFragmentManager().beginTransaction().replace(AppResources.IdRes.container, imageViewFragment)
                .addSharedElement(iv, "myImage_" + chatId)
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        DebugLog.logInfo("ChatFragment", "beforeTextChanged");

        // Locks on the fragment, the same monitor the timer task uses, so the time stamp and flag
        // change together.
        synchronized (this) {
            lastTypingTime = new Date();

            if (!typingNotified) {
                // send typing notification to the chat
                ChatApi.sendTypingStarted();
                typingNotified = true;
            }
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        DebugLog.logInfo("ChatFragment", "onTextChanged");

        // Only whitespace counts as empty: "   " disables the button, " hi " enables it.
        if (s.toString().trim().length() == 0) {
            sendButton.setEnabled(false);
            sendButton.getBackground().setAlpha(128);
        } else {
            sendButton.setEnabled(true);
            sendButton.getBackground().setAlpha(255);
        }

        // Every text change starts a fresh one-shot Timer thread that checks for inactivity after
        // one second and then cancels itself.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Date current = new Date();
                synchronized (ChatFragment.this) {
                    // Sends typing-stopped only if no edit came in the last 1000 ms. With edits at
                    // t=0 and t=600, the first timer fires at 1000 and finds 600+1000 > 1000, so
                    // it does nothing; the second fires at 1600, where 1600 <= 1600, so it signals
                    // and resets the flag.
                    if (lastTypingTime.getTime() + 1000 <= current.getTime()) {
                        DebugLog.logInfo("ChatFragment", "typing finished!!!");

                        ChatApi.sendTypingStopped();
                        typingNotified = false;
                    }
                }
                timer.cancel();
            }
        };
        timer.schedule(task, 1000);


    }

    @Override
    public void afterTextChanged(Editable s) {
        DebugLog.logInfo("ChatFragment", "afterTextChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard whenever the fragment comes back to the foreground.
        Utils.hideKeyboard(getActivity());
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.IdRes.sendMessage) {
            //check internet
            if (getActivity() instanceof ReveChatActivity) {
                ReveChatActivity activity = (ReveChatActivity) getActivity();
                if (!Utils.isNetworkAvailable(getActivity())) {
                    activity.showSnackBar(getString(AppResources.StringRes.revechatsdk_no_internet));
                }
                if (activity.reconnectAttempts > 0) {
                    activity.showSnackBar(getString(AppResources.StringRes.revechatsdk_connection_problem));
                    return;
                }
            }


            //send message
            String message = messageInput.getText().toString().trim();
            DebugLog.logDebug("ChatFragment", "sending message:" + message);

            // Sends the trimmed text with type code 18. Clearing the box then fires the text
            // watcher, which disables the send button again.
            ChatApi.sendMessage(message, 18);
            messageInput.setText("");
        }

        // handle buttons for attach menu
        if (id == AppResources.IdRes.coverView) {
            // close attach menu
            toggleAttachMenu();
        }
        // Each attachment row opens its picker at once if the permissions are granted; otherwise
        // it records the pending action and asks for them. In both cases the panel is toggled
        // closed.
        if (id == AppResources.IdRes.attachDocument) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openDocumentPicker();
            } else {
                pendingPermissionRequest = 1;
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            toggleAttachMenu();
        }

        // The camera path needs both the storage and the camera permission. The request asks for
        // CAMERA first, which onRequestPermissionsResult relies on when it reads the two results.
        if (id == AppResources.IdRes.attachFromCamera) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                String[] PERMISSIONS = {
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                pendingPermissionRequest = 2;
                requestPermissions(PERMISSIONS, 2);
            }
            toggleAttachMenu();
        }
        if (id == AppResources.IdRes.attachFromGallery) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                pendingPermissionRequest = 3;
                // Uses request code 1 like the document picker; pendingPermissionRequest value 3
                // is what tells the two apart later.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            toggleAttachMenu();
        }

        // start chat button clicked
        if (id == AppResources.IdRes.startChat) {
            // Replaces this fragment with the status screen, passing 1 under "fragment_message";
            // it is not added to the back stack.
            Fragment statusFragment = new StatusFragment();
            Bundle args = new Bundle();
            args.putInt("fragment_message", 1);
            statusFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(AppResources.IdRes.container, statusFragment).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                //returned from document select
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                DebugLog.logDebug("ChatFragment", "File Uri : " + uri);
                String mimeType = FileUtils.getMimeTypeFromUri(getActivity(), uri);
                DebugLog.logDebug("ChatFragment", "mimeType:" + mimeType);

                // Accepts only the same three MIME types the picker offered; a null or other type
                // shows the invalid-file toast.
                if (mimeType != null
                        && (mimeType.equalsIgnoreCase("application/msword")
                        || mimeType.equalsIgnoreCase("text/plain")
                        || mimeType.equalsIgnoreCase("application/pdf"))) {
                    //file is of correct format
                    int fileSizeInMB = 0;
                    InputStream in = null;
                    try {
                        //checking file size
                        in = getActivity().getContentResolver().openInputStream(uri);
                        int fileSize = (int) ((FileInputStream) in).getChannel().size();
                        // Integer division rounds down to whole megabytes: 10,485,759 bytes gives
                        // 9 and is uploaded, while 10,485,760 gives 10 and shows the too-large
                        // toast.
                        fileSizeInMB = fileSize / (1024 * 1024);
                        DebugLog.logDebug("ChatFragment", "File size is " + fileSizeInMB + " MB");
                        if (fileSizeInMB < 10) {
                            //file size < 10mb
                            FileUploadTask.upload(getActivity(), uri, "https://dashboard.upload-host.example:8001/", "datafile");
                        } else {
                            Toast.makeText(getActivity(), AppResources.StringRes.revechatsdk_large_file, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        //not reqd
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                DebugLog.logException("ChatFragment", e);
                            }
                        }
                    }
                } else {
                    //show message wrong format
                    Toast.makeText(getActivity(), getString(AppResources.StringRes.revechatsdk_invalid_file), Toast.LENGTH_LONG).show();
                }

            }
            if (requestCode == 2) {
                File newFile = ChatUtils.getCapturedImageFile(getActivity());

                String filePath = null;
                // Resizes the captured photo into a new file and deletes the full-size original.
                // If the file does not exist, a null path is passed to the upload.
                if (newFile.exists()) {
                    //compress the file
                    filePath = ChatUtils.resizeImage(getActivity(), newFile.getPath());
                    //delete the old file
                    newFile.delete();
                }

                DebugLog.logDebug("ChatFragment", "filePath : " + filePath);
                FileUploadTask.upload(getActivity(), filePath, "https://dashboard.upload-host.example:8001/", "datafile");
            }

            if (requestCode == 3) {
                Uri imageUri = data.getData();
                DebugLog.logDebug("ChatFragment", "gallery image uri: " + imageUri);
                // Turns the gallery content URI into a file path, resizes that image, and uploads
                // the resized copy.
                String absoluteFilePath = ChatUtils.getFilePathFromUri(getActivity(), imageUri);
                DebugLog.logDebug("ChatFragment", "Absolute Image Path: " + absoluteFilePath);

                String compressedFilePath = ChatUtils.resizeImage(getActivity(), absoluteFilePath);
                DebugLog.logDebug("ChatFragment", "Compressed Image Path: " + compressedFilePath);

                FileUploadTask.upload(getActivity(), compressedFilePath, "https://dashboard.upload-host.example:8001/", "datafile");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The camera case needs at least two results, both granted, matching the CAMERA and
        // storage order of the request.
        if (pendingPermissionRequest == 2) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else {
            // The other cases look only at the first permission and result; for storage, the
            // pending marker chooses between the gallery (3) and the document picker (1).
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // starting gallery and file picker activity from request code
                // get the permission string
                String permission = permissions[0];

                // call the method according to the permission
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                        if (pendingPermissionRequest == 3) {
                            openGallery();
                        } else if (pendingPermissionRequest == 1) {
                            openDocumentPicker();
                        }
                        break;
                    }
                    case Manifest.permission.CAMERA: {
                        openDocumentPicker();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the activity that the fragment is still attached to during this call, balancing the
        // registration in onAttach.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Handles "refresh_list" broadcasts: a non-zero "chat_id" extra removes that item's download
     * entry, and then the whole list is redrawn.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug("ChatFragment", "refresh list");
            // The default of 0 stands for a broadcast with no chat id, which triggers only the
            // redraw.
            long chatId = intent.getLongExtra("chat_id", 0);
            if (chatId != 0) {
                adapter.removeDownload(chatId);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug("ChatFragment", "onDestroy");
        ((AppCompatActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all columns of every chat row, with no selection, ordered by "time asc" so the
        // oldest message comes first and the newest is last.
        return new CursorLoader(getActivity(),
                ChatTable.getChatUri(getActivity()),
                null,
                null,
                null,
                "time asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showMessages(loader, data);
    }

    /**
     * Public so that callers outside the loader can push a cursor as well. On the first non-empty
     * cursor after creation it scrolls to the last row; for example, 25 rows scroll to position
     * 24.
     */
    public void showMessages(Loader<Cursor> loader, Cursor data) {
        DebugLog.logInfo("ChatFragment", "onLoadFinished");
        if (autoScroll && data != null && data.getCount() != 0) {
            DebugLog.logInfo("ChatFragment", "scroll to bottom,data count:" + data.getCount());
            layoutManager.scrollToPosition(data.getCount() - 1);
            autoScroll = false;
        }
        // swapCursor rather than changeCursor, since the loader owns the cursor and closes it
        // itself.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the old cursor.
        adapter.swapCursor(null);
    }
}

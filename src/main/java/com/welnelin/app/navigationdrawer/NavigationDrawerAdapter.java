/*
 * Supplies the rows of the navigation drawer list. Each fixed position gets its own layout: a
 * profile header, a check-rates row, a main-number row, roaming controls, app info, and voicemail
 * and support rows with unread badges. Every other position gets a plain row. getView reads
 * current state from AppSharedPreferences, the profile, the voicemail content provider and the
 * support message count on every call, so notifyDataSetChanged refreshes every badge and status.
 * Row heights pass through the shared itemHeight field, computed from screen density or display
 * height. Row clicks start activities, swap fragments, open dialogs or hand off to MainActivity,
 * and the call-priority dialog sends the opposite priority through RoamingPriorityTask.
 */
package com.welnelin.app.navigationdrawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.checkrates.NumberPrefixRatesActivity;
import com.welnelin.app.database.calllog.VoiceMailsTable;
import com.welnelin.app.myprofile.ProfileUtils;
import com.welnelin.app.myprofile.UserProfile;
import com.welnelin.app.roaming.RoamingPriorityTask;
import com.welnelin.app.roaming.RoamingStatusFragment;
import com.welnelin.app.roaming.RoamingUnsubscriber;
import com.welnelin.app.support.SupportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter For Navigation drawer list items
 */
public class NavigationDrawerAdapter extends BaseAdapter {
    private static final String TAG = NavigationDrawerAdapter.class.getName();
    /**
     * Owning drawer fragment; row listeners use it to close the drawer and to pass its
     * roamingHelper to RoamingUnsubscriber.
     */
    NavigationDrawerFragment  fragment;
    /**
     * Pixel height of the row last built, shared across getView calls; a row that skips setting it
     * (the main number row when metrics is null) keeps the previous row's value.
     */
    int itemHeight;
    /**
     * Backing list indexed by position; getView's switch relies on these positions matching the
     * order of the title array.
     */
    private final List<NavigationItem> items;
    private final Context             context;

    /**
     * Density factor that the fixed dp sizes are multiplied by, e.g. 50 at density 2.0 gives a 100
     * px row.
     */
    float density;

    /**
     * The context must be an Activity for display metrics, a FragmentActivity for the local SIM
     * click and a MainActivity for the roaming switch; the listeners cast it without checking.
     */
    public NavigationDrawerAdapter(Context context, List<NavigationItem> items,
                                     NavigationDrawerFragment fragment) {
        this.items = items;
        this.context = context;
        density= AppUtils.getScreenDensity(context);
        this.fragment=fragment;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; getItem, getItemViewType
     * and isEnabled all go through this method.
     */
    public NavigationItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, since items carry no id of their own.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and every other row is type 1, matching the two types declared by
        // getViewTypeCount.
        return (getItemAt(position).header ? 0 : 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View recycledView, ViewGroup parent) {
        // Every call inflates a new row and the recycled view passed in is not reused, so each row
        // shows state read during this call.
        final NavigationItem item = items.get(position);
        View view;
        AppLog.logDebug(5, "position", "" + position);
        // A fresh holder per call; each case fills only the views its layout has, and the other
        // fields stay null.
        final ViewHolder holder=new ViewHolder();
        DisplayMetrics metrics;

        // If the context is not an Activity, the cast throws, the exception is swallowed and
        // metrics stays null. Every screen-relative height below is then skipped and itemHeight
        // keeps its earlier value.
        metrics = null;
        try {
            //get device screen heigth
            Activity activity = (Activity) context;
            metrics =  new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } catch (Exception e) {

        }

        // Rows are picked by position, not by item, so each case number is tied to an index in
        // R.array.nav_menu_items. Reordering that array gives a title the wrong layout. Hidden
        // items all take the blank row of the default case.
        switch (item.visible ? position : -1) {

            // Position 1 gets a zero-height row, because 0 * density is always 0, so it takes no
            // space even when visible.
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_phone, null);
                itemHeight=(int)(0*density);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));
                break;

            case 3:
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_check_rates, null);
                LinearLayout buttonCheckOutRates = (LinearLayout) view.findViewById(R.id.buttonCheckRates);
                buttonCheckOutRates.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shuts the drawer and logs a Home Menu event with Action Check Rates
                        // before the rates activity starts.
                        fragment.closeDrawer();
                        Map<String, String> tracking = new HashMap<>();
                        tracking.put("Action", "Check Rates");
                        AnalyticsTracker.logEvent("Home Menu", tracking);
                        context.startActivity(new Intent(context,
                                NumberPrefixRatesActivity.class));


                    }
                });

                // 50 dp row, e.g. 150 px at density 3.0.
                itemHeight=(int)(50*density);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));
                break;

            case 0: //header
                // Profile header; name, number, email and picture are re-read each time the header
                // is drawn.
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_profile, null);

                holder.profileImage = (ImageView) view.findViewById(R.id.profileImageView);
                holder.subscriberName = (TextView) view.findViewById(R.id.subscriber_name);
                holder.subscriberNumber = (TextView) view.findViewById(R.id.subscriber_number);

                holder.subscriberEmail = (TextView) view.findViewById(R.id.subscriber_email);

                if (AppSharedPreferences.getUserId(context) != null) {
                    // The stored user id is shown as an international number by prefixing a plus
                    // sign; a null id leaves the layout's default text.
                    holder.subscriberNumber.setText("+" + AppSharedPreferences.getUserId(context));
                }

                UserProfile userProfile = AppSharedPreferences.getProfileDetails(context);
                // Without a saved profile, the name and email keep their layout defaults.
                if (userProfile != null) {
                    holder.subscriberName.setText(userProfile.getName());
                    holder.subscriberEmail.setText(userProfile.getEmail());
                }

                //Setting profile pic here
                if (ProfileUtils.hasProfilePic(context)) {
                    try {

                        // A failure loading the bitmap is only logged, and the image view keeps
                        // whatever the layout gave it.
                        Bitmap imageBitmap = ProfileUtils.getProfileBitmap(context);
                        holder.profileImage.setImageBitmap(imageBitmap);
                    } catch (Exception e) {
                        AppLog.logWarning(5, TAG, e);
                    }

                } else {
                    holder.profileImage.setImageResource(R.drawable.ic_profile_pic_default);
                }

                break;

            case 10:
                // Main number row, showing the user id and a flag for the stored country ISO code.
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_main, null);

                holder.subscriberNumber = (TextView) view.findViewById(R.id.subscriber_phone_number);

                if (AppSharedPreferences.getUserId(context) != null) {
                    holder.subscriberNumber.setText("+" + AppSharedPreferences.getUserId(context));
                }

                String country = AppSharedPreferences.getCountryIso(context);
                if (country != null) {
                    holder.icon = (ImageView) view.findViewById(R.id.icon_side_menu_flag);
                    // The flag drawable is looked up by name, so ISO code GB becomes drawable/gb;
                    // getIdentifier returns 0 when no drawable has that name.
                    String roamingCountryUri = "drawable/" + country.toLowerCase(Locale.ENGLISH);
                    int imageResource = context.getResources().getIdentifier(roamingCountryUri, null,
                            AppUtils.getAppPackageName(context));
                    (holder.icon).setImageResource(imageResource);
                }

                if (metrics != null) {
                    // 8% of display height, e.g. 1920 px gives 153 px after truncation.
                    itemHeight = (int) (0.08*metrics.heightPixels);
                }

                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));

                break;

            case 11:


                // Roaming row: the branches below set the status text, the switch and which
                // sub-layouts show. They read the roaming available, roaming device, DID number,
                // test call forwarding and traveling-country number values from preferences.
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_roaming, null);

                holder.statusText = (TextView) view.findViewById(R.id.content_navigation_drawer_item);
                holder.roamSwitch = (ToggleButton) view.findViewById(R.id.ns_roam_switch);
                holder.localNumber = (TextView) view.findViewById(R.id.localNumber);

                holder.callPriorityCheckBox = (CheckBox) view.findViewById(R.id.checkBoxCallPriority);
                holder.callText = (TextView) view.findViewById(R.id.callText);
                holder.localSimLayout = (RelativeLayout) view.findViewById(R.id.localSimLayout);
                holder.callReceiveLayout = (RelativeLayout) view.findViewById(R.id.callReceiveLayout);

                // Neither roaming available nor a roaming device: the status says not available,
                // the switch cannot be clicked and both sub-layouts are hidden.
                if (!AppSharedPreferences.isRoamingAvailable(context) && !AppSharedPreferences.isRoamingDevice(context)) {
                    holder.statusText.setText(context.
                            getString(R.string.message_roaming_not_available));
                    holder.roamSwitch.setClickable(false);
                    holder.localSimLayout.setVisibility(View.GONE);
                    holder.callReceiveLayout.setVisibility(View.GONE);
                    if(metrics!=null) {
                        itemHeight = (int) (0.15 * metrics.heightPixels);
                    }

                } else {
                    // Roaming available but no DID number on a non-roaming device: the switch is
                    // forced off and the status says available.
                    if (AppSharedPreferences.getDidNumber(context)==null && !AppSharedPreferences.isRoamingDevice(context)) {
                        holder.roamSwitch.setChecked(false);
                        holder.statusText.setText(context.
                                getString(R.string.message_roaming_available));
                        if(metrics!=null) {
                            itemHeight = (int) (0.13 * metrics.heightPixels);
                        }
                    } else {
                        // The switch is set on only when test call forwarding status is true;
                        // otherwise it keeps its layout default. The message then depends on
                        // whether roaming is available or only the device qualifies.
                        if (AppSharedPreferences.isTestCallForwardingStatus(context)) {
                            holder.roamSwitch.setChecked(true);
                            if(AppSharedPreferences.isRoamingAvailable(context)) {
                                holder.statusText.setText(context.
                                        getString(R.string.message_roaming_activated));
                            } else {
                                holder.statusText.setText(context.
                                        getString(R.string.message_device_activated));
                            }
                        } else {

                            holder.statusText.setText(context.
                                    getString(R.string.message_roaming_available));

                            if(AppSharedPreferences.isRoamingAvailable(context)) {
                                AppLog.logInfo(5, TAG, "roaming available..");
                            } else {
                                holder.statusText.setText(context.
                                        getString(R.string.message_device_available));
                            }

                        }
                        // With a traveling-country number, both sub-layouts show and the checkbox
                        // mirrors call priority: 0 leaves it unchecked and any other value checks
                        // it.
                        if (AppSharedPreferences.getUpdateTravelingCountryNumber(context)!=null) {

                            holder.localSimLayout.setVisibility(View.VISIBLE);
                            holder.callReceiveLayout.setVisibility(View.VISIBLE);

                            holder.localNumber.setVisibility(View.VISIBLE);

                            holder.localNumber.setText(context.getString(R.string.local_sim) + " : +" + AppSharedPreferences.getUpdateTravelingCountryNumber(context));

                            holder.callPriorityCheckBox.setClickable(true);

                            if (AppSharedPreferences.getCallPriority(context) == 0) {
                                AppLog.logDebug(5,TAG,"call priority-on voip:false");
                                holder.callPriorityCheckBox.setChecked(false);

                            } else {
                                AppLog.logDebug(5,TAG,"call priority-on sim:true");
                                holder.callPriorityCheckBox.setChecked(true);
                            }


                            holder.callReceiveLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The checkbox is made unclickable before the dialog opens;
                                    // only rebuilding this row through getView sets it clickable
                                    // again.
                                    holder.callPriorityCheckBox.setClickable(false);
                                    showCallPriorityDialog();
                                }
                            });

                            holder.callPriorityCheckBox.setOnClickListener(new View.OnClickListener() {


                                @Override
                                public void onClick(View v) {
                                    AppLog.logDebug(5,TAG,"call priority-onclick");
                                    // CompoundButton toggles itself before calling this listener,
                                    // so flipping it here restores the pre-click state and leaves
                                    // the change to the dialog.
                                    if (!(holder.callPriorityCheckBox.isChecked())) {
                                        holder.callPriorityCheckBox.setChecked(true);
                                    } else {
                                        holder.callPriorityCheckBox.setChecked(false);
                                    }
                                    showCallPriorityDialog();
                                }
                            });

                            // 27% of display height, e.g. 1920 px gives 518 px.
                            if(metrics!=null) {
                                itemHeight = (int) (0.27 * metrics.heightPixels);
                            }
                        } else {
                            // Without a traveling-country number the call receive layout is
                            // hidden, and the local SIM layout shows an enter-forward-number
                            // prompt only while forwarding is active.
                            holder.callReceiveLayout.setVisibility(View.GONE);
                            if (AppSharedPreferences.isTestCallForwardingStatus(context)) {
                                holder.localSimLayout.setVisibility(View.VISIBLE);
                                holder.localNumber.setText(context.getString(R.string.enter_forward_number));
                                if(metrics!=null) {
                                    itemHeight = (int) (0.2 * metrics.heightPixels);
                                }
                            } else {
                                holder.localSimLayout.setVisibility(View.GONE);
                                if(metrics!=null) {
                                    itemHeight = (int) (0.13 * metrics.heightPixels);
                                }
                            }
                        }

                    }
                }


                // Attached after the setChecked calls above, so building the row does not fire it.
                holder.roamSwitch.setOnCheckedChangeListener(new CompoundButton.
                        OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        MainActivity activity= (MainActivity)context;

                        // Switching off is not applied here. The listener is detached while the
                        // switch is forced back on, so that reset does not re-enter this method,
                        // and the unsubscribe dialog decides. Switching on hands position 11 to
                        // MainActivity.navigateDrawer.
                        if (!(holder.roamSwitch.isChecked())) {
                            buttonView.setOnCheckedChangeListener(null);
                            holder.roamSwitch.setChecked(true);
                            buttonView.setOnCheckedChangeListener(this);
                            new RoamingUnsubscriber(activity, fragment.roamingHelper, false).
                                    showUnsubscribeDialog();
                        } else {
                            activity.navigateDrawer(11);
                        }
                    }
                });

                holder.localSimLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the roaming status screen in update-traveling-number mode only
                        // when the switch is on and forwarding is active; the transaction goes on
                        // the back stack, so Back returns to the previous screen.
                        if (holder.roamSwitch.isChecked() && AppSharedPreferences.isTestCallForwardingStatus(context)) {
                            RoamingStatusFragment fragment = new RoamingStatusFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("update_travel_country_no",
                                    true);
                            fragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction =
                                    ((FragmentActivity) context).getSupportFragmentManager().
                                            beginTransaction();
                            fragmentTransaction.replace(R.id.container, fragment,
                                    "RoamingStatusFragment");
                            fragmentTransaction.addToBackStack("RoamingStatusFragment");
                            fragmentTransaction.commit();
                        }
                    }
                });
                // This row wraps its content, so the heights computed in the branches above only
                // update the shared itemHeight field and do not size this row.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;

            case 9:

                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_app_info, null);

                TextView appVersion = (TextView) view.findViewById(R.id.versionName);
                String version = AppUtils.getAppVersionName(context);

                // A null version name leaves the layout's default text.
                if (version != null) {
                    appVersion.setText(context.getString(R.string.title_section14) + " " + version);
                }

                itemHeight=(int)(50*density);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));

                TextView termsOfUse = (TextView) view.findViewById(R.id.termsOfUse);

                termsOfUse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks connectivity first; when offline, an OK dialog replaces opening
                        // the terms page in a browser.
                        if(AppUtils.isNetworkAvailable(context)) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://appsite.example/terms-conditions")));
                        } else {
                            AppUtils.showOkDialog(context,
                                    context.getString(R.string.title_connectivity_issue),
                                    context.getString(R.string.internet_not_available));
                        }
                    }
                });


                break;

            case 16: //support
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_support, null);
                //set message count
                TextView msgCount = (TextView) view.
                        findViewById(R.id.chatCount);
                // Number of unseen support messages, shown as a badge; a count of zero leaves the
                // badge at its layout visibility.
                int unseenMessageCount = SupportUtils.
                        countUnseenSupportMessages(context);
                if (unseenMessageCount != 0) {
                    msgCount.setVisibility(View.VISIBLE);
                    msgCount.setText(String.valueOf(unseenMessageCount));
                }


                itemHeight=(int)(50*density);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));
                break;

            case 14:
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list_voicemail, null);
                TextView voicemailCount = (TextView) view.findViewById(R.id.voicemailCount);

                // Counts voicemails whose status column equals 0 by stepping through the cursor;
                // the finally block closes the cursor whether or not the query succeeded.
                Cursor cursor1 = null;
                try {
                    String[] projection = {"status"};
                    String selection = "status=?";
                    String[] selectionArgs = {"0"};

                    cursor1 = context.getContentResolver().query(VoiceMailsTable.CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            null);
                    if (cursor1 != null) {
                        int count = 0;
                        while (cursor1.moveToNext()) {
                            count++;
                        }
                        if (count != 0) {
                            voicemailCount.setVisibility(View.VISIBLE);
                            voicemailCount.setText("" + count);
                        }
                    }
                } catch (Exception e) {
                    // A failed query is only logged, and the badge stays at its layout visibility.
                    AppLog.logWarning(5, TAG, e);
                } finally {
                    if (cursor1 != null && !cursor1.isClosed()) {
                        cursor1.close();
                    }
                }


                itemHeight=(int)(50*density);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));
                break;

            default:
                if (item.visible) {
                    view = LayoutInflater.from(context).inflate(R.layout.navigation_item_list, null);

                    itemHeight=(int)(50*density);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            itemHeight));

                } else {
                    // Hidden rows are still inflated but set GONE, so their positions keep
                    // matching the item list without showing anything.
                    view = LayoutInflater.from(context).inflate(R.layout.navigation_item_blank, null);
                    view.setVisibility(View.GONE);
                }
        }


        // Generic title and icon ids; layouts without them give null, and those fields are skipped
        // below. holder.icon is reassigned here even when the main number row stored its flag view
        // in it.
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.icon = (ImageView) view.findViewById(R.id.icon);

        view.setTag(holder);

        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.icon != null) {
            // An iconResId of 0 hides the icon; in the builder's icon table positions 0, 1, 3, 9,
            // 10 and 11 hold 0.
            if (item.iconResId != 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconResId);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked.
        return !getItemAt(position).header;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // Because getView re-reads preferences, the profile, the voicemail and support counts,
        // calling this refreshes every badge and the roaming status.
        super.notifyDataSetChanged();
    }

    /**
     * ViewHolder to hold reference to inflated views.
     */
    class ViewHolder {
        /**
         * Filled per getView call and stored as the row's tag; only the fields for the layout that
         * was built are set.
         */
        public TextView title;
        public ImageView icon;
        public TextView statusText;
        public ToggleButton roamSwitch;
        public TextView localNumber;
        public CheckBox callPriorityCheckBox;
        public TextView callText;

        public ImageView profileImage;
        public TextView subscriberName;
        public TextView subscriberNumber;
        public TextView subscriberEmail;

        /**
         * Roaming row sub-layouts, switched between VISIBLE and GONE by the roaming branches.
         */
        public RelativeLayout localSimLayout;
        public RelativeLayout callReceiveLayout;
    }

    //call priority
    public void showCallPriorityDialog() {

        // Full-width yes/no dialog anchored to the bottom of the screen that offers to switch the
        // call priority.
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.textTitleContent);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.textMessageContent);
        Button dialogYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button dialogNo = (Button) dialog.findViewById(R.id.buttonNo);
        dialogTitle.setText(context.getString(R.string.callPriority));

        // The message string is picked from the current priority: 0 chooses
        // priority_change_msg_on_sim and any other value chooses priority_change_msg_on_app.
        if (AppSharedPreferences.getCallPriority(context) == 0) {
            dialogMessage.setText(context.getString(R.string.priority_change_msg_on_sim));
        } else {
            dialogMessage.setText(context.getString(R.string.priority_change_msg_on_app));
        }


        dialog.setCancelable(true);
        dialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Yes sends the opposite priority: 0 sends 1, and any other value, e.g. 1 or 2,
                // sends 0. The adapter itself is passed to the task.
                if (AppSharedPreferences.getCallPriority(context) == 0) {
                    new RoamingPriorityTask(context, 1, NavigationDrawerAdapter.this).sendPriority();
                } else {
                    new RoamingPriorityTask(context, 0, NavigationDrawerAdapter.this).sendPriority();
                }
                dialog.dismiss();
            }
        });

        dialogNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();


    }
}

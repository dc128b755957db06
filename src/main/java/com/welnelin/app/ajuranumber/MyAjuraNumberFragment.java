/*
 * Shows one number's details, read from the content URI passed as "uri": the number with its
 * country and flag, the renewal date, and where calls are forwarded. The change button opens a
 * dialog that moves forwarding to the app or to the user's own number through AjuraPriorityUpdater
 * or UpdateForwardNumberRequest, or opens ChangeForwardNumberFragment with the shared numberModel.
 * Both request types get messageHandler, whose NumberRefreshHandler redraws the forwarding views
 * on any message it delivers. The other buttons start an unsubscribe, save the number as a contact
 * or share it as text.
 */
package com.welnelin.app.ajuranumber;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class MyAjuraNumberFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MyAjuraNumberFragment.class.getName();
    /**
     * Built by loadNumberDetails from the URI's row and null if no row was found; the dialog
     * listeners and button handlers all read and change this one instance.
     */
    public AjuraNumberModel numberModel;
    /**
     * Passed to UnsubscribeAjuraNumber; attached in onCreate, held in onPause, released in
     * onResume and detached in onDestroy.
     */
    private UnsubscribeAjuraNumber.ShowMainFragmentHandler lifecycleHelper = new UnsubscribeAjuraNumber.ShowMainFragmentHandler();
    Button changeLocalButton;
    Button unsubscribeButton;
    Button saveButton;
    Button shareButton;
    TextView myAjuraNumberView;
    TextView myLocalNumberView;
    TextView myAjuraCountryView;
    TextView myLocalCountryView;
    TextView renewalDateView;
    ImageView myAjuraFlagView;
    ImageView myLocalFlagView;
    /**
     * Row URI from the arguments, also handed to UnsubscribeAjuraNumber.
     */
    Uri numberUri;
    private String ajuraLocalIso = null;
    /**
     * Set in onCreateView; when null, save and share leave the country out.
     */
    private String countryDisplayName = null;
    /**
     * Given to the forwarding requests started from the dialog; attached in onCreate and detached
     * in onDestroy.
     */
    private MyAjuraNumberFragment.NumberRefreshHandler messageHandler = new MyAjuraNumberFragment.NumberRefreshHandler();

    public MyAjuraNumberFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the row at the "uri" argument into a new numberModel, then fills in the renewal date,
     * the number with its flag and country, and the forwarding views. If there is no row, the
     * model stays as it was, and if it is still null no view is filled.
     */
    private void loadNumberDetails() {
        this.numberUri = (Uri) getArguments().getParcelable("uri");
        String[] projection = new String[] { "_id", "ajura_number",
                "ajura_forward_nubmer", "ajura_country_iso",
                "ajura_renewal_date", "priority" };

        Cursor cursor = getActivity().getContentResolver().query(this.numberUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            String ajuraNumber = cursor.getString(cursor.getColumnIndexOrThrow("ajura_number"));
            String forwardNumber = cursor
                    .getString(cursor.getColumnIndexOrThrow("ajura_forward_nubmer"));
            String isoCode = cursor.getString(cursor.getColumnIndexOrThrow("ajura_country_iso"));
            String renewalDate = cursor.getString(cursor.getColumnIndexOrThrow("ajura_renewal_date"));
            int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
            this.numberModel = new AjuraNumberModel(ajuraNumber, forwardNumber, isoCode, renewalDate, priority);
            AppLog.logDebug(Log.INFO, TAG, "Forwarding Number:" + this.numberModel.getForwardNumber());
        }
        // Closed on both the found and the not-found paths.
        if (cursor != null) {
            cursor.close();
        }
        if (this.numberModel == null) {
            return;
        }

        if (this.numberModel.getRenewalDate() != null) {
            String message = this.getString(R.string.renewal_date) + " : " + AppUtils.formatDateDisplay(this.numberModel.getRenewalDate());
            this.renewalDateView.setText(message);
        }

        if (this.numberModel.getAjuraNumber() != null) {

            this.myAjuraNumberView.setText("+" + this.numberModel.getAjuraNumber());

            // A failure to derive the ISO code is logged and leaves the flag and country name
            // unset.
            String ajuraLocalIsoCode = null;
            try {
                ajuraLocalIsoCode = AppUtils.toIso3Country("+" + this.numberModel.getAjuraNumber());
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, TAG, e);
            }

            if (ajuraLocalIsoCode != null) {
                myAjuraFlagView.setVisibility(View.VISIBLE);
                // Drawables are named by the lowercased ISO code, and Locale.ENGLISH keeps that
                // lowercasing the same whatever the device locale. getIdentifier returns 0 when
                // nothing matches, and then noflag is shown.
                String url = "drawable/" + ajuraLocalIsoCode.toLowerCase(Locale.ENGLISH);
                int imageId = this.getResources().getIdentifier(url, null, AppUtils.getAppPackageName((Context) getActivity()));

                if (imageId != 0) {
                    this.myAjuraFlagView.setImageResource(imageId);
                }
                else {
                    this.myAjuraFlagView.setImageResource(R.drawable.noflag);
                }

                this.myAjuraCountryView.setText(AppUtils.getCountryName(getActivity(), ajuraLocalIsoCode));
            }
        }

        updateLocalNumberViews();
    }

    /**
     * With priority 0 it shows the forward number, with a flag and country derived from "+" plus
     * that number. Any other priority shows the R.string.app label, hides the flag while keeping
     * its space (INVISIBLE) and clears the country. NumberRefreshHandler also runs this, so it
     * always reads the model's current values.
     */
    private void updateLocalNumberViews() {
        if (this.numberModel.getPriority() == 0) {
            this.myLocalNumberView.setText(("+" + this.numberModel.getForwardNumber()));

            String localNumberISO = AppUtils.toIso3Country(("+" + this.numberModel.getForwardNumber()));

            AppLog.logDebug(5, TAG, "localNumberISO : " + localNumberISO);

            // An empty or null ISO leaves the flag and country views as they were.
            if (!TextUtils.isEmpty(localNumberISO)) {
                myLocalFlagView.setVisibility(View.VISIBLE);
                String localNumberurl = "drawable/" + localNumberISO.toLowerCase(Locale.ENGLISH);
                int localNumberRes = this.getResources()
                        .getIdentifier(localNumberurl, null, AppUtils.getAppPackageName((Context) getActivity()));
                AppLog.logDebug(5, TAG, "localNumberRes : " + localNumberRes);
                if (localNumberRes != 0) {
                    myLocalFlagView.setImageResource(localNumberRes);
                }
                else {
                    myLocalFlagView.setImageResource(R.drawable.noflag);
                }
                String countryName = AppUtils.getCountryName(getActivity(), localNumberISO);
                myLocalCountryView.setText(countryName);
            }
        }
        else {
            myLocalNumberView.setText(this.getString(R.string.app));
            myLocalFlagView.setVisibility(View.INVISIBLE);
            this.myLocalCountryView.setText("");
        }
    }

    /**
     * Builds a full-width dialog anchored to the bottom, with items that depend on the model's
     * priority. With priority 0 it offers forwarding to the app, forwarding to the user's own
     * number (only when the forward number differs from the stored user id) and a change option.
     * Otherwise it offers the user's own number and the change option.
     */
    public void showChangeNumberDialog() {
        final Dialog changeNumberDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        changeNumberDialog.setContentView(R.layout.dialog_updateglobalnumber);
        changeNumberDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changeNumberDialog.getWindow().setGravity(Gravity.BOTTOM);

        TextView listItem1 = (TextView) changeNumberDialog.findViewById(R.id.listItem1);
        TextView listItem2 = (TextView) changeNumberDialog.findViewById(R.id.listItem2);
        TextView listItem3 = (TextView) changeNumberDialog.findViewById(R.id.listItem3);
        View divider = changeNumberDialog.findViewById(R.id.divider);

        Button cancelButton = (Button) changeNumberDialog.findViewById(R.id.buttonNo);

        if (this.numberModel.getPriority() == 0) {
            listItem1.setText(this.getString(R.string.forward_to_app));
            listItem3.setText(this.getString(R.string.btnfowardto));

            if (!TextUtils.equals(this.numberModel.getForwardNumber(), AppSharedPreferences.getUserId(getActivity()))) {
                divider.setVisibility(View.VISIBLE);
                listItem2.setVisibility(View.VISIBLE);
                listItem2.setText(this.getString(R.string.forward_to_my_number));
            }

        }
        else {
            listItem1.setText(this.getString(R.string.forward_to_my_number));
            listItem3.setText(this.getString(R.string.btnfowardto));
        }

        // Back won't close it, so only an item or the cancel button dismisses it.
        changeNumberDialog.setCancelable(false);

        listItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The priority is read at click time. From 0 it asks for priority 1. Otherwise it
                // points the forward number and ISO at the user's stored id and country and sends
                // the update.
                if (numberModel.getPriority() == 0) {
                    AjuraPriorityUpdater priorityUpdater = new AjuraPriorityUpdater(getActivity(), 1, numberModel, messageHandler);
                    priorityUpdater.sendPriorityRequest();
                    // The analytics event is logged only for the switch to the app.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Action", "Forward to App");
                    AnalyticsTracker.logEvent("Ajura Global Number", map);
                }
                else {
                    numberModel.setForwardNumber(AppSharedPreferences.getUserId(getActivity()));
                    numberModel.setCountryIso(AppSharedPreferences.getCountryIso(getActivity()));
                    UpdateForwardNumberRequest numberUpdator = new UpdateForwardNumberRequest(getActivity(), numberModel, messageHandler);
                    numberUpdator.sendUpdateForwardNumber();
                }

                changeNumberDialog.dismiss();
            }
        });

        listItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Changes the shared model in place before the request is built from it.
                numberModel.setForwardNumber(AppSharedPreferences.getUserId(getActivity()));
                numberModel.setCountryIso(AppSharedPreferences.getCountryIso(getActivity()));

                UpdateForwardNumberRequest numberUpdator = new UpdateForwardNumberRequest(getActivity(),
                        numberModel, messageHandler);
                numberUpdator.sendUpdateForwardNumber();
                changeNumberDialog.dismiss();
            }
        });

        listItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ChangeForwardNumberFragment changeForwardNumberFragment = new ChangeForwardNumberFragment();
                Bundle args = new Bundle();

                // ChangeForwardNumberFragment reads this key in onCreate to get the model it will
                // update.
                args.putParcelable("ajura_number_model", numberModel);
                changeForwardNumberFragment.setArguments(args);

                // Tagged "ForwardAjuraNumber", the same caller tag ChangeForwardNumberFragment
                // gives CountryListFragment, and added to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, changeForwardNumberFragment, "ForwardAjuraNumber").addToBackStack(null).commit();
                changeNumberDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeNumberDialog.dismiss();
            }
        });

        changeNumberDialog.show();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.changeLocalNumber:
                this.showChangeNumberDialog();
                break;
            case R.id.unsubsAjuraNumber:
                // Given the row URI, the number and lifecycleHelper; the dialog it shows handles
                // the rest.
                UnsubscribeAjuraNumber unsubscribeNumber = new UnsubscribeAjuraNumber(getActivity(), this.lifecycleHelper,
                        this.numberUri, this.numberModel.getAjuraNumber());
                unsubscribeNumber.showUnsubscribeDialog();
                break;
            case R.id.saveAjuraNumber:
                // Opens the contacts app for a tel: URI with a '+' prefix, naming the contact with
                // R.string.my_ajura_number plus the country when it is known; EXTRA_FORCE_CREATE
                // asks for a new contact.
                Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:+" + this.numberModel.getAjuraNumber()));
                intent.putExtra(ContactsContract.Intents.Insert.NAME, this.getString(R.string.my_ajura_number)
                        + (countryDisplayName != null ? " - " + countryDisplayName : ""));
                intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                startActivity(intent);
                break;
            case R.id.shareAjuraNumber:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // With a known country the text runs hi, "+number", is_my, the country, number,
                // please_dial_it_to_reach_me. Without it, both the country and the '+' are left
                // out.
                if (countryDisplayName != null) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.hi) + ", " + "+" + this.numberModel.getAjuraNumber()
                            + " " + this.getString(R.string.is_my) + " " + this.countryDisplayName + " " + this.getString(R.string.number)
                            + ", " + this.getString(R.string.please_dial_it_to_reach_me));
                }
                else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.hi) + ", " + this.numberModel.getAjuraNumber()
                            + " " + this.getString(R.string.is_my) + " " + this.getString(R.string.number) + ", "
                            + this.getString(R.string.please_dial_it_to_reach_me));
                }
                startActivity(shareIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity, or the cast on the next line throws.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setCurrentFragment(this);
        // Both handlers get the activity here and let go of it in onDestroy.
        this.lifecycleHelper.attachActivity(this.getActivity());
        this.messageHandler.attachActivity(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myajuranumber, container, false);
        myAjuraNumberView = (TextView) view.findViewById(R.id.myAjuraNumber);
        myLocalNumberView = (TextView) view.findViewById(R.id.myLocalNumber);
        myAjuraCountryView = (TextView) view.findViewById(R.id.myAjuraCountryName);
        myLocalCountryView = (TextView) view.findViewById(R.id.myLocalCountryName);

        myAjuraFlagView = (ImageView) view.findViewById(R.id.myAjuraNumberCountryFlag);
        myLocalFlagView = (ImageView) view.findViewById(R.id.myLocalNumberCountryFlag);
        renewalDateView = (TextView) view.findViewById(R.id.ajuranumberRenewalDate);

        changeLocalButton = (Button) view.findViewById(R.id.changeLocalNumber);
        changeLocalButton.setOnClickListener(this);

        unsubscribeButton = (Button) view.findViewById(R.id.unsubsAjuraNumber);
        unsubscribeButton.setOnClickListener(this);

        saveButton = (Button) view.findViewById(R.id.saveAjuraNumber);
        saveButton.setOnClickListener(this);

        shareButton = (Button) view.findViewById(R.id.shareAjuraNumber);
        shareButton.setOnClickListener(this);

        // Runs after every view above is bound, since it writes into them.
        loadNumberDetails();

        // Works out the country again for save and share. If no model was loaded or the lookup
        // fails, the error is logged and countryDisplayName stays null.
        try {
            this.ajuraLocalIso = AppUtils.toIso3Country("+" + this.numberModel.getAjuraNumber());
            this.countryDisplayName = AppUtils.getCountryName(getActivity(),
                    this.ajuraLocalIso);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, TAG, e);
        }

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        this.lifecycleHelper.detachActivity();
        this.messageHandler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.lifecycleHelper.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lifecycleHelper.releaseQueue();
    }

    /**
     * An inner class so it can reach the fragment; every message it delivers, whatever it holds,
     * redraws the forwarding views from numberModel.
     */
    public class NumberRefreshHandler extends QueuedHandler {

        @Override
        protected final void deliverMessage(FragmentActivity targetContext, Message message) {
            MyAjuraNumberFragment.this.updateLocalNumberViews();
        }
    }
}

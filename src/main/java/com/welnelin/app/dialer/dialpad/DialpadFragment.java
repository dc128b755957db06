/*
 * Runs a phone dialpad screen. Its twelve keys each play a DTMF tone, unless the ringer is silent
 * or on vibrate, and feed a synthetic key event into the digits field. Every text change reaches
 * two watchers: the fragment itself, which toggles the delete button's enabled state and the
 * cursor, and inputWatcher, which updates the hint, the delete button's visibility, the per-minute
 * rate request (answered in onRateResult) and the country flag. The call button or Enter validates
 * the number and opens a CallingOptionsDialog, and an empty field is filled with the newest
 * call-history number instead. One ToneGenerator is shared under toneLock; it is created in
 * onCreateView and released in onDestroy, and every handler assumes onCreateView has already bound
 * the views.
 */
package com.welnelin.app.dialer.dialpad;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.checkrates.PrefixRatesTask;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.dialer.call.CallingOptionsDialog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class DialpadFragment extends Fragment implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        View.OnLongClickListener, PrefixRatesTask.PrefixRatesCallback {

    /**
     * Parallel to keyIds: entry i holds the label for the key whose view id is keyIds[i], so all
     * three arrays must keep the order zero to nine, then star, then pound.
     */
    final int[] keyNumberResIds = {R.string.dialpad_0_number, R.string.dialpad_1_number, R.string.dialpad_2_number, R.string.dialpad_3_number,
            R.string.dialpad_4_number, R.string.dialpad_5_number, R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
            R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_pound_number};
    /**
     * Letter labels in the same index order as keyIds; a key layout without a letters view simply
     * skips its entry.
     */
    final int[] keyLetterResIds = {R.string.dialpad_0_letters, R.string.dialpad_1_letters, R.string.dialpad_2_letters, R.string.dialpad_3_letters, R.string.dialpad_4_letters,
            R.string.dialpad_5_letters, R.string.dialpad_6_letters, R.string.dialpad_7_letters, R.string.dialpad_8_letters, R.string.dialpad_9_letters,
            R.string.dialpad_star_letters, R.string.dialpad_pound_letters};
    /**
     * Guards toneGenerator, which playTone reads, onCreateView creates and onDestroy releases, so
     * a tone is never started on a generator being released.
     */
    private final Object toneLock = new Object();
    private final int[] keyIds = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    private String initialNumber;
    private EditText digitsField;
    private ImageButton deleteButton;
    private FrameLayout keyLayout;
    private TextView keyNumberView;
    private TextView keyLettersView;
    private ToneGenerator toneGenerator;
    private String lastNumber = null;
    private TextView hintView;
    private ImageView countryFlagView;
    private TextView callRateView;
    // The options sheet last opened; it asks for permissions through this fragment.
    private CallingOptionsDialog callingOptionsDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DialpadFragment() {

    }

    /**
     * Plays the tone for the pressed key and forwards the key event to the digits field.
     *
     * @param key - keycode of pressed key
     */
    private void pressKey(int key) {

        // Taken before the key is forwarded so adjustSelection can see the state as it was before
        // the press.
        int currentStartIndex = digitsField.getSelectionStart();
        int lengthBeforeKeyPressed = digitsField.getText().length();

        // Only digits go through adjustSelection; pound and star just play their tone, and any
        // other code (such as delete) plays nothing and is only forwarded.
        switch (key) {
            case KeyEvent.KEYCODE_0:
                playTone(ToneGenerator.TONE_DTMF_0, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9, 100);
                adjustSelection(lengthBeforeKeyPressed, currentStartIndex);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P, 100);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S, 100);
                break;
            default:
                break;
        }

        // A synthetic down event; the EditText's own key handling then inserts the character or,
        // for KEYCODE_DEL, deletes.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, key);

        digitsField.onKeyDown(key, event);

        // If the cursor is at the end of the text we hide it.
        int length = digitsField.length();
        // Example: "123" with the cursor at 3 becomes "1234" with selection 4 == length 4, so the
        // cursor is hidden; with the cursor mid-text it stays visible.
        if (length == digitsField.getSelectionStart() && length == digitsField.getSelectionEnd()) {
            digitsField.setCursorVisible(false);
        }
    }

    /**
     * Setup the click and long click listeners for the dialpad keys.
     */
    private void setupKeyListeners(View fragmentView) {
        // Each key is a FrameLayout found by its id, and this fragment handles both its clicks and
        // its long clicks through the shared switch statements.
        for (int i = 0; i < keyIds.length; i++) {
            FrameLayout frameLayout1 = ((FrameLayout) fragmentView.findViewById(keyIds[i]));
            frameLayout1.setOnClickListener(this);
            frameLayout1.setOnLongClickListener(this);
        }
    }

    /**
     * Play the specified tone for the specified milliseconds,
     * unless the ringer is silent or set to vibrate.
     *
     * @param tone        a tone code from {@link ToneGenerator}
     * @param durationMs  tone length.
     */
    private void playTone(int tone, int durationMs) {

        // Checked on every press, so changing the ringer mode while the screen is open takes
        // effect on the next key.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (toneLock) {
            // Null when ToneGenerator creation failed in onCreateView or after onDestroy; the key
            // still works, just silently.
            if (toneGenerator == null) {
                return;
            }
            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, durationMs);
        }
    }

    private void updateDeleteEnabled() {
        // Skips the update while the fragment is detached from its activity.
        if (getActivity() != null) {
            deleteButton.setEnabled(digitsField.length() != 0);
        }
    }

    /**
     * Place the call, or load the last called number when the field is empty
     */
    private void placeCall() {
        // An empty field does not validate at all; it is filled from history so a second press can
        // place the call.
        if (digitsField.getText().toString().equalsIgnoreCase("") && digitsField.length() == 0) {
            loadLastNumber();

        } else {
            String inputNumber = digitsField.getText().toString();
            AppLog.logDebug(5, "Dialpad", "inputNumber" + inputNumber);
            String calleePhoneNumber = AppUtils.stripPlusAndSpaces(inputNumber);
            // After stripping, only the digits 0 to 9 are accepted; an empty result or any other
            // character left, such as '*' or '#', shows the validation dialog instead of opening
            // the sheet.
            if (calleePhoneNumber == null || calleePhoneNumber.equalsIgnoreCase("") || !calleePhoneNumber.matches("[0-9]+")) {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error), getString(R.string.invalid_number_call));
            } else {
                // The result is passed to the sheet as its isAppUser argument.
                boolean isAppUser = AppUtils.isAjuraContact(getActivity(), calleePhoneNumber);
                // Kept in a field because the sheet requests permissions through this fragment and
                // onRequestPermissionsResult forwards the answer to it.
                callingOptionsDialog = new CallingOptionsDialog(this, "Dialpad", calleePhoneNumber, null, isAppUser);
                callingOptionsDialog.show();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Keeps the system keyboard hidden for the window, since digits come from the on-screen
        // keypad.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // When the field holds only "+", move the cursor to the given end position
    public int adjustSelection(int posEnd, int posStart) {
        // Example: the field holds just "+", the cursor is at 0 and 5 is pressed; posEnd is 1, so
        // the selection moves after the plus and the forwarded key gives "+5", not "5+". Otherwise
        // the field is left alone and posStart is returned.
        if (digitsField.getText().length() == 1 && digitsField.getText().toString().equalsIgnoreCase("+"))
            digitsField.setSelection(posEnd);
        else
            posEnd = posStart;
        return posEnd;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.one: {
                pressKey(KeyEvent.KEYCODE_1);
                break;
            }
            case R.id.two: {
                pressKey(KeyEvent.KEYCODE_2);
                break;
            }
            case R.id.three: {
                pressKey(KeyEvent.KEYCODE_3);
                break;
            }
            case R.id.four: {
                pressKey(KeyEvent.KEYCODE_4);
                break;
            }
            case R.id.five: {
                pressKey(KeyEvent.KEYCODE_5);
                break;
            }
            case R.id.six: {
                pressKey(KeyEvent.KEYCODE_6);
                break;
            }
            case R.id.seven: {
                pressKey(KeyEvent.KEYCODE_7);
                break;
            }
            case R.id.eight: {
                pressKey(KeyEvent.KEYCODE_8);
                break;
            }
            case R.id.nine: {
                pressKey(KeyEvent.KEYCODE_9);
                break;
            }
            case R.id.zero: {
                pressKey(KeyEvent.KEYCODE_0);
                break;
            }
            case R.id.pound: {
                pressKey(KeyEvent.KEYCODE_POUND);
                break;
            }
            case R.id.star: {
                pressKey(KeyEvent.KEYCODE_STAR);
                break;
            }
            case R.id.deleteButton: {
                // Every path sends the same delete key press to the digits field.
                if (digitsField.getSelectionStart() == 1)
                    if (digitsField.getText().length() == 1) {
                        pressKey(KeyEvent.KEYCODE_DEL);
                    }
                    else
                        pressKey(KeyEvent.KEYCODE_DEL);
                else
                    pressKey(KeyEvent.KEYCODE_DEL);
                break;
            }
            case R.id.digits: {
                // Tapping a non-empty field shows the cursor; a cursor at position 0 is first
                // moved to 1, e.g. tapping "+44" at its start puts it after the "+".
                if (digitsField.length() != 0) {
                    if (digitsField.getSelectionStart() == 0)
                        digitsField.setSelection(1);
                    digitsField.setCursorVisible(true);
                }
                break;
            }

            // Reached by the call button; Enter in the digits field takes the same path through
            // onKey.
            case R.id.dialpad_call_button: {
                placeCall();
                break;
            }


        }
    }

    /**
     * Called from placeCall when the field is empty; it reads the newest history row and shows its
     * contact_number.
     */
    public void loadLastNumber() {
        try {
            Uri calllogUri = HistoryTable.CONTENT_URI;
            String where = null;
            String[] selectionArgs = null;
            // The sort clause also carries "limit 1", so the query returns only the row with the
            // highest _id.
            String order = "_id desc limit 1";
            String[] columns = new String[]{"_id", "contact_number"};
            // No selection, so every history row is a candidate before the sort and limit.
            Cursor cursorCallLog = getActivity().getContentResolver().query(calllogUri, columns, where, selectionArgs, order);
            if (cursorCallLog != null) {
                try {
                    // With an empty table, reading the column throws; the outer catch logs it and
                    // the field stays as it was.
                    cursorCallLog.moveToFirst();
                    setNumber(cursorCallLog.getString(cursorCallLog.getColumnIndexOrThrow("contact_number")));
                } finally {
                    cursorCallLog.close();
                }
            }
        } catch (Exception e) {
            // Any failure, from the query or the column lookup, is logged instead of reaching the
            // click handler.
            AppLog.logWarning(5, "Dialpad", e);
        }
    }

    public void setNumber(String number) {

        // Ignored before onCreateView has bound the field, or for a null or empty number, so an
        // existing entry is never wiped by empty input.
        if (digitsField != null && number != null && number.length() != 0) {

            digitsField.setText(number);

            // move the cursor to the end
            digitsField.setSelection(digitsField.getText().length());

        }

    }

    /**
     * Builds "drawable/" plus a key from AppUtils.normalizeKey and looks it up as a resource in
     * the app's package.
     */
    public void showCountryFlag(String iso3Country, String countryName) {
        countryFlagView.setVisibility(View.VISIBLE);
        String flagImageIdName = "drawable/"
                + AppUtils.normalizeKey(iso3Country, countryName);
        int flagImageId = this.getResources().getIdentifier(flagImageIdName, null,
                AppUtils.getAppPackageName(getActivity()));
        // getIdentifier returns 0 when no such drawable exists; the flag is then hidden instead of
        // showing a stale image.
        if (flagImageId != 0) {
            countryFlagView.setImageResource(flagImageId);
        } else {
            countryFlagView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // Hides the cursor once the last character is removed.
        if (digitsField.length() == 0) {

            digitsField.setCursorVisible(false);
        }
        // Enabled state is kept here, while visibility is kept by inputWatcher; both run on each
        // change.
        updateDeleteEnabled();

    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view field below is bound from this layout, and all later handlers rely on them
        // being set.
        View fragmentView = inflater.inflate(R.layout.fragment_dialpad_new, container, false);

        //Init ui elements
        countryFlagView = (ImageView) fragmentView.findViewById(R.id.dialpad_country_flag);
        deleteButton = (ImageButton) fragmentView.findViewById(R.id.deleteButton);
        callRateView = (TextView) fragmentView.findViewById(R.id.callRateTextView);
        hintView = (TextView) fragmentView.findViewById(R.id.dialpad_hint);


        Resources r = getActivity().getResources();
        // Sets each key's big label and uses it as the accessibility description; after the loop
        // keyLayout, keyNumberView and keyLettersView still point at the last key (pound).
        for (int i = 0; i < keyIds.length; i++) {

            keyLayout = (FrameLayout) fragmentView.findViewById(keyIds[i]);
            keyNumberView = (TextView) keyLayout.findViewById(R.id.dialpad_key_number);
            keyLettersView = (TextView) keyLayout.findViewById(R.id.dialpad_key_letters);

            final String numberString = r.getString(keyNumberResIds[i]);
            keyNumberView.setText(numberString);
            keyLayout.setContentDescription(numberString);

            // Some key layouts have no letters view.
            if (keyLettersView != null) {
                keyLettersView.setText(r.getString(keyLetterResIds[i]));
            }
        }

        // Creates the ToneGenerator to play DTMF tones locally on the DTMF stream
        synchronized (toneLock) {
            // Only created when absent, so a view recreated while the fragment lives reuses the
            // existing generator.
            if (toneGenerator == null) {
                try {
                    // Plays on the DTMF stream at volume 80 on ToneGenerator's 0 to 100 scale.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    // Creation can fail with a RuntimeException; null makes playTone skip tones
                    // instead of crashing.
                    toneGenerator = null;
                }
            }
        }


        // Setup the digits and its text change listener
        digitsField = (EditText) fragmentView.findViewById(R.id.digits);
        digitsField.setClickable(true);
        digitsField.setLongClickable(true);
        // Registered before the fragment's own watcher below, so on each edit inputWatcher is
        // called first.
        digitsField.addTextChangedListener(inputWatcher);
        digitsField.setCursorVisible(false);

        // Stops the soft keyboard from appearing when the field gains focus, leaving input to the
        // keypad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitsField.setShowSoftInputOnFocus(false);
        } else {
            // On lower versions, setShowSoftInputOnFocus is not available and we have to use this workaround
            try {
                // Before API 21 the method is not public API, so it is looked up and invoked by
                // reflection; if it is missing, the warning is logged and the keyboard may appear.
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
                method.setAccessible(true);
                method.invoke(digitsField, false);
            } catch (Exception e) {
                AppLog.logWarning(5, "Dialpad", e);
            }

        }

        // A preset number is shown with the cursor at its end; otherwise the cursor starts at 0.
        if (initialNumber != null && initialNumber.length() != 0) {
            setNumber(initialNumber);
        } else {
            digitsField.setSelection(0);
        }




        // Clicks, Enter and long presses on the field all go through this fragment's onClick,
        // onKey and onLongClick.
        digitsField.setOnClickListener(this);
        digitsField.setOnKeyListener(this);
        digitsField.setOnLongClickListener(this);
        digitsField.addTextChangedListener(this);


        // Set up the key listeners only when the keys exist in the layout
        if (fragmentView.findViewById(R.id.one) != null) {
            // The key listeners are skipped when the layout holds no keys; the call button below
            // is still required.
            setupKeyListeners(fragmentView);
        }

        // Long press on delete clears the whole field in onLongClick.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
            deleteButton.setOnLongClickListener(this);
        }

        // Set up the call button
        fragmentView.findViewById(R.id.dialpad_floating_action_button_container);
        // The call button is looked up without a null check, so the layout must contain it.
        ImageButton placeCallButton = (ImageButton) fragmentView.findViewById(R.id.dialpad_call_button);
        placeCallButton.setOnClickListener(this);


        // Brings the delete button and hint in line with the initial text, since the watchers only
        // fire on later changes.
        updateDeleteEnabled();
        updateHintVisibility();
        return fragmentView;
    }


    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (view.getId()) {
            case R.id.digits: {
                // Enter places the call and is consumed; every other key returns false so the
                // EditText handles it as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    placeCall();
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {

        switch (view.getId()) {
            case R.id.deleteButton: {
                // Clearing the Editable triggers both watchers, so the hint, delete button, rate
                // and flag all reset.
                digitsField.getText().clear();
                return true;
            }

            case R.id.digits: {

                // Shows the cursor but returns false, so the field's own long-press handling still
                // runs.
                digitsField.setCursorVisible(true);

                break;
            }

        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is bound to the main looper, so the keyboard is hidden on the UI thread 50
        // ms after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                AppUtils.hideKeyboard(getActivity());
            }
        }, 50);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The calling options sheet asked through this fragment, so the answer goes on to it.
        if (callingOptionsDialog != null) {
            callingOptionsDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (toneLock) {
            // Releases native audio resources under the lock and nulls the field so a late
            // playTone returns early.
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRateResult(boolean isFailed, String response) {
        // A failed request or a null response leaves the rate view unchanged.
        if (!isFailed && response != null) {
            try {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws JSONException when errorCode is missing or not numeric; it is
                    // logged and the view keeps its state.
                    int errorCode = jsonObject.getInt("errorCode");
                    AppLog.logDebug(5, "Dialpad", "errorCode:" + errorCode);
                    if (errorCode == 0) {
                        double rate = jsonObject.getDouble("rate");
                        AppLog.logDebug(5, "Dialpad", "rate:" + rate);
                        // A zero rate is treated like an error and hides the view.
                        if (rate != 0) {
                            callRateView.setVisibility(View.VISIBLE);
                            // Example: rate 0.02 shows "Call Cost : US$0.02" followed by the
                            // per-minute string.
                            callRateView.setText("Call Cost : US$" + rate + getString(R.string.txt_per_min));
                        } else {
                            callRateView.setText("");
                            callRateView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        callRateView.setText("");
                        callRateView.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    AppLog.logWarning(5, "Dialpad", e);
                }


            } catch (Exception e) {
                AppLog.logWarning(5, "Dialpad", e);
            }
        }
    }

    /**
     * Drives the live lookups: each edit updates hint and delete visibility, asks PrefixRatesTask
     * for the rate of the current number and picks a country flag.
     */
    TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // String.valueOf turns the CharSequence into text for the length check.
            updateDeleteVisibility(String.valueOf(s));
            updateHintVisibility();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            updateHintVisibility();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateHintVisibility();
            updateDeleteVisibility(String.valueOf(editable));

            // Whitespace-only input counts as empty: the rate is cleared and no request is sent.
            if (editable.toString().trim().length() < 1) {

                callRateView.setText("");
                callRateView.setVisibility(View.INVISIBLE);
            } else {

                // With no network, no request is made and the previous rate text stays visible.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // The rate arrives later through onRateResult, since this fragment is passed
                    // as the callback.
                    PrefixRatesTask.requestPrefixRates(getActivity(), DialpadFragment.this, AppUtils.stripPlusAndSpaces(editable.toString()));
                }
            }
            String iso3Country = null;
            try {

                // A "+" is prepended to the normalized number before mapping it to a country;
                // lookup failures are printed and leave iso3Country null.
                iso3Country = AppUtils.toIso3Country("+" + AppUtils.normalizePhoneNumber(editable.toString()));
                AppLog.logDebug(5, "Dialpad", "flagNumber : " + AppUtils.normalizePhoneNumber(editable.toString()));
                AppLog.logDebug(5, "Dialpad", "flagISO : " + iso3Country);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String countryName = null;

            // The country name is only looked up once a code was found.
            if (iso3Country != null) {
                countryName = AppUtils.getCountryName(getActivity(), iso3Country);
            }
            // Both the code and the name are needed to build the flag resource key; otherwise the
            // flag is hidden.
            if (iso3Country != null && countryName != null) {
                showCountryFlag(iso3Country, countryName);
            } else {
                countryFlagView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Called from onCreateView and from all three inputWatcher callbacks.
     */
    public void updateHintVisibility() {

        // GONE for non-empty text, so the hint gives up its layout space.
        if (digitsField.getText().toString().length() == 0) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);

        }

    }

    public void updateDeleteVisibility(String currentInputNumber) {
        if (currentInputNumber.length() == 0) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when the first digit is typed or the last one is deleted.
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

}

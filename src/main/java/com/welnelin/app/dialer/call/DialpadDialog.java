/*
 * An in-call keypad dialog with twelve keys labelled from string resources. Each press sends its
 * digit as DTMF on CallActivity.currentCall and appends it to a visible digits field. The
 * constructor anchors the dialog full-width at the bottom, sets its height, labels every key and
 * routes its clicks to onClick.
 */
package com.welnelin.app.dialer.call;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

public class DialpadDialog extends Dialog implements View.OnClickListener{
    private static String tag = "DialpadDialog";

    Activity activity;
    EditText digitsField;
    ImageView closeButton;

    /**
     * This array and the two label arrays below are parallel. Index i here takes numberLabelIds[i]
     * and letterLabelIds[i], so all three must keep the order 0 to 9, star, pound; for example,
     * index 10 is star.
     */
    private final int[] buttonIds = new int[] {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
            R.id.star, R.id.pound};

    final int[] numberLabelIds = new int[] {
            R.string.dialpad_0_number, R.string.dialpad_1_number, R.string.dialpad_2_number,
            R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
            R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_pound_number};

    final int[] letterLabelIds = new int[] {
            R.string.dialpad_0_letters, R.string.dialpad_1_letters, R.string.dialpad_2_letters,
            R.string.dialpad_3_letters, R.string.dialpad_4_letters, R.string.dialpad_5_letters,
            R.string.dialpad_6_letters, R.string.dialpad_7_letters, R.string.dialpad_8_letters,
            R.string.dialpad_9_letters, R.string.dialpad_star_letters, R.string.dialpad_pound_letters};

    public DialpadDialog(Activity activity) {
        super(activity, R.style.DialogSlideAnim);

        setContentView(R.layout.dialog_in_call_key_pad_new);
        // The height is 400 times the value of getScreenDensity, for example 1200 px when it
        // returns 3.0.
        int height = (int)(AppUtils.getScreenDensity(activity)*400);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        getWindow().setGravity(Gravity.BOTTOM);

        this.activity = activity;

        digitsField = (EditText) findViewById(R.id.dtmfDigits);

        closeButton = (ImageView) findViewById(R.id.closeDialpad);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        for (int i = 0; i < buttonIds.length; i++) {
            // Each key is a FrameLayout holding a number view and an optional letters view.
            FrameLayout view = (FrameLayout) findViewById(buttonIds[i]);
            TextView numberView = (TextView) view.findViewById(R.id.dialpad_key_number);
            TextView lettersView = (TextView) view.findViewById(R.id.dialpad_key_letters);
            final String numberString = activity.getString(numberLabelIds[i]);

            view.setOnClickListener(this);
            numberView.setText(numberString);
            view.setContentDescription(numberString);
            // Keys without a letters view in the layout are skipped, so they keep only the number
            // label.
            if (lettersView != null) {
                lettersView.setText(activity.getString(letterLabelIds[i]));
            }
        }
    }

    @Override
    public void onClick(View view) {
        AppLog.logDebug(4, tag, "onClick");

        // Only the twelve keys are wired to this listener, since the close button has its own, so
        // one case always sets dtmf. The tone is the same string resource shown on the key.
        String dtmf = null;
        int id = view.getId();
        switch (id) {
            case R.id.one:
                dtmf = activity.getString(R.string.dialpad_1_number);
                break;
            case R.id.two:
                dtmf = activity.getString(R.string.dialpad_2_number);
                break;
            case R.id.three:
                dtmf = activity.getString(R.string.dialpad_3_number);
                break;
            case R.id.four:
                dtmf = activity.getString(R.string.dialpad_4_number);
                break;
            case R.id.five:
                dtmf = activity.getString(R.string.dialpad_5_number);
                break;
            case R.id.six:
                dtmf = activity.getString(R.string.dialpad_6_number);
                break;
            case R.id.seven:
                dtmf = activity.getString(R.string.dialpad_7_number);
                break;
            case R.id.eight:
                dtmf = activity.getString(R.string.dialpad_8_number);
                break;
            case R.id.nine:
                dtmf = activity.getString(R.string.dialpad_9_number);
                break;
            case R.id.zero:
                dtmf = activity.getString(R.string.dialpad_0_number);
                break;
            case R.id.pound:
                dtmf = activity.getString(R.string.dialpad_pound_number);
                break;
            case R.id.star:
                dtmf = activity.getString(R.string.dialpad_star_number);
                break;
        }

        // With no active call, currentCall is null; the exception is caught and logged, and the
        // digit is still appended below.
        try {
            CallActivity.currentCall.dialDtmf(dtmf);
        } catch (Exception ex){
            AppLog.logWarning(5, tag, ex);
        }
        // Concatenating the Editable with a String yields its text followed by the new digit.
        String value = digitsField.getText() + dtmf;
        digitsField.setText(value);
    }
}

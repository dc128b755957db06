/*
 * Builds a non-cancelable two-button dialog from the dialog_yes_no layout, full width and anchored
 * to the bottom of the window, with the title, message and both button labels passed in.
 */
package com.welnelin.app.Utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.R;

public class YesNoDialog extends Dialog {

    private Context context;
    Button yesButton;
    Button noButton;

    public YesNoDialog(Context context, String messageTitle, String message, String yesButtonText , String noButtonText) {
        super(context,R.style.DialogSlideAnim);
        this.context = context;

        setContentView(R.layout.dialog_yes_no);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the layout's own background visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getWindow().setGravity(Gravity.BOTTOM);

        TextView title = (TextView)findViewById(R.id.textTitleContent);
        TextView messageContainer = (TextView)findViewById(R.id.textMessageContent);

        yesButton = (Button)findViewById(R.id.buttonYes);
        noButton = (Button)findViewById(R.id.buttonNo);

        title.setText(messageTitle);
        messageContainer.setText(message);

        yesButton.setText(yesButtonText);
        noButton.setText(noButtonText);

        // The back key does not dismiss it, so each listener must call dismiss itself; a button
        // with no listener set does nothing.
        setCancelable(false);

    }

    /**
     * Each setter replaces that button's previous listener and may be called at any time after
     * construction.
     */
    public void setYesListener(View.OnClickListener buttonListener) {
        yesButton.setOnClickListener(buttonListener);
    }
    public void setNoListener(View.OnClickListener buttonListener) {
        noButton.setOnClickListener(buttonListener);
    }
}

/*
 * Non-cancelable two-button dialog built from a fixed layout. The constructor fills in the title,
 * the message and the button labels, and callers attach click handlers afterwards through the two
 * setters.
 */
package com.elvalio.revechatsdk.Utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.revechatsdk.AppResources;

public class ConfirmationDialog extends Dialog {
    private Context context;
    Button yesButton;
    Button noButton;

    public ConfirmationDialog(Context context, String title, String message, String yesText, String noText, boolean showYesButton) {
        super(context);
        this.context = context;

        setContentView(AppResources.LayoutRes.revechatsdk_dialog_confirmation);
        // The transparent window background means only what the inflated layout draws is visible,
        // not the default dialog background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvTitle = (TextView) findViewById(AppResources.IdRes.textTitleContent);
        TextView tvMessage = (TextView) findViewById(AppResources.IdRes.textMessageContent);
        yesButton = (Button) findViewById(AppResources.IdRes.buttonYes);
        noButton = (Button) findViewById(AppResources.IdRes.buttonNo);

        tvTitle.setText(title);
        tvMessage.setText(message);
        yesButton.setText(yesText);
        noButton.setText(noText);

        // When showYesButton is false, the yes button is removed from the layout with GONE and
        // only the no button remains. A listener set on the yes button later can then never be
        // clicked.
        if(!showYesButton){
            yesButton.setVisibility(View.GONE);
        }

        // The Back key and taps outside do not dismiss the dialog. It closes only if a button
        // listener dismisses it.
        setCancelable(false);
    }

    public void setYesClickListener(View.OnClickListener listener) {
        yesButton.setOnClickListener(listener);
    }

    public void setNoClickListener(View.OnClickListener listener) {
        noButton.setOnClickListener(listener);
    }
}

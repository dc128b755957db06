/*
 * Builds a non-cancelable dialog from the dialog_ok layout, stretched to full width and anchored
 * to the bottom of the window, showing a title, a message and one button with text supplied by the
 * caller.
 */
package com.welnelin.app.Utility;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.R;

public class OkDialog extends Dialog {

    private Context context;
    Button okButton;
    public OkDialog(Context context, String messageTitle, String message , String buttonText) {
        super(context,R.style.DialogSlideAnim);
        this.context = context;

        setContentView(R.layout.dialog_ok);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        TextView title = (TextView)findViewById(R.id.textTitleContent);
        TextView messageContainer = (TextView)findViewById(R.id.textMessageContent);

        okButton = (Button)findViewById(R.id.buttonOk);
        okButton.setText(buttonText);
        title.setText(messageTitle);
        messageContainer.setText(message);

        // The back key does not dismiss it, so the listener given to setOkListener must call
        // dismiss itself; until a listener is set, the button does nothing.
        setCancelable(false);

    }

    public void setOkListener(View.OnClickListener buttonListener) {
        okButton.setOnClickListener(buttonListener);
    }
}

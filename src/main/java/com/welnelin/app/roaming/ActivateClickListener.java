/*
 * Runs the fragment's permission check and roaming activation on click, then dismisses the dialog;
 * both fields must be set beforehand.
 */
package com.welnelin.app.roaming;

import android.app.Dialog;
import android.view.View;

class ActivateClickListener implements View.OnClickListener {
    Dialog dialog;
    RoamingFragment fragment;

    @Override
    public void onClick(View v) {
        fragment.checkPermissionAndActivate();
        dialog.dismiss();
    }
}

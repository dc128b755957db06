package com.elvalio.revechatsdk.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Moves a chat image between its row and the image viewer: bounds, transform and image matrix
 * change together.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SharedImageTransition extends TransitionSet {

    public SharedImageTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .addTransition(new ChangeImageTransform());
    }
}

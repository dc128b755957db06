package com.welnelin.app.myprofile;

import android.annotation.TargetApi;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Shared-element transition of the profile picture between ProfileFragment and
 * ProfilePicFragment: the image moves, resizes and rescales together. API 21 and later.
 */
@TargetApi(21)
public class ImageTransition extends TransitionSet {
    public ImageTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .addTransition(new ChangeImageTransform());
    }
}

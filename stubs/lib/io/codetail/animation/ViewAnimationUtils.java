// Stand-in for CircularReveal's ViewAnimationUtils (the library is not served). Hands on to the
// platform's android.view.ViewAnimationUtils; the reveal is wrapped in a SupportAnimator.
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius),
                view, centerX, centerY, startRadius, endRadius);
    }
}

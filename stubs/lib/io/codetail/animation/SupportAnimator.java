// Stand-in for CircularReveal's SupportAnimator (the library is not served). Hands on to the
// platform's android.animation.Animator of a circular reveal; reverse() is the reveal from the end
// radius back to the start radius, with the same duration and interpolator.
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;

/**
 * Wraps one platform circular-reveal Animator and passes duration, interpolator, start, running
 * state and listener calls through to it. reverse() builds a new reveal with the radii swapped and
 * copies the duration and any interpolator set here.
 */
public class SupportAnimator {

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private final Animator animator;
    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private Interpolator interpolator;

    SupportAnimator(Animator animator, View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.animator = animator;
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        animator.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public SupportAnimator reverse() {
        SupportAnimator reverse = new SupportAnimator(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, endRadius, startRadius),
                view, centerX, centerY, endRadius, startRadius);
        reverse.animator.setDuration(animator.getDuration());
        if (interpolator != null) {
            reverse.setInterpolator(interpolator);
        }
        return reverse;
    }

    public void addListener(final AnimatorListener listener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }
}

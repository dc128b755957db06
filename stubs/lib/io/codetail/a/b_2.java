// Stand-in for CircularReveal's SupportAnimator under its shrunk name io.codetail.a.b_2 (the shrunk
// library is not served). Hands on to the platform's android.animation.Animator of a circular
// reveal:
//   a(Interpolator) = setInterpolator, a(int) = setDuration, a() = start, b() = isRunning,
//   c() = the reverse reveal (end radius back to start radius, same duration and interpolator),
//   a(b_2.a_2) = addListener; a_2.a/b/c/d = onAnimationStart/End/Cancel/Repeat
package io.codetail.a;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;

public class b_2 {

    public interface a_2 {
        void a();

        void b();

        void c();

        void d();
    }

    private final Animator animator;
    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private Interpolator interpolator;

    b_2(Animator animator, View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.animator = animator;
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void a(Interpolator interpolator) {
        this.interpolator = interpolator;
        animator.setInterpolator(interpolator);
    }

    public void a(int duration) {
        animator.setDuration(duration);
    }

    public void a() {
        animator.start();
    }

    public boolean b() {
        return animator.isRunning();
    }

    public b_2 c() {
        b_2 reverse = new b_2(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, endRadius, startRadius),
                view, centerX, centerY, endRadius, startRadius);
        reverse.animator.setDuration(animator.getDuration());
        if (interpolator != null) {
            reverse.a(interpolator);
        }
        return reverse;
    }

    public void a(final a_2 listener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.a();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.b();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.c();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.d();
            }
        });
    }
}

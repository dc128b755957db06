// Stand-in for CircularReveal's ViewAnimationUtils under its shrunk name io.codetail.a.e (the shrunk
// library is not served). Hands on to the platform's android.view.ViewAnimationUtils:
//   a(view, cx, cy, startRadius, endRadius) = createCircularReveal(...), wrapped in b_2
package io.codetail.a;

import android.view.View;
import android.view.ViewAnimationUtils;

public final class e {

    private e() {
    }

    public static b_2 a(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new b_2(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius),
                view, centerX, centerY, startRadius, endRadius);
    }
}

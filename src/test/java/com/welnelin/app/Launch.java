package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.stubs.Backend;
import com.welnelin.stubs.ChatServer;
import com.welnelin.stubs.DeviceContacts;
import com.welnelin.stubs.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part and no more. Starts the server stand-ins (and the phone's contacts provider), creates the Application and
 * MainActivity as Android would, prints the texts on the screen and saves a screenshot to target/.
 * Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Backend.start();
        ChatServer.start();
        WeatherServer.start();
        DeviceContacts.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of idle plus a 50 ms sleep give the real background threads about one
        // second, and each round runs what they have posted to the main looper so far.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        show(activity);
        // MainActivity hands an unregistered user to the registration screen and finishes
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && activity.isFinishing()) {
            // The next activity is built from the class name in the intent's component and
            // receives that same intent, as the system would launch it.
            Activity started = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(getMainLooper()).idle();
            show(started);
        }
    }

    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // The decor view has not been laid out at this point, so it is measured and laid out at
        // exactly 1080 by 1920, the bitmap's size, before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name comes from the activity's simple name; opening the stream fails if target/ does
        // not exist.
        File file = new File("target/screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so the walk stops there; views with empty
        // text print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

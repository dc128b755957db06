/*
 * Tests work driven by system events and side entry points while a registered user exists. This
 * covers re-arming alarms at boot, connectivity changes leading to SIP registration, the rate
 * reminder broadcast, the crash handlers of the app and of the chat SDK, deep links, and the
 * drawer's share, app info and terms items. setUp starts a fresh stub backend, resets the
 * simulated SIP peer and registers the user, so each test begins registered with no earlier SIP
 * registrations. Most checks read, through Robolectric shadows, what the app asked Android to do:
 * which alarms it scheduled, which broadcasts it sent and which activities it started.
 */
package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.reportcrash.ReveChatCrashActivity;
import com.elvalio.revechatsdk.ui.ReveChatActivity;
import com.welnelin.app.Utility.AppRateReminder;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.SchedulingListTable;
import com.welnelin.app.navigationdrawer.NavigationDrawerFragment;
import com.welnelin.app.reportcrash.ReportCrashActivity;
import com.welnelin.app.roaming.FreeingDIDBroadcastReceiver;
import com.welnelin.app.roamingscheduling.RoamingSchedulingAlarmReceiver;
import com.welnelin.app.service.RegisterService;
import com.welnelin.stubs.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SimulatedPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Boot and network events, the rate reminder, crash reports, deep link, share, app info. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend backend = Backend.start();
        SimulatedPeer.reset();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.registeredUser(app, backend, 5f);
    }

    @Test
    public void bootCompletedRearmsTheSchedulesAndTheNumberRelease() {
        // A schedule three hours ahead: 3 * 3600_000L is 10,800,000 ms.
        long roamingStarts = System.currentTimeMillis() + 3 * 3600_000L;
        ContentValues schedule = new ContentValues();
        schedule.put(SchedulingListTable.TIME_IN_MILLISECOND, roamingStarts);
        app.getContentResolver().insert(SchedulingListTable.CONTENT_URI, schedule);
        // With a number saved, boot handling is expected to arm the release alarm as well.
        AppSharedPreferences.saveDidNumber(app, "33100000009");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        boolean scheduleArmed = false, releaseArmed = false;
        // Each scheduled alarm's PendingIntent names its receiver. The schedule counts only if it
        // fires 90 minutes before the start (the start minus 5,400,000 ms), and the release only
        // if it is an RTC_WAKEUP alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            scheduleArmed |= receiver.equals(RoamingSchedulingAlarmReceiver.class.getName())
                    && alarm.getTriggerAtMs() == roamingStarts - 90 * 60_000L;
            releaseArmed |= receiver.equals(FreeingDIDBroadcastReceiver.class.getName())
                    && alarm.getType() == AlarmManager.RTC_WAKEUP;
        }
        assertTrue("the roaming schedule is armed again", scheduleArmed);
        assertTrue("the number release is armed again", releaseArmed);
    }

    @Test
    public void aNetworkChangeRegistersOverSipOnceTheNetworkIsUp() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the connectivity broadcast must not start RegisterService.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertNull("offline: nothing to register with", AppTestSupport.startedService(app, RegisterService.class));

        // Restoring the saved network info and broadcasting again lets registration go ahead.
        // registerSip then drives it to the simulated peer, whose first registered URI must
        // contain the number.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        AppTestSupport.registerSip(app);
        assertTrue(SimulatedPeer.registeredUris().get(0).contains(AppTestSupport.NUMBER));
    }

    @Test
    public void theRateReminderReachesMainActivitysReceiver() {
        // MainActivity is set up first so that its rate receiver is registered before the reminder
        // is sent.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRateReminder.onCallEvent(app, 121);
        Intent reminder = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // If several ACTION_RATE_APP broadcasts were sent, the last one is kept.
            if ("com.welnelin.app.ACTION_RATE_APP".equals(i.getAction())) reminder = i;
        }
        assertEquals(2, reminder.getIntExtra(MainActivity.RATE_TYPE_KEY, 0));
        boolean reached = false;
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(reminder)) {
            // The receiver is matched by its nested class's binary name,
            // MainActivity$RateTypeReceiver.
            reached |= r.getClass().getName().equals(MainActivity.class.getName() + "$RateTypeReceiver");
        }
        assertTrue(reached);
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashReportOfTheAppOrOfTheOpenChatWhichMailTheStackTrace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The default handler at this point is the app's own. Calling it directly kills the
        // process in the shadow and starts the crash report screen, without the test thread
        // throwing.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        appHandler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent crashed = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportCrashActivity.class.getName(), crashed.getComponent().getClassName());
        ActivityController<ReportCrashActivity> report = Robolectric.buildActivity(ReportCrashActivity.class, crashed).setup();
        // The send button is found by its label through a view-tree search. The mail chooser is
        // started for a result, and an OK result sends the user back to MainActivity and finishes
        // the report.
        button(report.get().getWindow().getDecorView(), app.getString(R.string.core_send_report)).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(report.get()).getNextStartedActivityForResult();
        assertMailed(chooser.intent, "crash-reports@mailbox.example", "boom");
        shadowOf(report.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(report.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(report.get().isFinishing());

        // while the chat SDK's screen is open its own report comes instead; closing the chat gives the app's back
        ChatNotifier.setChatInstance(null);
        // While ReveChatActivity is open, the SDK's own handler takes the crash and starts
        // ReveChatCrashActivity, which mails its own address. Destroying the chat puts the app's
        // handler back, which is checked by identity.
        ActivityController<ReveChatActivity> chat = Robolectric.buildActivity(ReveChatActivity.class).setup();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("chat boom"));
        crashed = shadowOf(app).getNextStartedActivity();
        assertEquals(ReveChatCrashActivity.class.getName(), crashed.getComponent().getClassName());
        ActivityController<ReveChatCrashActivity> sdkReport = Robolectric.buildActivity(ReveChatCrashActivity.class, crashed).setup();
        // sendMail is called directly, with a null view, instead of through a button.
        sdkReport.get().sendMail(null);
        assertMailed(shadowOf(sdkReport.get()).getNextStartedActivityForResult().intent, "crash-report@mail.example", "chat boom");
        chat.pause().stop().destroy();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == appHandler);
    }

    @Test
    public void theDeepLinkOpensTheDrawer() {
        // A link outside the app path leaves the drawer closed. The two seconds of idling give any
        // delayed opening time to run before the check.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example/help/faq"))).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(drawer(other.get()).isDrawerOpen());

        // A link under the app path must open the drawer once the same delay has passed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example/app/offers"))).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer(main.get()).isDrawerOpen());
    }

    @Test
    public void shareSendsTheShareTextAppInfoShowsTheVersionAndTermsOpenInTheBrowser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView items = (ListView) drawer(main).getView();
        // Item 7 of the drawer list starts a chooser wrapping an ACTION_SEND. Its text is the
        // share message, a space and the web link.
        shadowOf(items).performItemClick(7);
        Intent chooser = started(main, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_msg) + " " + app.getString(R.string.web_link),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Item 9's view is built straight from the adapter. Its version line is the section title,
        // a space and the versionName 1.0.
        View info = items.getAdapter().getView(9, null, items);
        assertEquals(app.getString(R.string.title_section14) + " 1.0",
                ((TextView) info.findViewById(R.id.versionName)).getText().toString());
        info.findViewById(R.id.termsOfUse).performClick();
        assertEquals(Uri.parse("https://appsite.example/terms-conditions"), started(main, Intent.ACTION_VIEW).getData());

        // offline the terms can't be fetched: the user is told so
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        info.findViewById(R.id.termsOfUse).performClick();
        assertNull(started(main, Intent.ACTION_VIEW));
        assertEquals(app.getString(R.string.internet_not_available), AppTestSupport.dialogMessage());
    }

    // ---- helpers

    private static NavigationDrawerFragment drawer(MainActivity main) {
        return (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    /** The next activity started with this action, or null. */
    private static Intent started(Activity activity, String action) {
        // Drains the started-activity queue up to the first match. Intents with other actions
        // before it are consumed, and null comes back once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) return next;
        }
        return null;
    }

    private static Button button(View view, String text) {
        // Depth-first search of the view tree for a Button whose text equals the label. The first
        // match in child order wins; null means none matched.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The mail chooser offers a mail to this address with the stack trace attached. */
    private static void assertMailed(Intent chooser, String address, String message) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attached stream's path is read as UTF-8 text. It must contain the exception's
        // toString: the class name, a colon, a space and the message.
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String trace = new String(Files.readAllBytes(attached.toPath()), "UTF-8");
        assertTrue(trace, trace.contains("java.lang.IllegalStateException: " + message));
    }
}

package com.welnelin.app.roamingscheduling;

import android.app.IntentService;
import android.content.Intent;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.SchedulingListTable;

/**
 * Started by RoamingSchedulingAlarmReceiver when a schedule alarm (90 minutes before a stored
 * schedule) or a snooze alarm fires. It reminds the user with a notification that opens
 * MainActivity with fragment type 3, and removes the schedules whose alarm is due, so that
 * setAllSchedules does not arm them again.
 */
public class SchedulingAlarmService extends IntentService {

    private static final String logTag = "SchedulingAlarmService";

    public SchedulingAlarmService() {
        super(SchedulingAlarmService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.logDebug(5, logTag, "onHandleIntent");

        // A schedule's alarm is due once the time is within the 90-minute offset.
        long dueBefore = System.currentTimeMillis() + 90L * 60 * 1000;
        int deleted = getContentResolver().delete(SchedulingListTable.CONTENT_URI,
                SchedulingListTable.TIME_IN_MILLISECOND + " <= ?",
                new String[]{String.valueOf(dueBefore)});
        AppLog.logDebug(5, logTag, "due schedules removed: " + deleted);

        SchedulingUtils.showNotification(getString(R.string.roaming_schedule_reminder), this, 3);
    }
}

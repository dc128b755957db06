/*
 * Manages roaming schedule reminders. bulkInsertSchedules stores times in SchedulingListTable, and
 * setAllSchedules reads every stored row back and calls setRoamingAlarm, which sets an RTC alarm
 * some minutes before each time, aimed at RoamingSchedulingAlarmReceiver. showSchedulingAlert
 * keeps at most one static dialog showing. Its snooze area posts a time a few minutes ahead
 * through ScheduleSnoozeCallback, which sets an alarm for that time once the server answers
 * success. showNotification posts a high-priority notification that reopens MainActivity on a
 * chosen fragment type.
 */
package com.welnelin.app.roamingscheduling;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.calllog.SchedulingListTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingUtils {

    private static String logTag = "SchedulingUtils";

    /**
     * 90 minutes, which setRoamingAlarm turns into 90 * 60 * 1000 = 5,400,000 ms subtracted from
     * each stored time.
     */
    private static int alarmOffsetMinutes=90;
    /**
     * 20 minutes, that is 1,200,000 ms added to the current time when snoozing.
     */
    private static int snoozeMinutes=20;

    /**
     * Shared across calls so that a second alert is not stacked over one already showing. It also
     * holds a reference to a dialog built on the activity.
     */
    private static Dialog scheduleDialog=null;

    /**
     * Sets one alarm per row of the schedule table, all rows in no set order. A null cursor sets
     * nothing.
     */
    public static void setAllSchedules(Context context) {

        AppLog.logDebug(Log.WARN, logTag, "setAllSchedule" );

        Uri schedulingUri = SchedulingListTable.CONTENT_URI;
        String sortOrder=null;
        String[] projection={"_id", "time_millisecond"};
        Cursor cursor = context.getContentResolver().query(schedulingUri,projection,null,null,sortOrder);

        long time;
        int id;

        if(cursor!=null){
            while(cursor.moveToNext()){
                // The row id becomes the PendingIntent request code, so each row gets its own
                // alarm. Calling again for the same row replaces that row's alarm instead of
                // adding one.
                id = (int)cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                time=cursor.getLong(cursor.getColumnIndexOrThrow("time_millisecond"));
                setRoamingAlarm(context,time,id);
            }
            cursor.close();
        }
    }

    public static void setRoamingAlarm(Context context,long millisecond,int id) {

        AppLog.logDebug(Log.WARN, logTag, "setRoamingSchedulingAlarm");

        AppLog.logDebug(Log.WARN, logTag, "millisecond:"+ millisecond);
        AppLog.logDebug(Log.WARN, logTag, "id: "+id);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent( context, RoamingSchedulingAlarmReceiver.class );
        // The intent is the same for every alarm, so only the request code tells the
        // PendingIntents apart. Equal codes share one PendingIntent and the later set replaces the
        // earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast( context, id, i , 0 );

        // fire the alarm alarmOffsetMinutes before the scheduled time
        long scheduleTime=millisecond-(alarmOffsetMinutes*60*1000);

        // RTC uses wall-clock time and does not wake a sleeping device. A trigger time already in
        // the past fires right away, for example a schedule 60 minutes ahead.
        am.set(AlarmManager.RTC, scheduleTime, pi );

    }


    /**
     * Stores each time as a time_millisecond row in one bulk insert. A null list does nothing, an
     * empty list inserts an empty array, and no alarms are set here.
     */
    public static void bulkInsertSchedules(Context context, ArrayList<Long> timeList ){

        AppLog.logDebug(Log.WARN, logTag, "bulkInsert" );

        long time;
        if(timeList!=null){
            int count=0;
            ContentValues[] contentValuesArray=new ContentValues[timeList.size()];
            for(int i=0;i<timeList.size();i++){

                time=timeList.get(i);
                AppLog.logDebug(Log.WARN, logTag, "time: "+time );

                ContentValues contentValues=new ContentValues();
                contentValues.put("time_millisecond",time);
                contentValuesArray[i]=contentValues;
            }

            // The count returned by the provider is only logged, so a partial insert is not
            // reported to the caller.
            count=context.getContentResolver().bulkInsert(SchedulingListTable.CONTENT_URI,contentValuesArray);

            AppLog.logDebug(Log.WARN, logTag, "count:"+count );
        }
    }
    //Bulk insert:ends



    // shows the roaming scheduling dialog on top of MainActivity
    public static void showSchedulingAlert(final MainActivity activity){

        AppLog.logDebug(Log.WARN, logTag, "showSchedulingAlert" );

        // A dialog closed through its dismiss button stays in the field but is no longer showing,
        // so this guard lets a new one open.
        if( scheduleDialog != null && scheduleDialog.isShowing() )
        {
            AppLog.logDebug(Log.WARN, logTag , "dialog already shown" );
            return;
        }

        scheduleDialog = new Dialog( activity );
        scheduleDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        scheduleDialog.setContentView( R.layout.dialog_schedule_roaming );
        // Back and outside taps cannot close the dialog, so one of its three controls must be
        // used.
        scheduleDialog.setCancelable( false );
        Button scheduleNow = (Button) scheduleDialog.findViewById( R.id.scheduleNow );
        RelativeLayout scheduleSnooze = (RelativeLayout) scheduleDialog.findViewById( R.id.scheduleSnooze );
        Button scheduleDismiss = (Button) scheduleDialog.findViewById( R.id.scheduleDismiss );

        scheduleNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Schedule now only closes the dialog and clears the field, so the next call
                // builds a fresh dialog.
                scheduleDialog.dismiss();
                scheduleDialog = null;
            }
        });


        scheduleSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A new callback per tap, bound to the activity, which its reply handler later
                // uses for dialogs and the alarm.
                ScheduleSnoozeCallback snoozeCallback=
                        new ScheduleSnoozeCallback(activity);
                snoozeCallback.snooze();

                scheduleDialog.dismiss();
                scheduleDialog = null;
            }
        });


        scheduleDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two controls, this one leaves the field set; the isShowing
                // check above still allows a new dialog.
                scheduleDialog.dismiss();
            }
        });

        scheduleDialog.show();
    }


    public static void showNotification(String text,Context context,int fragment_type) {

        NotificationManager notificationManager=
                (NotificationManager)context. getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class );
        // MainActivity reads this extra to pick the fragment to display.
        intent.putExtra( "main_activity_fragment_to_display", fragment_type );
        // With both flags, an existing MainActivity on top of the task receives the intent instead
        // of a new copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // The fragment_type is the request code, so notifications that open other fragments of
        // MainActivity keep their own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity( context, fragment_type, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle(context.getString(R.string.ajura) );
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
        // The large icon is set only before Lollipop.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large) );
        }
        notificationBuilder.setAutoCancel(true);
        // An ARGB colour with full alpha.
        notificationBuilder.setColor( 0xff2e3191 );
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(pendingIntent);

        // A random id per call means each notification gets its own slot rather than replacing an
        // earlier one, barring an id collision.
        Random random=new Random();
        int notification_id=random.nextInt();

        notificationManager.notify(notification_id, notificationBuilder.build());
        Log.d("notificationId",""+notification_id);
    }

    private static class ScheduleSnoozeCallback implements HttpPostTask.PostResultListener {

        /**
         * Computed once in snooze and reused in the reply, so the alarm time matches the time sent
         * to the server.
         */
        private long snoozeUntil;
        private final Context context;

        public ScheduleSnoozeCallback(Context context){
            this.context = context ;
        }

        public void snooze() {
            // For example, a tap at time T gives T + 1,200,000 ms.
            snoozeUntil = System.currentTimeMillis() + (snoozeMinutes * 60 * 1000);

            try {
                JSONObject object=new JSONObject();
                object.put("tnumber", AppSharedPreferences.getUserId( context ));
                object.put("deleteSchedule", "0");
                object.put("scheduleTime", snoozeUntil);

                final ProgressDialog progressDialog=HttpPostTask.createProgressDialog(context);
                HttpPostTask.startPost( context, this , progressDialog , object , ApiEndpoints.scheduleRoamingUrl );
            } catch ( JSONException exception ) {
                AppLog.logWarning( Log.WARN , logTag , exception );
            }

        }

        @Override
        public void onRequestComplete(boolean connectionError, String result) {

            AppLog.logDebug( Log.WARN , logTag , "result:" + result );

            // Unlike the package screen, a connection error here is shown to the user, and no
            // alarm is set.
            if(connectionError){
                AppUtils.showOkDialog(context,
                        context.getString(R.string.title_connectivity_issue),
                        context.getString(R.string.connection_error_message));
            }
            else{
                if ( result != null && result.equalsIgnoreCase("success") )
                {
                    //set up a scheduler for next snooze
                    AlarmManager alarmManager =
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent2 =
                            new Intent(context, RoamingSchedulingAlarmReceiver.class);

                    // Request code 0 with the same receiver intent means a later successful snooze
                    // replaces the earlier snooze alarm. A schedule row whose id is 0 would share
                    // this alarm too.
                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0);

                    // Fires exactly at snoozeUntil, without the offset that setRoamingAlarm
                    // subtracts.
                    alarmManager.set(AlarmManager.RTC, snoozeUntil, pendingIntent2);
                }
                else
                {
                    AppUtils.showOkDialog(
                            context,
                            context.getString(R.string.title_server_error),
                            context.getString(R.string.server_error));
                }
            }
        }
    }

}

/*
 * Turns GCM push messages into app actions. onHandleIntent first lets handleChatSdkMessage claim
 * chat-SDK messages. For regular messages received while a user id is stored, it reads the numeric
 * "type" extra and dispatches to contact sync, server data refreshes, roaming test results, caller
 * id state, support chat and user notifications. showNotification builds most of these
 * notifications and opens MainActivity on a fragment chosen by its type argument; the zero-balance
 * case builds its own notification that opens BuyCreditsActivity instead. Handling ends by
 * releasing the wake lock that GcmBroadcastReceiver took for the intent.
 */
package com.welnelin.app.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welnelin.app.AppConfig;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.checkrates.OutgoingRatesTask;
import com.welnelin.app.checkrates.RoamingRatesTask;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.settings.FeatureFlags;
import com.welnelin.app.model.GetAppVersionRequest;
import com.welnelin.app.myprofile.UserProfile;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.roaming.RoamingUtils;
import com.welnelin.app.roamingdevice.RoamingDeviceUtils;
import com.welnelin.app.service.RegisterService;
import com.welnelin.app.subscription.CountryListUpdater;
import com.welnelin.app.subscription.SwitchInfoHttpRequest;
import com.welnelin.app.subscription.UserDetailHttpRequest;
import com.welnelin.app.support.SupportActivity;
import com.welnelin.app.support.SupportUtils;
import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.i.ChatSession;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * One shared generator supplies a random notification id for each post, so a new notification
	 * appears alongside earlier ones instead of replacing them.
	 */
	private static java.util.Random random = new java.util.Random();
	/**
	 * These codes are compared, ignoring case, with the "update" extra of type-2 messages, and
	 * each one selects a single refresh request below.
	 */
	private static String CODE_CHECK_RATES = "AJ016";
	private static String CODE_CHECK_RATES_FEES = "AJ026";
	private static String CODE_SUBSCRIPTION = "AJ027";

	private static String CODE_SUBSCRIPTION_STATUS = "AJ005";
	private static String CODE_CREDITS = "AJ030";

	private static String CODE_CREDIT_TRANSFER = "AJ009";

	/**
	 * Re-syncs one contact by number and broadcasts the "com.welnelin.app.dialer.contacts" action
	 * so contact screens can reload. If either argument is null it only logs. contactId only gates
	 * the work; its value is used for nothing but logging.
	 */
	public static void updateContactList(final Context context, Long contactId,
										 String joineeNumber) {
		AppLog.logInfo(5, "GCM to UTILS",
				"Contact ContactUtils class method called");

		AppLog.logInfo(5, "GCM to UTILS", "" + contactId);

		if (contactId != null && joineeNumber != null) {
			com.welnelin.app.sync.syncadapter.SyncUtils.syncContact(context,
					joineeNumber);
			Intent refreshContactIntent = new Intent("com.welnelin.app.dialer.contacts");
			context.sendBroadcast(refreshContactIntent);
		} else {
			AppLog.logInfo(5, "GCM to UTILS",
					"contactId or contactNumber is null");
		}

	}

	/**
	 * IntentService runs onHandleIntent on one worker thread named by this string, handling queued
	 * intents one at a time.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Written only by type-2 messages, it holds the last update code this instance received.
	 */
	private String serviceRequest = null;

	/**
	 * Posts a notification with the app name as title and msg as body. A tap brings MainActivity
	 * forward, reusing a running instance through CLEAR_TOP and SINGLE_TOP, with
	 * "main_activity_fragment_to_display" set to notificationType. Callers here pass 0 for general
	 * messages, 2 for voicemail and 5 for credit transfers.
	 */
	public static void showNotification(String msg, Context context,
										int notificationType) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("main_activity_fragment_to_display",
				notificationType);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Extras are ignored when intents are matched, so the notification type is the request code:
		// notifications of one type share a PendingIntent, and each opens the fragment it names.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationType,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setContentTitle(context.getString(R.string.ajura));
		mBuilder.setContentText(msg);
		mBuilder.setSmallIcon(R.drawable.ic_notification_small);
		// The large icon is only added below Lollipop.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_notification_large));
		}
		mBuilder.setAutoCancel(true);
		// This opaque ARGB accent colour only shows on Lollipop and later.
		mBuilder.setColor(0xFF2E3191);
		// BigTextStyle lets long messages expand past one line.
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		mBuilder.setSound(soundUri);
		mBuilder.setContentIntent(contentIntent);
		int notificationId = random.nextInt();
		mNotificationManager.notify(notificationId, mBuilder.build());
		Log.d("notificationId", "" + notificationId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		AppLog.logInfo(5, "GcmIntentService", "onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.


		String messageType = gcm.getMessageType(intent);
		// Any message the chat handler claims skips all type dispatch. Null or empty extras also
		// skip everything except releasing the wake lock.
		if (extras != null && !extras.isEmpty() && !handleChatSdkMessage(extras)) {  // has effect of unparcelling Bundle

			// Filter messages based on message type.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Send-error and deleted-message events are reported with the raw bundle text, and
				// their notifications open MainActivity with type 0.
				showNotification("Send error: " + extras.toString(), this, 0);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				showNotification("Deleted messages on server: "
						+ extras.toString(), this, 0);
				// If it's a regular GCM message, do some work.
			} else if (AppSharedPreferences.getUserId(this) != null
					&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				for (int i = 0; i < 5; i++) {
					Log.i("GcmIntentService", "Working... "
							+ (i + 1) + "/5 @ "
							+ SystemClock.elapsedRealtime());
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
				Log.i("GcmIntentService", "Completed work @ "
						+ SystemClock.elapsedRealtime());
				// The value stays -1 when "type" is missing or not an integer (parseInt throws
				// NumberFormatException on null too), so such messages reach the default branch
				// and log "invalid type".
				int notificationType =-1;
				try{
					notificationType = Integer.parseInt(extras.getString("type"));
				}catch(Exception e){
					AppLog.logWarning(5, "GcmIntentService", e);
					AppLog.logError(5, "GcmIntentService", "Exception msg:"+e.getMessage());
				}
				AppLog.logDebug(5, "GcmIntentService",
						"type : " + notificationType);

				// Every check below tests this for null first, so a null settings object acts like
				// all notifications being disabled.
				FeatureFlags prefSettings = AppSharedPreferences.getNotificationSettings(this);
				switch (notificationType) {

					case 1: // a contact joined
					{

						String joineeNumber = extras.getString("contacts");

						String userId = AppSharedPreferences.getUserId(this);

						// Skips messages that name the user's own number; the stored user id is
						// compared as a phone number.
						if(joineeNumber != null && userId != null && !userId.equals(joineeNumber)){
							AppLog.logInfo(5, "GcmIntentService", "joineeNumber:" + joineeNumber);

							String displayName = ContactUtils.lookupDisplayName(this, joineeNumber);
							AppLog.logInfo(5, "GcmIntentService", "displayName:" + displayName);
							// Only numbers found in the local address book lead to a notification
							// and a contact sync.
							String contactId = ContactUtils.lookupContactId(this, joineeNumber);
							if (contactId != null) {
								AppLog.logInfo(5,
										"GcmIntentService",
										"Calling updateAjuraContactList() from service");
								if(prefSettings != null && prefSettings.isGeneralNotificationEnabled()) {
									showNotification(displayName + " "
											+ getString(R.string.gcm_user_added_msg), this, 0);
								}
								updateContactList(this,
										Long.parseLong(contactId),
										joineeNumber);
								AppLog.logInfo(5, "GcmIntentService",
										"updateAjuraContactList() called from service");
							}

							Log.i("GcmIntentService", "GCM Received: "
									+ extras.toString());
							Log.i("GcmIntentService", "GCM Received: "
									+ extras.getString("contacts"));

						}
						break;
					}

					case 2: // server asks for a data update

						serviceRequest = extras.getString("update");
						AppLog.logDebug(5, "GcmIntentService",
								"serviceRequest : " + serviceRequest);

						if (serviceRequest != null) {

							// Matching ignores case, so an "update" of "aj016" selects
							// CODE_CHECK_RATES. Each branch saves its flag before starting its
							// request, and an unknown code does nothing.
							if (serviceRequest.equalsIgnoreCase(CODE_CHECK_RATES)) {
								AppSharedPreferences.saveOutgoingRatesSynced(this,
										true);
								new OutgoingRatesTask(this, false, null)
										.execute();

							} else if (serviceRequest
									.equalsIgnoreCase(CODE_CHECK_RATES_FEES)) {
								AppSharedPreferences.saveRoamingRatesSynced(this,
										true);
								new RoamingRatesTask(this, null).requestRates();

							} else if (serviceRequest
									.equalsIgnoreCase(CODE_SUBSCRIPTION)) {
								AppSharedPreferences.saveCurrencyListSynced(this,
										true);
								new CountryListUpdater(this, null).fetchCountries();

							} else if (serviceRequest
									.equalsIgnoreCase(CODE_SUBSCRIPTION_STATUS)) {
								AppSharedPreferences.saveSwitchInfoFlag(this, true);
								new SwitchInfoHttpRequest(this).requestSwitchInfo();

							} else if (serviceRequest
									.equalsIgnoreCase(CODE_CREDITS)) {
								AppSharedPreferences.saveAppUpdate(this, true);
								new GetAppVersionRequest(this).requestLatestVersion();

							} else if (serviceRequest
									.equalsIgnoreCase(CODE_CREDIT_TRANSFER)) {
								// This code only refreshes the balance; no flag is saved.
								new BalanceFetcher(this).fetchBalance();
							}
						}
						break;

					case 3: // result of the call forwarding test call

						String testCall = extras.getString("FRDCHK");
						AppLog.logInfo(5, "GcmIntentService",
								"Test Call:" + testCall);

						if (testCall != null) {
							// Only "200OK", ignoring case, counts as success; any other non-null
							// value is a failure, and null is ignored. Roaming-available takes
							// precedence over roaming-device, and if neither holds, nothing is
							// notified.
							if (testCall.equalsIgnoreCase("200OK")) {
								AppLog.logInfo(5, "GcmIntentService",
										"Test Call forwarding success");
								if (AppSharedPreferences.isRoamingAvailable(this)) {
									RoamingUtils.notifyVerificationStatus(this, true);
								} else if (AppSharedPreferences
										.isRoamingDevice(this)) {
									RoamingDeviceUtils
											.notifyCallForwardingStatus(this, true);
								}
							} else {
								AppLog.logInfo(5, "GcmIntentService",
										"Test Call forwarding failed");
								if (AppSharedPreferences.isRoamingAvailable(this)) {
									RoamingUtils.notifyVerificationStatus(this, false);
								} else if (AppSharedPreferences
										.isRoamingDevice(this)) {
									RoamingDeviceUtils
											.notifyCallForwardingStatus(this, false);
								}
							}
						}

						break;

					case 4: // information message

						String informationMsg = extras.getString("info");
						AppLog.logDebug(5, "GcmIntentService",
								"info:" + informationMsg);

						// The text of an information message is shown only when general
						// notifications are enabled.
						if(prefSettings != null && prefSettings.isGeneralNotificationEnabled()) {
							showNotification(informationMsg, this, 0);
						}
						break;

					case 5: // renewal message

						String renewMsg = extras.getString("renew");
						// The flag and the message, which may be null, are saved before user
						// details are fetched from registerUrl.
						AppSharedPreferences.saveRenewalInfoFlag(this, true);
						AppSharedPreferences.saveRenewalMessage(this, renewMsg);

						new UserDetailHttpRequest(this)
								.execute(ApiEndpoints.registerUrl);
						break;

					case 6: // zero balance

						String notificationMsg = null;
						// Removes letters, commas, apostrophes, spaces and periods and keeps
						// digits and symbols such as '+', so "Tel. +880 1711" becomes "+8801711".
						String callerNum = extras.getString("zeroBal").replaceAll(
								"[A-Z,a-z,' ',.]", "");
						AppLog.logInfo(5, "GcmIntentService",
								"callerNumber:" + callerNum);

						String callerDisplayName = ContactUtils.lookupDisplayName(this,
								callerNum);
						AppLog.logInfo(5, "GcmIntentService",
								"displayName:" + callerDisplayName);
						String callerContactId = ContactUtils.lookupContactId(this,
								callerNum);
						AppLog.logInfo(5, "GcmIntentService",
								"contactId:" + callerContactId);
						// A number found in contacts (other than "0") gets a message naming the
						// caller. A number not found gets the generic low-balance text.
						if (callerContactId != null) {
							if (!callerNum.equalsIgnoreCase("0")) {
								notificationMsg = getString(R.string.gcm_low_bal_msg_1)
										+ " "
										+ callerDisplayName
										+ " "
										+ getString(R.string.gcm_low_bal_msg_2);
							}
						} else {
							notificationMsg = getString(R.string.gcm_low_bal_msg);
						}

						// Unlike the other notifications, this one ignores the notification
						// settings and opens BuyCreditsActivity.
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

						Intent buyCreditIntent = new Intent(this,
								BuyCreditsActivity.class);
						buyCreditIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Request code 0 is also used for MainActivity notifications, but the
						// intents target different components, so their PendingIntents stay
						// separate.
						PendingIntent contentIntent = PendingIntent.getActivity(
								this, 0, buyCreditIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						final Uri soundUri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this);
						mBuilder.setContentTitle(getString(R.string.ajura));
						mBuilder.setContentText(notificationMsg);
						mBuilder.setSmallIcon(R.drawable.ic_notification_small);
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
							mBuilder.setLargeIcon(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.ic_notification_large));
						}
						mBuilder.setAutoCancel(true);
						mBuilder.setColor(0xFF2E3191);
						mBuilder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(notificationMsg));
						mBuilder.setSound(soundUri);
						mBuilder.setContentIntent(contentIntent);
						mNotificationManager.notify(random.nextInt(),
								mBuilder.build());
						break;

					case 7: // voicemail

						String voiceMailMsg = extras.getString("voicemail");
						if(prefSettings != null && prefSettings.isGeneralNotificationEnabled()) {
							showNotification(voiceMailMsg, this, 2);
						}
						break;

					case 10: // register again
						// Starts RegisterService again.
						startService(new Intent(this, RegisterService.class));
						break;
					case 11: // device verification status
						AppLog.logDebug(5,
								"GcmIntentService",
								"GCM MESSAGE_TYPE_DEVICE_VERIFICATION_STATUS");
						Intent i = new Intent("com.welnelin.app.ACTION_DEVICE_VERIFICATION");
						// The "routerRegister" extra must be integer text; it is forwarded as
						// "device_status" in the broadcast.
						int verified = Integer.parseInt(extras.getString("routerRegister"));
						i.putExtra("device_status", verified);
						sendBroadcast(i);
						break;
					case 12: // caller id status
						Map<String, String> data = new HashMap<String, String>();
						data.put("Action", "Status Response");
						String callerIdStatus = extras.getString("callIdStatus");
						AppLog.logDebug(5, "GcmIntentService",
								"callerIdStatus : " + callerIdStatus);
						// Status "0" clears the saved caller id and adds no Status key, "1" adds
						// PENDING, and "2" adds ACTIVATED. Any other value changes nothing, but
						// the analytics event is still logged.
						if (callerIdStatus != null
								&& callerIdStatus.equals("0")) {
							AppSharedPreferences.saveCallerIdStatus(this, 0);
							AppSharedPreferences.saveCallerId(this, null);
						}
						if (callerIdStatus != null
								&& callerIdStatus.equals("1")) {
							AppSharedPreferences.saveCallerIdStatus(this, 1);
							data.put("Status", "PENDING");
						}
						if (callerIdStatus != null
								&& callerIdStatus.equals("2")) {
							AppSharedPreferences.saveCallerIdStatus(this, 2);
							data.put("Status", "ACTIVATED");
						}
						AnalyticsTracker.logEvent("Caller Id", data);
						break;
					case 13: { // credit transfer
						String creditTranferInfo = extras.getString("creditTransfer");
						AppLog.logDebug(5,"GcmIntentService","creditTranferInfo : " + creditTranferInfo);
						// Credit transfers need their own notification setting enabled and a
						// non-null payload; otherwise even the balance refresh is skipped.
						if((prefSettings != null)&&(prefSettings.isCreditTransferNotificationEnabled())) {
							if (creditTranferInfo != null) {
								BalanceFetcher creditFetcher = new BalanceFetcher(
										this);
								creditFetcher.fetchBalance();

								// format: number|units
								String[] msg = creditTranferInfo.split(Pattern
										.quote("|"));
								// Pattern.quote is needed because a bare "|" is regex alternation
								// and would split between every character. For example,
								// "8801711000000|25" gives the number "8801711000000" and the
								// units "25".
								String transferedNumber = msg[0];
								String units = msg[1];
								//getting display name
								String displayName = ContactUtils.lookupDisplayName(
										this, transferedNumber);
								// Shows the contact's name when one is found, otherwise the number
								// with a leading "+". Type 5 tells MainActivity which fragment to
								// open.
								if (displayName != null) {
									showNotification(
											String.format(
													getString(R.string.gcm_msg_transfer_credit),
													displayName, units), this, 5);
								} else {
									showNotification(String.format(
											getString(R.string.gcm_msg_transfer_credit),
											"+" + transferedNumber, units), this, 5);
								}
							}
						}
						break;
					}
					case 9: // support chat message
					{
						String message = extras.getString("support");
						String timeStamp = extras.getString("timestamp");
						AppLog.logDebug(5,"GcmIntentService","Timestamp : " + timeStamp + " Message : " + message);
						// The message is stored first; the "timestamp" extra must parse as a long.
						SupportUtils.handleGcmMessage(this, message, Long.parseLong(timeStamp));

						// While the support screen is visible, nothing is shown.
						if(!SupportActivity.isVisible) {
							// The old notification is cancelled and one summary is posted. With 1
							// unseen message the text uses txt_new and txt_message; with 3 it uses
							// "3" and txt_messages.
							int totalUnseenMsgCount = SupportUtils.countUnseenSupportMessages(this);
							SupportUtils.cancelNotification(this);

							if(prefSettings != null && prefSettings.isSupportChatNotificationEnabled()) {
								SupportUtils.showNotification(
										String.format(getString(R.string.support_chat_notification),
												totalUnseenMsgCount == 1 ? getString(R.string.txt_new) : String.valueOf(totalUnseenMsgCount),
												totalUnseenMsgCount == 1 ? getString(R.string.txt_message) : getString(R.string.txt_messages))
										, this, 4);
							}
						}
						break;
					}
					case 14: // family sharing change
					{
						String familySharingInfo = extras.getString("familyShare");

						AppLog.logDebug(5,"GcmIntentService","familySharingInfo : " + familySharingInfo);
						// format: number|operation
						String[] msg = familySharingInfo.split(Pattern
								.quote("|"));
						String transferedNumber = msg[0];
						// Operations 1 to 4 each choose a string, and any other value posts
						// nothing. These notifications are not gated by the settings.
						int operation = Integer.valueOf(msg[1]);

						String displayName = ContactUtils.lookupDisplayName(
								this, transferedNumber);

						if (displayName == null) {
							displayName ="+" + transferedNumber;
						}
						switch(operation){
							case 1:
								showNotification(
										String.format(
												getString(R.string.gcm_family_sharing_add), displayName), this, 0);
								break;
							case 2:
								showNotification(
										String.format(
												getString(R.string.gcm_family_sharing_edit), displayName), this, 0);
								break;
							case 3:
								showNotification(
										String.format(
												getString(R.string.gcm_family_sharing_remove), displayName), this, 0);
								break;
							case 4:
								showNotification(
										String.format(
												getString(R.string.gcm_remove_from_parent_family_list), displayName), this, 0);
								break;
							default:
								break;
						}
						break;
					}

					default:

						// Also reached when the type could not be parsed (-1).
						AppLog.logError(5, "GcmIntentService",
								"invalid type");

						break;
				}

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}
	
	/**
	 * Returns true when "source" equals "revesdk", ignoring case, even if no profile is stored; in
	 * that case no chat notification is shown. It returns false for any other or missing source,
	 * and also when anything throws, after logging it. The chat session is built from the stored
	 * profile, the user id and the registration id that getRegistrationId returns.
	 */
	private boolean handleChatSdkMessage(Bundle extras){
		try
		{
			if (extras.containsKey("source")) {
				if (extras.getString("source").equalsIgnoreCase("revesdk")) {
					AppLog.logInfo(4, "GcmIntentService",
							"Message for ReveChat SDK");
					UserProfile profiledata = AppSharedPreferences.getProfileDetails(this);
					if (profiledata != null) {
						ChatNotifier.updateChatState(AppConfig.clientId);
						String sessionId = profiledata.getSessionId();
						String fullname = profiledata.getFullName();
						String userID = AppSharedPreferences.getUserId(this);
						ChatNotifier.setChatInstance(new ChatSession.ChatSessionBuilder()
								.withSessionId(sessionId)
								.withUserName(fullname)
								.withUserId(userID)
								.build());
						ChatNotifier.setCurrentChatId(GcmRegistrationHelper.getRegistrationId(this));
						ChatNotifier.showNotificationFromBundle(this, extras);
					}
					return true ;
				}
			}
		}
		catch (Exception e){
			AppLog.logWarning(4, "GcmIntentService", e);
		}
		return false ;
	}
}

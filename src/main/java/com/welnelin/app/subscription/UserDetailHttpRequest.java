/*
 * Background task that posts the stored user id to the URL given as the first execute argument and
 * syncs local state from the reply. It saves a password, merges the server's number list into the
 * local table, stores the roaming DID numbers or unsubscribes locally, clears the renewal flag and
 * may show a renewal notification. errorCode records whether the request or the parsing failed,
 * and the raw reply is returned.
 */
package com.welnelin.app.subscription;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.ajuranumber.AjuraNumberModel;
import com.welnelin.app.ajuranumber.AjuraNumberUtils;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.gcm.GcmIntentService;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.roaming.RoamingDetail;
import com.welnelin.app.roaming.RoamingUnsubscriber;
import com.welnelin.app.settings.FeatureFlags;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailHttpRequest extends AsyncTask<String, Void, String>
{

    String logTag = "UserDetailHttpRequest";
    /**
     * Stays 0 on success; 1 when the request throws and 2 when the reply cannot be parsed.
     */
    int errorCode = 0;
    Context context;


    public UserDetailHttpRequest(Context c)
    {
        context = c;
    }

    /**
     * args[0] is the URL; a missing argument throws inside the first try and is recorded as
     * errorCode 1, like any request failure.
     */
    protected String fetchUserDetails(String... args)
    {
        AppLog.logDebug(5, logTag, "DoInBackground");
        String result = null;

        String userId = AppSharedPreferences.getUserId(context);

        try
        {
            JSONObject data = new JSONObject();

            AppLog.logDebug(5, logTag, "SUBSCRIBER_ID " + userId);

            data.put("tnumber", userId);
            result = HttpPostTask.postJson(context, args[0], data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorCode = 1;
        }

        if (result != null)
        {

            AppLog.logDebug(5, logTag, "result : " + result);

            try
            {

                SubscriptionInfo subscriptionInfo = JSONReader.parseSubscription(context, result);

                // The display name from the reply is what gets stored as the password.
                String authPassword = subscriptionInfo.getDisplayName();
                AppSharedPreferences.saveUserPassword(context, authPassword);

                AppLog.logInfo(5, logTag, "saving Ajura number");

                ArrayList<AjuraNumberModel> newAjuraNumbers = subscriptionInfo.getAjuraNumbers();

                String[] ajuraNumberArray = new String[newAjuraNumbers.size()];

                // The capacity of 2n fits n placeholders with their commas.
                final StringBuilder whereClause = new StringBuilder(2 * newAjuraNumbers.size());

                // Each number is updated first and inserted only when no row was updated. The loop
                // also collects the numbers and builds the placeholder list, "?,?,?" for three
                // numbers.
                for(int i=0; i<newAjuraNumbers.size(); i++)
                {
                    AjuraNumberModel ajuraNumberModel = newAjuraNumbers.get(i);

                    int updateCount = AjuraNumberUtils.updateNumber(context, ajuraNumberModel);

                    if(updateCount == 0)
                    {
                        AjuraNumberUtils.insertNumber(context, ajuraNumberModel);
                    }
                    else
                    {
                        AppLog.logDebug(5, logTag, "renewal date updated");
                    }

                    ajuraNumberArray[i]= ajuraNumberModel.getAjuraNumber();

                    if (i>0)
                    {
                        whereClause.append(",");
                    }
                    whereClause.append("?");
                }

                // Remove locally stored numbers that the server no longer lists
                ContentResolver contentResolver = context.getContentResolver();
                // Deletes rows whose number is not in the server's list, binding each collected
                // number to one placeholder.
                int deleteCount = contentResolver.delete(AjuraNumberTable.CONTENT_URI,
                        "ajura_number NOT IN(" +whereClause.toString()+ ")",
                        ajuraNumberArray);

                AppLog.logDebug(5, logTag, "deleteCount:" + deleteCount);


                // getting RoamingDetails
                AppLog.logInfo(5, logTag, "saving Roaming detail");

                RoamingDetail roamingDetails = subscriptionInfo.getRoamingDetails();
                // Saves the home DID; when the traveling country number is not "0", it also saves
                // that number and replaces the stored DID with the traveling DID.
                if (roamingDetails != null)
                {

                    AppSharedPreferences.saveDidNumber(context, roamingDetails.getDidNumber());

                    if (roamingDetails.getTravelingCountryNumber().equals("0") == false) {
                        AppSharedPreferences.saveUpdateTravelingCountryNumber(context, roamingDetails.getTravelingCountryNumber());
                        AppSharedPreferences.saveDidNumber(context, roamingDetails.getTravelingDidNumber());
                    }

                }
                else
                {
                    AppLog.logDebug(4, logTag, "unsubscribe from local");

                    // Cancels forwarding only when a DID number was stored; a failed call start is
                    // logged and the local unsubscribe still runs.
                    if(AppSharedPreferences.getDidNumber(context) != null)
                    {
                        // Dial #21# to cancel call forwarding
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // Needed because the context may not be an activity, and starting an
                        // activity from outside one requires a new task.
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.setData(Uri.fromParts("tel", "#21#", "#"));
                        try
                        {
                            context.startActivity(callIntent);
                        }catch(Exception e)
                        {
                            AppLog.logWarning(5, logTag, e);
                        }

                    }

                    RoamingUnsubscriber roamingUnsubscriber = new RoamingUnsubscriber(context, null);
                    roamingUnsubscriber.unsubscribeFromLocal(false);

                }

                // Cleared only after the reply parsed up to here.
                AppSharedPreferences.saveRenewalInfoFlag(context, false);

                String  renewalMessage = AppSharedPreferences.getRenewalMessage(context);
                if(renewalMessage != null)
                {

                    FeatureFlags featureFlags = AppSharedPreferences.getNotificationSettings(context);
                    // The notification needs a stored message, non-null feature flags and renewal
                    // notifications turned on.
                    if ((featureFlags!= null) && featureFlags.isRenewalNotificationEnabled())
                    {
                        AppLog.logDebug(5, logTag, "Renewal Message Displayed...");

                        GcmIntentService.showNotification(renewalMessage, context, 0);
                    }
                }

            }
            catch (JSONException e)
            {

                // Steps completed before the parse failure, such as the saved password, stay
                // applied.
                errorCode = 2;
                AppLog.logWarning(5, logTag, e);
            }


        } else
        {
            AppLog.logDebug(5, logTag, "result : " + result);

        }

        // Returns the raw reply even when parsing failed, and null when the request failed.
        return result;
    }

    @Override
    protected String doInBackground(String... params)
    {
        return fetchUserDetails(params);
    }

}

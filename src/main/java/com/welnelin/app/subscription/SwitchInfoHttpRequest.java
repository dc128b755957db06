/*
 * Fetches the switch configuration with a GET request, parses it into a ServerAddress, stores it
 * in preferences and starts RegisterService. The fetch reports back through onRequestComplete on
 * this same object, which also clears the switch-info flag once a body arrives.
 */
package com.welnelin.app.subscription;

import android.content.Context;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpGetTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.service.RegisterService;

import org.json.JSONException;

public class SwitchInfoHttpRequest implements HttpGetTask.ResultListener
{

    Context context;

    public SwitchInfoHttpRequest(Context c)
    {
        context = c;
    }

    /**
     * Starts the fetch with no progress dialog; an exception while starting is logged and printed,
     * and then no callback follows.
     */
    public void requestSwitchInfo()
    {
        try
        {

            HttpGetTask.startFetch(context, this,  null, ApiEndpoints.switchConfigUrl);
        }catch(Exception e)
        {
            AppLog.logError(5, "SwitchInfoHTTPRequest", "Exception message:" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * An error or a null body is only logged and leaves the switch-info flag unchanged.
     */
    @Override
    public void onRequestComplete(boolean error, String result)
    {

        AppLog.logDebug(5, "SwitchInfoHTTPRequest", "result:" + result);

        if(error)
        {
            AppLog.logDebug(5, "SwitchInfoHTTPRequest", context.getString(R.string.connection_error_message));
        }
        else if (result != null)
        {
            try
            {
                ServerAddress serverAddress  = JSONReader.parseSwitchConfig(result);
                AppSharedPreferences.saveServerAddress(context, serverAddress);
                RegisterService.launch(context, null);

            }catch(JSONException e)
            {
                // A parse failure skips saving the address and launching the service, but the flag
                // below is still cleared.
                e.printStackTrace();
            }
            AppSharedPreferences.saveSwitchInfoFlag(context, false);
        }
        else
        {
            AppLog.logDebug(5, "SwitchInfoHTTPRequest", "There was a problem. Please try again.");
        }
    }


}

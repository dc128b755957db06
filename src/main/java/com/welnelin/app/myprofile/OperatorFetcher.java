/*
 * Asks the server for the user's operator status by posting the stored user id, and applies the
 * reply through JSONReader.applyOperatorStatus. fetchOperator starts the post with this object as
 * the listener. onRequestComplete is the callback: it logs a connection error or a null result,
 * and otherwise passes the raw result on.
 */
package com.welnelin.app.myprofile;

import android.content.Context;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.net.JSONReader;

import org.json.JSONObject;

public class OperatorFetcher implements PostResultListener{
    /**
     * Shared log tag for every message from this class.
     */
    private static String tag = "HttpRequestOperator";
    Context context;

    public OperatorFetcher(Context context) {
        this.context = context;
    }

    public void fetchOperator() {
        AppLog.logDebug(4, tag, "getOperator");

        try {
            JSONObject request_data = new JSONObject();
            request_data.put("tnumber",
                    AppSharedPreferences.getUserId(this.context));
            // null takes the position where ProfileFragment passes a ProgressDialog, so this
            // request shows no progress.
            HttpPostTask.startPost(this.context, this, null, request_data,
                    ApiEndpoints.registerUrl);

        } catch (Exception e) {

            // A failure building the request or starting the post is logged only; no callback
            // follows.
            AppLog.logWarning(4, tag, e);

        }
    }

    @Override
    public void onRequestComplete(boolean hasError, String result) {
        AppLog.logDebug(5, tag, "result:" + result);

        // Errors are only logged here; the user sees nothing.
        if (hasError) {

            AppLog.logDebug(5, tag,
                    context.getString(R.string.connection_error_message));

        } else {

            if (result != null) {
                try {
                    // Any exception raised while applying the result is logged as a warning and
                    // not rethrown.
                    JSONReader.applyOperatorStatus(this.context,  result);
                } catch (Exception e) {
                    AppLog.logWarning(4, tag,
                            e);
                }

            } else {
                AppLog.logError(5, tag,
                        "Problem in fetching operators");

            }

        }
    }

}

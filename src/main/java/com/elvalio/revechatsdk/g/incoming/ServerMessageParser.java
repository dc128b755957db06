/*
 * Entry point for raw server text. parseMessage accepts either a single JSON object or an array of
 * them and sends each object to dispatchJsonObject. That method switches on the numeric type field
 * to pick a model class and handler. After every object, handled or not, the current states are
 * printed. JSON errors propagate to the caller.
 */
package com.elvalio.revechatsdk.g.incoming;

import android.content.Context;

import com.elvalio.revechatsdk.Utility.ChatStatePrinter;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.g.LoginResponse;
import com.elvalio.revechatsdk.g.SessionHandle;
import com.elvalio.revechatsdk.g.StatusMessage;
import com.elvalio.revechatsdk.g.d.GsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public enum ServerMessageParser {
    INSTANCE;

    /**
     * getInt throws JSONException when the object has no type field, and that stops processing of
     * any later array elements.
     */
    private void dispatchJsonObject(Context context, JSONObject jsonObject) throws JSONException {
        String json = jsonObject.toString();
        int type = jsonObject.getInt("type");
        switch (type) {
            // Type 263 only records the current time as the last ack time on ConnectionManager;
            // nothing is deserialized.
            case 263:
                DebugLog.logDebug("ContentValues", "Ping Ack:" + json);
                ConnectionManager.INSTANCE.setLastAckTime(System.currentTimeMillis());
                break;
            case 16:
                LoginResponse loginResponse = GsonHelper.INSTANCE.fromJson(json, LoginResponse.class);
                LoginResponseHandler.INSTANCE.handleLoginResponse(loginResponse);
                break;
            case 512:
                SessionHandle sessionHandle = GsonHelper.INSTANCE.fromJson(json, SessionHandle.class);
                LocationResponseHandler.INSTANCE.handleLocationResponse(sessionHandle);
                break;
            // Type 21 passes the raw object on, because IncomingMessageDispatcher picks the class
            // from the keys present.
            case 21:
                IncomingMessageDispatcher.INSTANCE.dispatchMessage(jsonObject);
                break;
            // Three type codes share the chat-message path.
            case 117:
            case 1919:
            case 18:
                ChatMessage chatMessage = GsonHelper.INSTANCE.fromJson(json, ChatMessage.class);
                ChatMessageHandler.INSTANCE.handleChatMessage(context, chatMessage);
                break;
            case 118:
                StatusMessage statusMessage = GsonHelper.INSTANCE.fromJson(json, StatusMessage.class);
                ChatEnabledHandler.INSTANCE.handleChatEnabled(statusMessage);
                break;
            // Unknown types are ignored but still reach the state print below.
            default:
                break;
        }
        ChatStatePrinter.INSTANCE.printStates();
    }

    public void parseMessage(Context context, String jsonString) throws JSONException {
        JSONTokener jsonTokener;
        Object obj;
        jsonTokener = new JSONTokener(jsonString);
        // nextValue only looks at the first value to decide between object and array; the string
        // is then parsed again in full.
        obj = jsonTokener.nextValue();
        if (obj instanceof JSONObject) {
            dispatchJsonObject(context, new JSONObject(jsonString));
        } else if (obj instanceof JSONArray) {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                dispatchJsonObject(context, array.getJSONObject(i));
            }
        }
    }
}

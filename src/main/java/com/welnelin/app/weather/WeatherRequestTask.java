/*
 * Fetches combined current-conditions and forecast JSON for one location on a background thread
 * and turns it into WeatherInfo objects for a ForecastListener. startRequest refuses to start
 * while a request is in flight; onPreExecute shows the progress dialog and sets the shared running
 * flag; doInBackground downloads the body; onPostExecute parses it, fills currentWeather and
 * forecastList, and reports to the listener. The running flag is cleared only after that report.
 */
package com.welnelin.app.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRequestTask extends AsyncTask {

    private static final String API_KEY = "YOUR_WUNDERGROUND_API_KEY";

    Context context;
    String location;
    ForecastListener listener;
    ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance: it blocks a second request until parseWeatherJson
     * finishes. It is set and cleared on the UI thread, in onPreExecute and at the end of
     * parseWeatherJson.
     */
    private static boolean running = false;
    /**
     * Set only by a network or read failure in requestWeatherJson. A JSON body with missing fields
     * leaves it false.
     */
    boolean failed = false;
    WeatherInfo currentWeather = new WeatherInfo();
    /**
     * Holds the days after the first forecast day, in response order.
     */
    ArrayList<WeatherInfo> forecastList = new ArrayList<WeatherInfo>();

    public WeatherRequestTask(Context c, String location, ProgressDialog progress, ForecastListener listener) {
        this.context = c;
        this.location = location;
        this.progressDialog = progress;
        this.listener = listener;
    }

    public static void startRequest(Context ctx, ForecastListener forecastListener, ProgressDialog progressDialog, String location) {
        // A call made while a request is in flight is dropped without notice, and its listener is
        // never called.
        if (running) {
            return;
        }

        WeatherRequestTask requestTask = new WeatherRequestTask(ctx, location, progressDialog, forecastListener);
        // onPreExecute runs on the calling thread before this call returns, so running is already
        // true when a later startRequest checks it.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params is the empty String array from startRequest. The URL is built from the location
        // field, not from params.
        return requestWeatherJson((String[]) params);
    }

    protected String requestWeatherJson(String... params) {
        String result = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            // Uri.encode leaves "/", ":" and "," unescaped and escapes the rest, so "a b/c"
            // becomes "a%20b/c" and the location's separators stay part of the path.
            URL url = new URL("https://api.wunderground.com/api/" + API_KEY + "/forecast/conditions/q/" + Uri.encode(location, "/:,") + ".json");
            // the API key is part of the URL, so it is masked before logging
            AppLog.logDebug(5, "WeatherHTTPRequest", url.toString().replace(API_KEY, "***"));
            conn = (HttpURLConnection) url.openConnection();
            // Also sends a header whose value comes from a string resource, so the context must
            // stay usable for resources until the request runs.
            conn.addRequestProperty("x-api-key", context.getString(R.string.open_weather_maps_app_id));
            reader =
                    new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer json = new StringBuffer(1024);
            String tmp = "";
            while ((tmp = reader.readLine()) != null)
                json.append(tmp).append("\n");
            reader.close();
            result = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Null whenever any step failed, and parseWeatherJson then skips parsing.
        return result;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread, so the listener may update views directly.
        parseWeatherJson((String) o);
    }

    protected void parseWeatherJson(String data) {
        AppLog.logDebug(5, "WeatherHTTPRequest", "forcast result : " + data);
        super.onPostExecute(data);

        // The dialog is dismissed before parsing, whether or not data arrived.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (data != null) {
            JSONObject jObj = null;

            try {
                // A body that is not valid JSON leaves jObj null. The next block then throws, and
                // the same handler as for missing fields catches it.
                jObj = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Fields are read in order and the first missing one stops the block. The listener
            // still gets currentWeather with the fields set up to that point, and forecastList
            // with the days added before it.
            try {
                JSONObject currentObj = jObj.getJSONObject("current_observation");
                JSONObject forecastObj = jObj.getJSONObject("forecast");
                JSONObject displayLocation = currentObj.getJSONObject("display_location");
                String cityFull = displayLocation.getString("full");
                AppLog.logDebug(5, "WeatherHTTPRequest",
                        "cityFull:" + cityFull);
                currentWeather.setCityName(cityFull);
                final String date = currentObj.getString("observation_time_rfc822");
                AppLog.logDebug(5, "WeatherHTTPRequest", "date : " + date);
                currentWeather.setLastUpdated(date);
                final String discription = currentObj.getString("weather");
                AppLog.logDebug(5, "WeatherHTTPRequest", "discription : " + discription);
                currentWeather.setCondition(discription);
                final String temp = currentObj.getString("temp_c");
                AppLog.logDebug(5, "WeatherHTTPRequest", "temp : " + temp);
                currentWeather.setTempC(temp);
                final String humidity = currentObj.getString("relative_humidity");
                AppLog.logDebug(5, "WeatherHTTPRequest", "humidity : " + humidity);
                currentWeather.setHumidity(humidity);
                final String icon = currentObj.getString("icon");
                AppLog.logDebug(5, "WeatherHTTPRequest", "icon : " + icon);
                currentWeather.setIcon(icon);
                JSONObject simpleforecastObj = forecastObj.getJSONObject("simpleforecast");
                JSONArray forcastJsonArry = simpleforecastObj.getJSONArray("forecastday");
                for (int i = 0; i < forcastJsonArry.length(); i++) {
                    JSONObject subObj = forcastJsonArry.getJSONObject(i);
                    JSONObject dateObj = subObj.getJSONObject("date");
                    String dateForcast = dateObj.getString("pretty");
                    AppLog.logDebug(5, "WeatherHTTPRequest",
                            "dateForcast:" + dateForcast);
                    String weekDayShort = dateObj.getString("weekday_short");
                    AppLog.logDebug(5, "WeatherHTTPRequest",
                            "weekdayShort:" + weekDayShort);
                    JSONObject highTempForcast = subObj.getJSONObject("high");
                    String celsiusHigh = highTempForcast.getString("celsius");
                    AppLog.logDebug(5, "WeatherHTTPRequest", "celsiusHigh:" +
                            celsiusHigh);

                    JSONObject lowTempForcast = subObj.getJSONObject("low");
                    String celsiusLow = lowTempForcast.getString("celsius");
                    AppLog.logDebug(5, "WeatherHTTPRequest",
                            "celsiusLow:" + celsiusLow);
                    String conditionForcast = subObj.getString("conditions");
                    AppLog.logDebug(5, "WeatherHTTPRequest",
                            "conditionForcast:" + conditionForcast);
                    String iconForcast = subObj.getString("icon");
                    AppLog.logDebug(5, "WeatherHTTPRequest",
                            "iconForcast:" + iconForcast);
                    // The first forecast day is today: its high and low go into currentWeather,
                    // and only the later days become forecast entries. For example, four forecast
                    // days yield three list entries, which is what WeatherFragment's three columns
                    // read.
                    if (i == 0) {
                        //change first day high and low temp in current weather
                        currentWeather.setHighTemp(celsiusHigh);
                        currentWeather.setLowTemp(celsiusLow);
                    } else {
                        // Each forecast entry gets the current observed temperature as its tempC,
                        // next to that day's low and high.
                        WeatherInfo forcastweatherItem = new WeatherInfo
                                (temp, iconForcast,
                                        weekDayShort, celsiusLow, celsiusHigh);
                        forecastList.add(forcastweatherItem);
                    }


                }
            } catch (Exception e) {
                AppLog.logWarning(5, "WeatherHTTPRequest", e);
                AppLog.logDebug(5, "WeatherHTTPRequest", "One or more fields not found in the JSON data");
            }


        }

        // The listener is called whenever one was given, even after a failure. An exception it
        // throws is logged so that running is still reset below.
        if (listener != null) {
            try {
                listener.onForecastReceived(failed, currentWeather, forecastList);
            } catch (Exception e) {
                AppLog.logWarning(5, "WeatherHTTPRequest", e);
            }
        }
        // Cleared only here, so a task that never reaches onPostExecute leaves new requests
        // blocked.
        running = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cleared so that the value reported to the listener reflects only this run.
        failed = false;
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        running = true;
    }

    /**
     * Receives the result on the UI thread. currentWeather and forecastList are never null, though
     * they may be partly filled or empty when failed is true or fields were missing.
     */
    public interface ForecastListener {
        void onForecastReceived(boolean failed, WeatherInfo currentWeather, ArrayList<WeatherInfo> forecastList);
    }
}

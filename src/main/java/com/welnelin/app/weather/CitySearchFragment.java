/*
 * Lets the user type a city name, looks it up on an autocomplete web service in the background,
 * lists the matching names, and on a tap shows weather for the tapped result's coordinates. Each
 * text change is posted to the main-thread handler, which cancels a running SearchCityTask and
 * starts a new one. The task fetches and parses the results off the main thread, then installs a
 * new adapter and replaces cityResults, which the item-click listener indexes by position.
 * showWeatherForCity then either pops the search off the back stack or replaces it with a
 * WeatherOtherCityFragment, depending on an argument flag.
 */
package com.welnelin.app.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySearchFragment extends Fragment {
    private static String TAG = "CitySearchWeb";
    private EditText searchEditText;
    private ListView cityList;
    private CityResultAdapter cityAdapter;
    /**
     * Holds the tapped result's "ll" value with its spaces turned into commas.
     */
    private String latLong = null;
    private String lastQuery = null;
    public static String CITY_SEARCH_TAG = "CitySearch";
    private String pendingQuery = null;
    private String selectedName = null;
    /**
     * Replaced by showResults with the same list the adapter holds, so a clicked position indexes
     * the row the user saw.
     */
    private ArrayList<CityResult> cityResults = new ArrayList<CityResult>();
    public static String SHOW_WEATHER_FLAG_KEY = "show_weather_flag";


    ProgressBar progressBar = null;
    SearchCityTask searchTask = null;

    /**
     * The watcher reads handler only when text changes, after construction, so handler being
     * declared further down does not matter.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            getActivity();

            // The search logic is posted to the main-thread handler, so it runs after the
            // text-change callback returns and may touch views and start the AsyncTask.
            Runnable runnable = new Runnable() {

                @Override
                public void run() {


                    // Empty or whitespace-only text clears the stored results and refreshes the
                    // adapter showing them.
                    if (s != null && s.toString().trim().length() > 0) {

                        if (AppUtils.isNetworkAvailable((Context) getActivity())) {
                            // A cancelled AsyncTask never calls onPostExecute, so a slower, older
                            // query cannot overwrite the newer results.
                            if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                                AppLog.logDebug(5, "CitySearchWeb", "canceling searchCityTask");
                                searchTask.cancel(true);
                            }
                            searchTask = new SearchCityTask();
                            // The thread pool lets a new search start without queueing behind a
                            // cancelled one on the serial executor. The query goes in a String[],
                            // which doInBackground casts its params to.
                            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{s.toString()});

                        } else {
                            AppUtils.hideKeyboard(getActivity());
                            AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.internet_not_available));

                        }
                    } else {
                        // cityResults is the list the current adapter holds, so clearing it and
                        // notifying empties the visible list.
                        cityResults.clear();
                        if (cityAdapter != null) {
                            cityAdapter.notifyDataSetChanged();
                        }
                    }

                }
            };
            handler.post(runnable);

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * A Handler built with no Looper binds to the thread that creates the fragment, here the main
     * thread.
     */
    private Handler handler = new Handler();


    /**
     * Receives the "lat,long" string, not a name. With no arguments, getArguments() is null, the
     * exception is caught and the flag stays true. With arguments that lack the key, getBoolean
     * returns false and the search is popped instead.
     */
    private void showWeatherForCity(String selectedName) {
        boolean showWeatherFlag = true;
        try {
            showWeatherFlag = getArguments().getBoolean(SHOW_WEATHER_FLAG_KEY);
            AppLog.logInfo(5, TAG, "showWeather:" + showWeatherFlag);

        }
        catch (Exception e){
            AppLog.logWarning(5, TAG, e);
        }

        if(!showWeatherFlag){
            // Pops back to and including the entry named CITY_SEARCH_TAG, so the search and
            // anything above it leave together.
            getFragmentManager().popBackStack(CITY_SEARCH_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment cityWeatherFragment = new WeatherOtherCityFragment();
            Bundle newBundle = new Bundle();
            newBundle.putString("city", selectedName);

            cityWeatherFragment.setArguments(newBundle);
            // The pop is queued before the replace is committed, so the weather screen takes the
            // place of the current top entry instead of stacking above it.
            fragmentManager.popBackStack();
            transaction.replace(R.id.container, cityWeatherFragment, "WeatherOtherCityFragment");
            transaction.addToBackStack("WeatherOtherCityFragment");
            transaction.commit();
        }

    }




    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called, where the menu is cleared.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the host is not a MainActivity, the cast throws and the drawer stays as it was.
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);

        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        AppLog.logDebug(5, TAG, "OnCreateView");
        View contentView = inflater.inflate(R.layout.weather_city_search, container, false);

        AppUtils.toggleKeyboard(getActivity());

        searchEditText = (EditText) contentView.findViewById(R.id.searchWeatherCity);


        searchEditText.addTextChangedListener(textWatcher);

        cityList = (ListView) contentView.findViewById(R.id.cityFilteredList);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressLoading);
        // Hidden until a search task's onPreExecute shows it.
        progressBar.setVisibility(View.GONE);


        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.hideKeyboard(getActivity());

                // If nothing matched, the only row is the placeholder whose latLong is "", so a
                // tap passes "" on.
                CityResult cityResult = cityResults.get(position);
                latLong = cityResult.getLatLong();
                // For example, an "ll" of "51.5 -0.1" becomes "51.5,-0.1".
                latLong = latLong.replace(" ", ",");

                AppLog.logDebug(5, TAG, "Search weather for : " + latLong);

                if (AppUtils.isNetworkAvailable((Context) getActivity())) {
                    showWeatherForCity(latLong);
                } else {
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.internet_not_available));
                }

                return;
            }
        });


        return contentView;
    }

    @Override
    public void onPause() {
        AppUtils.hideKeyboard(getActivity());
        super.onPause();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing the menu leaves this screen with no option items.
        menu.clear();
    }


    /**
     * A raw AsyncTask. The String[] given to executeOnExecutor arrives unchanged as params, so the
     * cast in doInBackground holds, and the Object result is cast back in onPostExecute.
     */
    private class SearchCityTask extends AsyncTask {

        /**
         * Written by searchCities on the worker thread and read by showResults on the main thread
         * after the task ends.
         */
        boolean failed = false;

        @Override
        protected ArrayList<CityResult> doInBackground(Object[] params) {
            return searchCities((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResults((ArrayList<CityResult>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before each run and set only in the catch of searchCities.
            failed = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Sends a GET for query[0], reads the whole body, and maps each entry of its "RESULTS"
         * array to a CityResult built from "name" and "ll". If the exception comes before the list
         * exists, it returns null. In every exception case failed is true, so showResults ignores
         * the list.
         */
        protected ArrayList<CityResult> searchCities(String... query) {
            String encodedString = "";
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            ArrayList<CityResult> cities = null;

            try {
                // Encoding makes the text safe in the query string; for example "New York" becomes
                // "New+York".
                encodedString = URLEncoder.encode(query[0], "utf-8");
                StringBuffer buffer = null;
                URL url = new URL("https://autocomplete.wunderground.com/aq?query=" + encodedString);
                connection = (HttpURLConnection) url.openConnection();
                // If the fragment is detached by now, getActivity() is null and the exception path
                // sets failed.
                connection.addRequestProperty("x-api-key", getActivity().getString(R.string.open_weather_maps_app_id));
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                buffer = new StringBuffer(1024);
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                reader.close();
                String resultString = buffer.toString();
                if(resultString == null){
                    return null;
                }
                JSONObject jsonObject = new JSONObject(resultString);
                // A body that is not JSON, or has no "RESULTS" array, throws a JSONException and
                // ends in the catch.
                JSONArray resultArray = jsonObject.getJSONArray("RESULTS");
                cities = new ArrayList<CityResult>();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject cityObject = (JSONObject) resultArray.getJSONObject(i);
                    String cityName = cityObject.getString("name");
                    AppLog.logDebug(5, TAG, "cityName:" + cityName);

                    String latAndLong = cityObject.getString("ll");

                    AppLog.logDebug(5, TAG, "latAndLong:" + latAndLong);

                    CityResult city = new CityResult(cityName, latAndLong);
                    cities.add(city);
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
                // The return in the catch still runs the finally block, so the connection is
                // disconnected on every path.
                return cities;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        AppLog.logWarning(5, TAG, e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return cities;
        }

        /**
         * Runs on the main thread from onPostExecute, so it may touch the list and progress bar.
         */
        protected void showResults(ArrayList<CityResult> cities) {
            super.onPostExecute(cities);

            try {


                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                // On failure the previous list stays in place and only a dialog is shown.
                if (failed) {
                    AppUtils.hideKeyboard(getActivity());
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
                } else {
                    if (cities != null) {
                        AppLog.logDebug(5, TAG, "city size : " + cities.size());

                        if (cities.size() != 0) {
                            cityAdapter = new CityResultAdapter(getActivity(), R.layout.city_result_layout, cities);

                        } else {

                            // An empty result becomes one placeholder row with an empty latLong,
                            // so the user sees a message instead of a blank list.
                            cities.add(new CityResult(getString(R.string.txt_no_matching_city_found), ""));
                            cityAdapter = new CityResultAdapter(getActivity(), R.layout.city_result_layout, cities);

                        }
                        cityList.setAdapter(cityAdapter);
                        cityAdapter.notifyDataSetChanged();

                        // The adapter and cityResults now share this list, which the text watcher
                        // clears and the click listener indexes.
                        cityResults = cities;
                    }
                }
            } catch (Exception e) {
                AppLog.logWarning(5, TAG, e);

            }

        }
    }
}

/*
 * Shows the stored current weather and a three-day forecast, and lets the user switch the
 * temperature unit or open a city search. onCreate loads the weather icon font and logs the stored
 * city to analytics. onCreateView binds every view, applies that font to the four icon views, and
 * fills them through updateCurrentWeather and updateForecast, which read data already saved by
 * WeatherUtils rather than fetching it. The options menu flips the Celsius preference, redraws
 * both sections and rebuilds itself. If the current weather fails to load, weatherOk goes false
 * and onPrepareOptionsMenu leaves the menu empty.
 */
package com.welnelin.app.weather;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.analytics.AnalyticsTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles clicks only for the city button; onCreateView registers it as the listener.
 */
public class WeatherFragment extends Fragment implements View.OnClickListener {

    LinearLayout weatherLayout;
    TextView errorMessage;
    private Button cityButton;
    private TextView locationView;
    private TextView lastUpdatedView;
    private TextView humidityView;
    private TextView conditionView;
    private TextView iconToday;
    private TextView iconDay2;
    private TextView iconDay3;
    private TextView iconDay4;
    private TextView currentTemp;
    private TextView highTemp;
    private TextView lowTemp;
    private TextView forecastTemp2;
    private TextView forecastTemp3;
    private TextView forecastTemp4;
    private TextView forecastDay2;
    private TextView forecastDay3;
    private TextView forecastDay4;
    private String degreeSign = "\u00B0";
    private Typeface weatherTypeface;
    Calendar calendar = Calendar.getInstance();
    /**
     * Read by onPrepareOptionsMenu to decide whether to show the unit menu. Only the catch in
     * updateCurrentWeather changes it, and nothing in this class sets it back to true.
     */
    boolean weatherOk = true;

    /**
     * Fills the current-conditions views from the saved daily weather. It runs from onCreateView
     * after the views are bound, and again after each unit toggle, so calling it before
     * onCreateView would hit unbound views.
     */
    public void updateCurrentWeather() {
        AppLog.logDebug(5, "WeatherFragment", "updateDailyWeatherInUi");
        try {
            final WeatherInfo weatherInfo = WeatherUtils.loadDailyWeather(getContext());
            // With no saved weather, every view keeps its layout text and the layout stays
            // visible; only an exception switches to the error message.
            if (weatherInfo != null) {
                AppLog.logDebug(5, "WeatherFragment", "daily weather not null");
                String cityName = weatherInfo.getCityName();
                AppLog.logDebug(5, "WeatherFragment",
                        "cityName:" + cityName);
                locationView.setText(cityName);
                conditionView.setText(weatherInfo.getCondition());
                humidityView.setText(getString(R.string.humidity) + " " + weatherInfo.getHumidity());
                if (AppSharedPreferences.isShowWeatherInCelcius(getActivity())) {
                    // tempC must hold a number, and the formatter rounds it to a whole degree, so
                    // "21.6" is shown as "22°C". High and low are printed as stored, without
                    // rounding.
                    float temp = Float.parseFloat(weatherInfo.getTempC());
                    DecimalFormat formatter = new DecimalFormat();
                    formatter.setMaximumFractionDigits(0);
                    currentTemp.setText(formatter.format(temp)+degreeSign + "C");
                    highTemp.setText(getString(R.string.temp_h) + weatherInfo.getHighTemp() + degreeSign);
                    lowTemp.setText(getString(R.string.temp_l) + weatherInfo.getLowTemp() + degreeSign);
                } else {
                    // The Fahrenheit branch converts the stored Celsius strings for current, high
                    // and low through WeatherUtils; the current value gets an "F" suffix, while
                    // high and low show only the degree sign.
                    currentTemp.setText(WeatherUtils.toFahrenheitString(weatherInfo.getTempC()) + degreeSign + "F");
                    highTemp.setText(getString(R.string.temp_h) + WeatherUtils.toFahrenheitString(weatherInfo.getHighTemp()) + degreeSign);
                    lowTemp.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(weatherInfo.getLowTemp()) + degreeSign);
                }
                lastUpdatedView.setText(getString(R.string.last_updated) + " " + weatherInfo.getLastUpdated());
                // The condition text is rendered in the weather typeface set on iconToday in
                // onCreateView, so it appears as a glyph.
                String day1 = WeatherUtils.describeCondition(getActivity(), weatherInfo.getIcon());
                iconToday.setText(day1);
            }
        } catch (Exception e) {
            // Any failure, including a tempC that cannot be parsed, hides the weather block, shows
            // the error text and hides the unit menu from then on. Views already set before the
            // failure keep their new text.
            AppLog.logWarning(5, "WeatherFragment", e);
            weatherLayout.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            weatherOk = false;
        }
    }

    /**
     * Fills the three forecast columns from the saved forecast list. Unlike updateCurrentWeather
     * it has no catch, so a list with fewer than three entries throws out of this method and out
     * of onCreateView.
     */
    public void updateForecast() {
        ArrayList<WeatherInfo> forcastweatherItemList = WeatherUtils.loadForecastWeather(getContext());
        if (forcastweatherItemList != null) {
            AppLog.logDebug(5, "WeatherFragment", "forcastweatherItemList size:" + forcastweatherItemList.size());
            // List index 0 fills the second column, index 1 the third and index 2 the fourth; the
            // first column belongs to today's conditions from updateCurrentWeather.
            WeatherInfo day2Item = forcastweatherItemList.get(0);
            iconDay2.setText(WeatherUtils.describeCondition(getActivity(),
                    day2Item.getIcon()));
            forecastDay2.setText(WeatherUtils.localizeDay(getActivity(), day2Item.getWeekday()));
            WeatherInfo day3Item = forcastweatherItemList.get(1);
            iconDay3.setText(WeatherUtils.describeCondition(getActivity(),
                    day3Item.getIcon()));
            forecastDay3.setText(WeatherUtils.localizeDay(getActivity(), day3Item.getWeekday()));
            WeatherInfo day4Item = forcastweatherItemList.get(2);
            iconDay4.setText(WeatherUtils.describeCondition(getActivity(),
                    day4Item.getIcon()));
            forecastDay4.setText(WeatherUtils.localizeDay(getActivity(), day4Item.getWeekday()));
            // Each forecast line reads as low, then "/", then high. In Celsius mode the stored
            // strings are printed as they are; otherwise each value is converted through
            // WeatherUtils.
            if (AppSharedPreferences.isShowWeatherInCelcius(getActivity())) {
                forecastTemp2.setText(getString(R.string.temp_l) + day2Item.getLowTemp() + degreeSign + "/" +
                        getString(R.string.temp_h) + day2Item.getHighTemp() + degreeSign);
                forecastTemp3.setText(getString(R.string.temp_l) + day3Item.getLowTemp() + degreeSign + "/" +
                        getString(R.string.temp_h) +
                        day3Item.getHighTemp() + degreeSign);
                forecastTemp4.setText(getString(R.string.temp_l) + day4Item.getLowTemp() + degreeSign + "/" + getString(R.string.temp_h) +
                        day4Item.getHighTemp() + degreeSign);
            } else {
                forecastTemp2.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(day2Item.getLowTemp())
                        + degreeSign + "/" + getString(R.string.temp_h) +
                        WeatherUtils.toFahrenheitString(day2Item.getHighTemp()) + degreeSign);
                forecastTemp3.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(day3Item.getLowTemp()) +
                        degreeSign + "/" + getString(R.string.temp_h) +
                        WeatherUtils.toFahrenheitString(day3Item.getHighTemp()) + degreeSign);
                forecastTemp4.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(day4Item.getLowTemp()) +
                        degreeSign + "/" + getString(R.string.temp_h) +
                        WeatherUtils.toFahrenheitString(day4Item.getHighTemp()) + degreeSign);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag the framework would not call onPrepareOptionsMenu or
        // onOptionsItemSelected on this fragment, and the unit toggle would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setAnotherWeatherCity:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                CitySearchFragment cityFragment = new CitySearchFragment();
                // The city search replaces this fragment inside the container and is added to the
                // back stack under its tag, so Back returns here.
                fragmentManager.beginTransaction().replace(R.id.container, cityFragment, CitySearchFragment.CITY_SEARCH_TAG).addToBackStack
                        (CitySearchFragment.CITY_SEARCH_TAG).commit();
                // The cast only succeeds when the host is MainActivity; any other host just logs
                // the exception, and the transaction above still goes through.
                try {
                    ((MainActivity) getActivity()).setCurrentFragment(cityFragment);
                } catch (Exception e) {
                    AppLog.logWarning(5, "WeatherFragment", e);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(5, "WeatherFragment", "on create");
        // Disables the host's drawer while this screen is shown. The cast is guarded the same way
        // as in onClick.
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, "WeatherFragment", e);
        }
        // Loaded here, before onCreateView runs, because onCreateView applies it to the icon
        // views.
        weatherTypeface = Typeface.createFromAsset(getActivity().getAssets(), "weather.ttf");
        try {
            // Sends a "Weather" event holding the saved city name. A load failure is only logged
            // and does not affect what the screen shows.
            WeatherInfo dailyWeather = WeatherUtils.loadDailyWeather(getContext());
            if (dailyWeather != null) {
                String cityName = dailyWeather.getCityName();
                Map<String, String> map = new HashMap<>();
                map.put("Action", "Current City");
                map.put("City_Name", cityName);
                AnalyticsTracker.logEvent("Weather", map);
            }
        } catch (Exception e) {
            AppLog.logWarning(5, "WeatherFragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_weather, container, false);
        weatherLayout = (LinearLayout) v.findViewById(R.id.weatherLayout);
        errorMessage = (TextView) v.findViewById(R.id.error_message);
        cityButton = (Button) v.findViewById(R.id.setAnotherWeatherCity);
        cityButton.setOnClickListener(this);
        locationView = (TextView) v.findViewById(R.id.weatherLocation);
        lastUpdatedView = (TextView) v.findViewById(R.id.weatherLastUpdated);
        humidityView = (TextView) v.findViewById(R.id.humidity_details_field);
        conditionView = (TextView) v.findViewById(R.id.weather_condition);
        iconToday = (TextView) v.findViewById(R.id.weatherIcon1);
        iconDay2 = (TextView) v.findViewById(R.id.weatherIcon2);
        iconDay3 = (TextView) v.findViewById(R.id.weatherIcon3);
        iconDay4 = (TextView) v.findViewById(R.id.weatherIcon4);
        currentTemp = (TextView) v.findViewById(R.id.weatherTemp1);
        highTemp = (TextView) v.findViewById(R.id.weatherTemperatureHigh);
        lowTemp = (TextView) v.findViewById(R.id.weatherTemperatureLow);
        forecastTemp2 = (TextView) v.findViewById(R.id.weatherTemp2);
        forecastTemp3 = (TextView) v.findViewById(R.id.weatherTemp3);
        forecastTemp4 = (TextView) v.findViewById(R.id.weatherTemp4);
        forecastDay2 = (TextView) v.findViewById(R.id.weatherDay2);
        forecastDay3 = (TextView) v.findViewById(R.id.weatherDay3);
        forecastDay4 = (TextView) v.findViewById(R.id.weatherDay4);
        // Only the four icon views use the weather font; the temperature and day texts keep the
        // default font.
        iconToday.setTypeface(weatherTypeface);
        iconDay2.setTypeface(weatherTypeface);
        iconDay3.setTypeface(weatherTypeface);
        iconDay4.setTypeface(weatherTypeface);
        // The views are filled synchronously from saved data before the view is returned.
        updateCurrentWeather();
        updateForecast();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The preference is flipped, and the item title names the unit that was active before
            // the flip. For example, in Celsius mode the title becomes the Celsius label and the
            // preference is saved as Fahrenheit.
            if (AppSharedPreferences.isShowWeatherInCelcius(getActivity())) {
                item.setTitle(getString(R.string.action_celsius));
                AppSharedPreferences.saveShowWeatherInCelcius(getActivity(), false);
            } else {
                item.setTitle(getString(R.string.action_fahrenheit));
                AppSharedPreferences.saveShowWeatherInCelcius(getActivity(), true);
            }
            updateCurrentWeather();
            updateForecast();

            // Invalidating makes the system call onPrepareOptionsMenu again, which swaps in the
            // menu resource that matches the new unit.
            getActivity().invalidateOptionsMenu();
        }
        // Returns true for every item, so no selection is passed on to other handlers.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        AppLog.logDebug(5, "WeatherFragment", "onPrepareOptionsMenu");
        // Clearing first drops items from the host or from an earlier inflation, so only one unit
        // menu is ever present.
        menu.clear();
        if (weatherOk) {
            if (AppSharedPreferences.isShowWeatherInCelcius(getActivity())) {
                // In Celsius mode the Fahrenheit menu is inflated, offering the switch, and the
                // reverse in Fahrenheit mode.
                getActivity().getMenuInflater().inflate(R.menu.settings_fahrenheit, menu);
            } else {
                getActivity().getMenuInflater().inflate(R.menu.settings_celsius, menu);
            }
        }
    }
}

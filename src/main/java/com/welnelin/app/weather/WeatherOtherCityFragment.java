/*
 * Shows current conditions and a three-day forecast for the city given in the fragment's "city"
 * argument. onCreate loads the icon font and disables the host's drawer. onCreateView binds the
 * views and starts WeatherRequestTask with weatherCallback, and on success the callback fills the
 * views through showCurrentWeather and showForecast. Temperatures arrive as Celsius strings and
 * are converted to Fahrenheit through WeatherUtils unless the Celsius preference is set. The
 * options menu is emptied while the fragment is shown.
 */
package com.welnelin.app.weather;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.HttpPostTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WeatherOtherCityFragment extends Fragment {
	/**
	 * Font for the four icon views. onCreate creates it, and onCreate runs before onCreateView, so
	 * it is already set when onCreateView calls setTypeface.
	 */
	private Typeface iconTypeface;

	private TextView lastUpdatedView;
	private TextView cityNameView;
	private TextView humidityView;
	private TextView conditionView;
	private TextView icon1View;
	private TextView icon2View;
	private TextView icon3View;
	private TextView icon4View;
	private TextView tempView;
	private TextView highTempView;

	private TextView lowTempView;
	private TextView forecastTemp1View;
	private TextView forecastTemp2View;
	private TextView forecastTemp3View;
	private TextView forecastDay1View;
	private TextView forecastDay2View;
	private TextView forecastDay3View;
	private TextView errorMessageView;
	private LinearLayout weatherLayout = null;
	/**
	 * Unicode degree sign, appended to every temperature label.
	 */
	private String degreeSign = "\u00B0";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_weather_other_city, container, false);
		weatherLayout = (LinearLayout) v.findViewById(R.id.weatherLayout);
		errorMessageView = (TextView) v.findViewById(R.id.error_message);
		cityNameView = (TextView) v.findViewById(R.id.weatherLocation);
		lastUpdatedView = (TextView) v.findViewById(R.id.weatherLastUpdated);
		humidityView = (TextView) v.findViewById(R.id.humidity_details_field);
		conditionView = (TextView) v.findViewById(R.id.weather_condition);
		icon1View = (TextView) v.findViewById(R.id.weatherIcon1);
		icon2View = (TextView) v.findViewById(R.id.weatherIcon2);
		icon3View = (TextView) v.findViewById(R.id.weatherIcon3);
		icon4View = (TextView) v.findViewById(R.id.weatherIcon4);
		tempView = (TextView) v.findViewById(R.id.weatherTemp1);
		highTempView = (TextView) v.findViewById(R.id.weatherTemperatureHigh);
		lowTempView = (TextView) v.findViewById(R.id.weatherTemperatureLow);
		forecastTemp1View = (TextView) v.findViewById(R.id.weatherTemp2);
		forecastTemp2View = (TextView) v.findViewById(R.id.weatherTemp3);
		forecastTemp3View = (TextView) v.findViewById(R.id.weatherTemp4);
		forecastDay1View = (TextView) v.findViewById(R.id.weatherDay2);
		forecastDay2View = (TextView) v.findViewById(R.id.weatherDay3);
		forecastDay3View = (TextView) v.findViewById(R.id.weatherDay4);
		icon1View.setTypeface(iconTypeface);
		icon2View.setTypeface(iconTypeface);
		icon3View.setTypeface(iconTypeface);
		icon4View.setTypeface(iconTypeface);
		// The "city" argument may be absent, in which case null is passed on unchanged to the
		// request.
		String otherCity = null;
		Bundle args = getArguments();
		if (args != null) {
			otherCity = args.getString("city");
		}
		AppLog.logDebug(5, "WeatherOtherCityFragment", "args city:" + otherCity);
		// A new request starts each time the view is created, so recreating the view fetches the
		// weather again.
		ProgressDialog pdialog = HttpPostTask.createProgressDialog(getActivity());
		WeatherRequestTask.startRequest(getActivity(), weatherCallback, pdialog, otherCity);
		return v;
	}

	public void showCurrentWeather(WeatherInfo weatherInfo) {

		if (weatherInfo != null) {
			String cityName = weatherInfo.getCityName();
			AppLog.logDebug(5, "WeatherOtherCityFragment", "cityName:" + cityName);
			cityNameView.setText(cityName);
			conditionView.setText(weatherInfo.getCondition());
			humidityView.setText(getString(R.string.humidity) + " " + weatherInfo.getHumidity());

			// In Celsius mode only the current temperature is rounded; high and low are shown as
			// the stored strings. For example, "21.6" becomes "22°C".
			if (AppSharedPreferences.isShowWeatherInCelcius(getActivity())) {
				float floattemp = Float.parseFloat(weatherInfo.getTempC());
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(0);
				tempView.setText(df.format(floattemp) + degreeSign + "C");
				highTempView.setText(getString(R.string.temp_h) + weatherInfo.getHighTemp() + degreeSign);
				lowTempView.setText(getString(R.string.temp_l) + weatherInfo.getLowTemp() + degreeSign);
			} else {
				// Fahrenheit mode converts all three values. For example, a current temperature of
				// "25" becomes "77°F".
				tempView.setText(WeatherUtils.toFahrenheitString(weatherInfo.getTempC()) + degreeSign + "F");
				highTempView.setText(getString(R.string.temp_h) + WeatherUtils.toFahrenheitString(weatherInfo.getHighTemp()) + degreeSign);
				lowTempView.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(weatherInfo.getLowTemp()) + degreeSign);
			}

			lastUpdatedView.setText(getString(R.string.last_updated) + " " + weatherInfo.getLastUpdated());
			String icon1 = WeatherUtils.describeCondition(getActivity(), weatherInfo.getIcon());
			icon1View.setText(icon1);

			/* Analytics */
			Map<String, String> params = new HashMap<String, String>();
			params.put("Action", "Another City");
			params.put("City_Name", cityName);

			AnalyticsTracker.logEvent("Weather", params);
		}

	}

	/**
	 * Fills the three forecast slots from list items 0, 1 and 2 and ignores any items after the
	 * third. A list with fewer than three items throws IndexOutOfBoundsException, which the
	 * callback catches and logs.
	 */
	public void showForecast(ArrayList<WeatherInfo> weatherForecastInfo) {
		if (weatherForecastInfo != null) {
			AppLog.logDebug(5, "WeatherOtherCityFragment", "forcastweatherItemList size:" + weatherForecastInfo.size());
			WeatherInfo day2Info = weatherForecastInfo.get(0);
			icon2View.setText(WeatherUtils.describeCondition(getActivity(), day2Info.getIcon()));
			forecastDay1View.setText(WeatherUtils.localizeDay(getActivity(), day2Info.getWeekday()));

			WeatherInfo day3Info = weatherForecastInfo.get(1);
			icon3View.setText(WeatherUtils.describeCondition(getActivity(), day3Info.getIcon()));
			forecastDay2View.setText(WeatherUtils.localizeDay(getActivity(), day3Info.getWeekday()));

			WeatherInfo day4Info = weatherForecastInfo.get(2);
			icon4View.setText(WeatherUtils.describeCondition(getActivity(), day4Info.getIcon()));
			forecastDay3View.setText(WeatherUtils.localizeDay(getActivity(), day4Info.getWeekday()));

			// Each forecast label shows low then high, e.g. temp_l + "12°/" + temp_h + "20°".
			if (AppSharedPreferences.isShowWeatherInCelcius(getActivity())) {
				forecastTemp1View.setText(getString(R.string.temp_l) + day2Info.getLowTemp() + degreeSign + "/" + getString(R.string.temp_h)
						+ day2Info.getHighTemp() + degreeSign);
				forecastTemp2View.setText(getString(R.string.temp_l) + day3Info.getLowTemp() + degreeSign + "/" + getString(R.string.temp_h)
						+ day3Info.getHighTemp() + degreeSign);
				forecastTemp3View.setText(getString(R.string.temp_l) + day4Info.getLowTemp() + degreeSign + "/" + getString(R.string.temp_h)
						+ day4Info.getHighTemp() + degreeSign);
			} else {
				forecastTemp1View.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(day2Info.getLowTemp()) + degreeSign + "/"
						+ getString(R.string.temp_h) + WeatherUtils.toFahrenheitString(day2Info.getHighTemp()) + degreeSign);
				forecastTemp2View
						.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(day3Info.getLowTemp()) + degreeSign + "/" + getString(
								R.string.temp_h) + WeatherUtils.toFahrenheitString(day3Info.getHighTemp()) + degreeSign);
				forecastTemp3View
						.setText(getString(R.string.temp_l) + WeatherUtils.toFahrenheitString(day4Info.getLowTemp()) + degreeSign + "/" + getString(
								R.string.temp_h) + WeatherUtils.toFahrenheitString(day4Info.getHighTemp()) + degreeSign);
			}

		}
	}

	Calendar c = Calendar.getInstance();
	/**
	 * Created together with the fragment instance, so it already exists when onCreateView passes
	 * it to startRequest.
	 */
	WeatherRequestTask.ForecastListener weatherCallback = new WeatherRequestTask.ForecastListener() {

		@Override
		public void onForecastReceived(boolean isError, WeatherInfo weatherInfo, ArrayList<WeatherInfo> weatherForecastInfo) {
			// A request error only shows a dialog; the layout keeps whatever visibility it already
			// had.
			if (isError) {
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
				return;
			}
			// A null forecast list leaves the views untouched, even when current weather arrived.
			if (weatherForecastInfo != null) {

				AppLog.logDebug(5, "WeatherOtherCityFragment", "Result : " + weatherForecastInfo);
				// Any exception while filling the views, such as a non-numeric temperature or a
				// short forecast list, is logged and swallowed, so the screen may be left partly
				// filled.
				try {
					// A missing city name counts as no result: the error message is shown and the
					// weather layout is hidden.
					if (weatherInfo.getCityName() != null) {
						showCurrentWeather(weatherInfo);
						// Show forecast data in the user interface
						showForecast(weatherForecastInfo);
						errorMessageView.setVisibility(View.GONE);
						weatherLayout.setVisibility(View.VISIBLE);
					} else {
						errorMessageView.setVisibility(View.VISIBLE);
						weatherLayout.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					AppLog.logWarning(5, "WeatherOtherCityFragment", e);
				}
			}
		}
	};

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Required for onPrepareOptionsMenu to be called; that method then clears the menu, so the
		// host's items are hidden here.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		// The cast fails if the host is not MainActivity. The exception is logged and the drawer
		// is left as it was.
		try {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setDrawerEnabled(false);
		} catch (Exception e) {
			AppLog.logWarning(5, "WeatherOtherCityFragment", e);
		}
		iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "weather.ttf");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
	}
}

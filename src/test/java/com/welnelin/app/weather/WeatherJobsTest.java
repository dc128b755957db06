/*
 * Drives weather from the action bar's weather item in MainActivity under Robolectric, with a test
 * backend and a local weather server that records request paths in weather.requests. setUp starts
 * both servers, registers a user and clears two static flags of the app, LocationHelper.resolving
 * and, through reflection, WeatherRequestTask's running, because static state outlives one test in
 * a shared JVM. Tests either feed a location through the shadow LocationManager or store a city
 * and weather with storedWeather(), then call start() and open the screen by clicking the item's
 * parent view. Screen values are read by view id through text() and temperatures(), and the
 * forecast day names are computed by nextDays().
 */
package com.welnelin.app.weather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.WeatherServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** Weather from the action bar's weather item, against the weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {

    /**
     * Recreated in each setUp; requests lists the paths asked for in order, and down makes the
     * server unreachable.
     */
    private WeatherServer weather;
    private Application app;
    /**
     * Replaced by every start(), so a test can start the activity again after changing stored
     * state.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend backend = Backend.start();
        weather = WeatherServer.start();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.registeredUser(app, backend, 10f);
        // static guards of the app that an earlier test in this JVM may have left set (a new process starts clear)
        LocationHelper.resolving = false;
        // The field is static, so set takes a null receiver; setAccessible lets reflection write
        // it.
        Field running = WeatherRequestTask.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
    }

    @Test
    public void weatherWhereTheUserIs() throws Exception {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Permission, location and the network provider are all enabled before the location is fed
        // in, and all of it happens before the weather item is clicked.
        shadowOf(locations).simulateLocation(location(51.5, -0.12));
        TextView item = main.findViewById(R.id.weatherMenuText);
        assertNotEquals(Typeface.DEFAULT, item.getTypeface());

        ((View) item.getParent()).performClick();
        AppTestSupport.waitFor("the weather screen", () -> screen() instanceof WeatherFragment);
        // Exactly one request, with the location placed in the path as "lat,lon" just as the
        // values were given.
        assertEquals(Arrays.asList("/api/YOUR_WUNDERGROUND_API_KEY/forecast/conditions/q/51.5,-0.12.json"), weather.requests);
        // The same "lat,lon" string is saved as the user's weather city.
        assertEquals("51.5,-0.12", AppSharedPreferences.getWeatherCity(app));
        assertEquals(app.getString(R.string.weather_partialy_cloudy) + " 15°C", item.getText().toString());
        assertEquals("London, United Kingdom", WeatherUtils.loadDailyWeather(app).getCityName());
        assertEquals(3, WeatherUtils.loadForecastWeather(app).size());
        String[] days = nextDays();
        assertEquals("London, United Kingdom", text(R.id.weatherLocation));
        // Order follows temperatures(): current, high, low, humidity, then a day name with
        // low/high for each of three days.
        assertEquals("15°C H: 16° L: 9° Humidity: 72% " + days[0] + " L: 8°/H: 13° " + days[1] + " L: 7°/H: 12° "
                + days[2] + " L: 8°/H: 15°", temperatures());
        assertEquals(app.getString(R.string.weather_rainy), text(R.id.weatherIcon2));

        // the unit switch in the screen's menu
        Toolbar toolbar = AppTestSupport.find(main.getWindow().getDecorView(), Toolbar.class);
        assertEquals("Fahrenheit", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
        // Runs the unit switch the way a menu tap would, and idling lets the screen redraw before
        // it is read.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(getMainLooper()).idle();
        assertFalse(AppSharedPreferences.isShowWeatherInCelcius(app));
        // 15°C would convert to 59°F, yet 58°F is expected, so the Fahrenheit values do not come
        // from the rounded Celsius ones.
        assertEquals("58°F H: 61° L: 48° Humidity: 72% " + days[0] + " L: 46°/H: 55° " + days[1] + " L: 45°/H: 54° "
                + days[2] + " L: 46°/H: 59°", temperatures());
        // The title now names the other unit.
        assertEquals("Celsius", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
    }

    @Test
    public void weatherOfAnotherCity() throws Exception {
        // The stored weather is in place before start(), so opening the screen needs no request.
        storedWeather();
        start();
        openWeather();
        assertEquals("Oslo, Norway", text(R.id.weatherLocation));
        assertTrue("the stored weather, not fetched", weather.requests.isEmpty());

        main.findViewById(R.id.setAnotherWeatherCity).performClick();
        shadowOf(getMainLooper()).idle();
        ListView cities = search("par");
        // The search "par" lists two cities, in this order.
        assertEquals("Paris, France Paramaribo, Suriname", AppTestSupport.texts(cities));
        shadowOf(cities).performItemClick(0);
        AppTestSupport.waitFor("Paris' weather", () -> screen() instanceof WeatherOtherCityFragment
                && "Paris, France".equals(text(R.id.weatherLocation)));
        // The city search goes first with the typed query, and then the forecast is fetched by
        // that city's coordinates.
        assertEquals(Arrays.asList("/aq?query=par", "/api/YOUR_WUNDERGROUND_API_KEY/forecast/conditions/q/48.86,2.35.json"),
                weather.requests);
        String[] days = nextDays();
        assertEquals("21°C H: 24° L: 13° Humidity: 48% " + days[0] + " L: 14°/H: 22° " + days[1] + " L: 12°/H: 19° "
                + days[2] + " L: 11°/H: 20°", temperatures());
        assertEquals(app.getString(R.string.weather_sunny), text(R.id.weatherIcon1));
        // Viewing another city does not overwrite the stored own city.
        assertEquals("the user's own city stays", "59.91,10.75", AppSharedPreferences.getWeatherCity(app));
    }

    @Test
    public void offlineWithAndWithoutStoredWeather() throws Exception {
        // Offline is set before start(), so nothing can be fetched from the first moment.
        offline();
        start();
        ((View) main.findViewById(R.id.weatherMenuText).getParent()).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.internet_not_available), AppTestSupport.dialogMessage());
        // The container may hold no fragment at all, so null also passes.
        assertTrue(screen() == null || !(screen() instanceof WeatherFragment));

        // stored weather shows in the item at the next start and opens without the network
        storedWeather();
        // A second start() while still offline picks up the weather stored just before.
        start();
        // The stored "-7.8" is shown rounded to -8°C.
        assertEquals(app.getString(R.string.weather_snowy) + " -8°C", text(R.id.weatherMenuText));
        openWeather();
        assertEquals("Oslo, Norway", text(R.id.weatherLocation));
        assertEquals("-8°C", text(R.id.weatherTemp1));
    }

    @Test
    public void aPlaceTheServiceDoesNotKnow() throws Exception {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This location gets one request, and the screen shows the error view in place of the
        // weather layout.
        shadowOf(locations).simulateLocation(location(0.0, -30.0));
        openWeather();
        assertEquals(1, weather.requests.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_message).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.weatherLayout).getVisibility());
    }

    @Test
    public void citySearchWithoutMatchOrNetwork() throws Exception {
        storedWeather();
        start();
        openWeather();
        main.findViewById(R.id.setAnotherWeatherCity).performClick();
        shadowOf(getMainLooper()).idle();
        // No match still fills the adapter, with one row holding the no-match text, so search()
        // stops waiting.
        assertEquals(app.getString(R.string.txt_no_matching_city_found), AppTestSupport.texts(search("zz")));

        offline();
        ((EditText) main.findViewById(R.id.searchWeatherCity)).setText("Lon");
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.internet_not_available), AppTestSupport.dialogMessage());
        // The count stays at 1, the "zz" search, because the offline search is stopped by the
        // device check before any request.
        assertEquals(1, weather.requests.size());
    }

    // ---------------------------------------------------------------------------------------------

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idle so work the activity posts during setup runs before the test reads views.
        shadowOf(getMainLooper()).idle();
    }

    private Fragment screen() {
        // The fragment currently shown in the main container, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void openWeather() throws InterruptedException {
        ((View) main.findViewById(R.id.weatherMenuText).getParent()).performClick();
        AppTestSupport.waitFor("the weather screen", () -> screen() instanceof WeatherFragment);
    }

    /** No network: the device says so (the app checks before some requests) and the service can't be reached. */
    private void offline() {
        weather.down = true;
        // Both are needed because the app checks the device network only before some requests; the
        // others then hit the unreachable server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Types the text in the city search and waits for the list of cities. */
    private ListView search(String text) throws InterruptedException {
        ((EditText) main.findViewById(R.id.searchWeatherCity)).setText(text);
        ListView cities = main.findViewById(R.id.cityFilteredList);
        // Waits for the adapter to be set and to hold at least one row, because the search answers
        // asynchronously.
        AppTestSupport.waitFor("the cities", () -> cities.getAdapter() != null && cities.getAdapter().getCount() > 0);
        return cities;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Weather an earlier run fetched and stored, for the city it stored. */
    private void storedWeather() {
        // Stored in the same "lat,lon" form the location flow saves.
        AppSharedPreferences.saveWeatherCity(app, "59.91,10.75");
        WeatherInfo today = new WeatherInfo("-7.8", "snow", "Mon", "-9", "-5");
        today.setCityName("Oslo, Norway");
        today.setCondition("Snow");
        today.setHumidity("81%");
        today.setLastUpdated("Mon, 14 Dec 2026 09:00:00 +0000");
        WeatherUtils.saveDailyWeather(app, today);
        // Three forecast entries in a mutable list, matching the three forecast days the screen
        // shows.
        WeatherUtils.saveForecastWeather(app, new ArrayList<>(Arrays.asList(new WeatherInfo("-3.2", "fog", "Tue", "-5", "0"),
                new WeatherInfo("-3.2", "cloudy", "Wed", "-4", "1"), new WeatherInfo("-3.2", "clear", "Thu", "-3", "2"))));
    }

    /** The short names of the next three days, as the forecast shows them. */
    private static String[] nextDays() {
        String[] days = new String[3];
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            // The day is advanced before it is formatted, so days[0] is tomorrow and days[2] is
            // three days ahead.
            day.add(Calendar.DAY_OF_YEAR, 1);
            // The US locale fixes English short day names whatever the device locale.
            days[i] = new SimpleDateFormat("EEE", Locale.US).format(day.getTime());
        }
        return days;
    }

    /** The screen's temperatures, humidity and forecast days, in order. */
    private String temperatures() {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.weatherTemp1, R.id.weatherTemperatureHigh, R.id.weatherTemperatureLow,
                R.id.humidity_details_field, R.id.weatherDay2, R.id.weatherTemp2, R.id.weatherDay3, R.id.weatherTemp3,
                R.id.weatherDay4, R.id.weatherTemp4}) {
            out.append(text(id)).append(' ');
        }
        // Each value is followed by a space, and trim drops the last one.
        return out.toString().trim();
    }

    private String text(int id) {
        View view = main.findViewById(id);
        // Returns null for an id not in the current layout; any view that is found is assumed to
        // be a TextView.
        return view == null ? null : ((TextView) view).getText().toString();
    }
}

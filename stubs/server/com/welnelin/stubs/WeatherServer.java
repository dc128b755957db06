// Stand-in for the weather service (Weather Underground), which can't be had: HTTPS on its own loopback address
// (127.0.0.3:443; api.wunderground.com and autocomplete.wunderground.com reach it through stubs/hosts) answering
// from the cities in stubs/server/weather.json:
// - GET /api/<key>/forecast/conditions/q/<query>.json: the current conditions and the four-day forecast of the
//   city nearest to "lat,long" (within a degree), or of the city whose name starts with the query; dates from
//   today. No match: the service's querynotfound error.
// - GET /aq?query=<text>: the cities whose name starts with the text, as RESULTS [{name, type, c, ll}].
// While `down` is set it answers 503, as when the service can't be reached.
// TLS uses stubs/server/keystore.p12 like the backend stand-in; the JVM trusts it through stubs/server/truststore.p12.
package com.welnelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class WeatherServer {

    public static final String HOST = "127.0.0.3";
    public static final int PORT = 443;

    private static WeatherServer instance;

    /** While set, every request is answered 503, as when the service can't be reached. */
    public volatile boolean down;
    /** The path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final JSONArray cities;

    /** Starts the server once for this JVM; later calls hand back the running one with its request log cleared. */
    public static synchronized WeatherServer start() throws Exception {
        if (instance == null) {
            WeatherServer server = new WeatherServer();
            server.listen();
            instance = server;
        }
        instance.requests.clear();
        instance.down = false;
        return instance;
    }

    private WeatherServer() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/weather.json")), StandardCharsets.UTF_8);
        cities = new JSONObject(data).getJSONArray("cities");
    }

    private void listen() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Backend.serverTls()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::forecast);
        server.createContext("/aq", this::autocomplete);
        server.start();
    }

    private void forecast(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        if (down) {
            send(exchange, 503, "Service Unavailable");
            return;
        }
        int q = path.indexOf("/q/");
        String query = q < 0 ? "" : path.substring(q + 3).replaceFirst("\\.json$", "");
        try {
            JSONObject city = find(query);
            JSONObject reply = new JSONObject().put("response", new JSONObject().put("version", "0.1"));
            if (city == null) {
                reply.getJSONObject("response").put("error", new JSONObject().put("type", "querynotfound")
                        .put("description", "No cities match your search query"));
            } else {
                reply.put("current_observation", conditions(city)).put("forecast", forecast(city));
            }
            send(exchange, 200, reply.toString());
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void autocomplete(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
        if (down) {
            send(exchange, 503, "Service Unavailable");
            return;
        }
        try {
            String text = "";
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    if (part.startsWith("query=")) text = URLDecoder.decode(part.substring(6), "UTF-8");
                }
            }
            JSONArray results = new JSONArray();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                String name = city.getString("name");
                if (!text.trim().isEmpty() && name.toLowerCase(Locale.ROOT).startsWith(text.trim().toLowerCase(Locale.ROOT))) {
                    results.put(new JSONObject().put("name", name).put("type", "city")
                            .put("c", name.substring(name.indexOf(", ") + 2)).put("ll", city.getString("ll")));
                }
            }
            send(exchange, 200, new JSONObject().put("RESULTS", results).toString());
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    /** The city nearest to "lat,long" (within a degree either way), or the first whose name starts with the query. */
    private JSONObject find(String query) throws Exception {
        String[] latLong = query.split(",");
        JSONObject best = null;
        try {
            if (latLong.length == 2) {
                double lat = Double.parseDouble(latLong[0].trim());
                double lon = Double.parseDouble(latLong[1].trim());
                double nearest = 1.0;
                for (int i = 0; i < cities.length(); i++) {
                    String[] ll = cities.getJSONObject(i).getString("ll").split(" ");
                    double distance = Math.max(Math.abs(Double.parseDouble(ll[0]) - lat), Math.abs(Double.parseDouble(ll[1]) - lon));
                    if (distance <= nearest) {
                        nearest = distance;
                        best = cities.getJSONObject(i);
                    }
                }
                return best;
            }
        } catch (NumberFormatException e) {
            // not coordinates: a name
        }
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (!query.isEmpty() && city.getString("name").toLowerCase(Locale.ROOT).startsWith(query.toLowerCase(Locale.ROOT))) {
                return city;
            }
        }
        return null;
    }

    private static JSONObject conditions(JSONObject city) throws Exception {
        JSONObject current = city.getJSONObject("current");
        String[] ll = city.getString("ll").split(" ");
        return new JSONObject()
                .put("display_location", new JSONObject().put("full", city.getString("name"))
                        .put("latitude", ll[0]).put("longitude", ll[1]))
                .put("observation_time_rfc822", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                        .format(Calendar.getInstance().getTime()))
                .put("weather", current.getString("weather"))
                .put("temp_c", current.getDouble("temp_c"))
                .put("temp_f", Math.round(current.getDouble("temp_c") * 9 / 5 + 32))
                .put("relative_humidity", current.getString("relative_humidity"))
                .put("icon", current.getString("icon"));
    }

    private static JSONObject forecast(JSONObject city) throws Exception {
        JSONArray days = city.getJSONArray("forecast");
        JSONArray forecastDays = new JSONArray();
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            forecastDays.put(new JSONObject()
                    .put("date", new JSONObject()
                            .put("pretty", new SimpleDateFormat("h:mm a z 'on' MMMM d, yyyy", Locale.US).format(day.getTime()))
                            .put("weekday_short", new SimpleDateFormat("EEE", Locale.US).format(day.getTime())))
                    .put("period", i + 1)
                    .put("high", temperature(d.getInt("high")))
                    .put("low", temperature(d.getInt("low")))
                    .put("conditions", d.getString("conditions"))
                    .put("icon", d.getString("icon")));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return new JSONObject().put("simpleforecast", new JSONObject().put("forecastday", forecastDays));
    }

    private static JSONObject temperature(int celsius) throws Exception {
        return new JSONObject().put("celsius", String.valueOf(celsius))
                .put("fahrenheit", String.valueOf(Math.round(celsius * 9 / 5.0 + 32)));
    }

    private static void send(HttpExchange exchange, int status, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            // the app went away
        }
    }
}

package com.welnelin.app.weather;

/**
 * One city from the weather autocomplete search: its display name and its coordinates as the
 * service gives them ("lat long").
 */
public class CityResult {
    private final String cityName;
    private final String latLong;

    public CityResult(String cityName, String latLong) {
        this.cityName = cityName;
        this.latLong = latLong;
    }

    public String getCityName() {
        return cityName;
    }

    public String getLatLong() {
        return latLong;
    }
}

/*
 * Plain mutable holder for one day's weather as strings. WeatherRequestTask fills the current-day
 * instance through its setters and builds each forecast day with the five-argument constructor.
 * WeatherFragment then reads these values back, converting the Celsius strings when Fahrenheit is
 * chosen.
 */
package com.welnelin.app.weather;

public class WeatherInfo {

    private String condition;
    /**
     * Celsius temperature text. WeatherFragment parses it with Float.parseFloat, so it must be
     * numeric for the Celsius display to work.
     */
    private String tempC;
    private String icon;
    private String humidity;
    private String lastUpdated;
    private String extraInfo;
    private long timestamp;
    private long updatedTimestamp;
    private String weekday;
    /**
     * Low and high are Celsius strings that WeatherFragment prints unchanged in Celsius mode.
     */
    private String lowTemp;
    private String highTemp;
    private String cityName;

    public WeatherInfo() {
    }

    /**
     * The first argument goes into tempC. Condition, humidity, city name and last-updated stay
     * null and both timestamps stay zero, so forecast entries carry only these five values.
     */
    public WeatherInfo(String temp, String icon, String weekday, String lowTemp, String highTemp) {
        this.tempC = temp;
        this.icon = icon;
        this.weekday = weekday;
        this.lowTemp = lowTemp;
        this.highTemp = highTemp;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setUpdatedTimestamp(long updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getTempC() {
        return tempC;
    }

    public void setTempC(String temp) {
        this.tempC = temp;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Stores the text shown by WeatherFragment as the condition line.
     */
    public void setCondition(String discription) {
        this.condition = discription;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extra) {
        this.extraInfo = extra;
    }

    public String getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(String lowTemp) {
        this.lowTemp = lowTemp;
    }

    public String getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(String highTemp) {
        this.highTemp = highTemp;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }
}

/*
 * Gson target for a current-conditions JSON object, where most readings are MetricWrapper, so a
 * value is reached as field.metric.value with its unit as a string. JSON fields that are absent
 * leave objects null and primitive fields 0 or false.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * CurrentConditions model
 */
@SuppressWarnings("serial")
public class CurrentConditions implements Serializable {
	@SerializedName("EpochTime")
	public long epochTime;
	@SerializedName("WeatherIcon")
	public int weatherIcon;
	@SerializedName("isDateTime")
	public boolean isDateTime;
	@SerializedName("WeatherText")
	public String weatherText;
	/**
	 * Kept as a String, so callers parse it before doing arithmetic.
	 */
	@SerializedName("RelativeHumidity")
	public String relativeHumidity;
	@SerializedName("Temperature")
	public MetricWrapper temperature;
	@SerializedName("ApparentTemperature")
	public MetricWrapper apparentTemperature;
	@SerializedName("RealFeelTemperature")
	public MetricWrapper realFeelTemperature;
	@SerializedName("RealFeelTemperatureShade")
	public MetricWrapper realFeelTemperatureShade;
	@SerializedName("Wind")
	public Wind wind;
	@SerializedName("WindGust")
	public Wind windGust;
	@SerializedName("DewPoint")
	public MetricWrapper dewPoint;
	@SerializedName("WetBulbTemperature")
	public MetricWrapper wetBulbTemperature;
	@SerializedName("Precip1hr")
	public MetricWrapper precip1hr;
	@SerializedName("Past24HourTemperatureDeparture")
	public MetricWrapper past24HourTemperatureDeparture;
	@SerializedName("WindChillTemperature")
	public MetricWrapper windChillTemperature;
	@SerializedName("LocalObservationDateTime")
	public String localObservationDateTime; // date time string
	@SerializedName("Visibility")
	public MetricWrapper visibility;
	@SerializedName("ObstructionsToVisibility")
	public String obstructionsToVisibility;
	@SerializedName("Pressure")
	public MetricWrapper pressure;
	@SerializedName("PressureTendency")
	public PressureTendency pressureTendency;
    @SerializedName("Ceiling")
    public MetricWrapper ceiling;
	/**
	 * An absent CloudCover reads as 0, the same as a reported 0.
	 */
	@SerializedName("CloudCover")
	public int cloudCover;
	/**
	 * Absent UVIndex likewise reads as 0, while textUVIndex stays null.
	 */
	@SerializedName("UVIndex")
	public int indexUV;
	@SerializedName("UVIndexText")
	public String textUVIndex;
	/**
	 * Typed as Object, so Gson fills each element with generic maps, lists, strings or numbers
	 * instead of a model class.
	 */
	@SerializedName("Photos")
	public ArrayList<Object> photos;
}

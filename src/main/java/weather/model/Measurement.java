/*
 * Gson model for a single reading, keeping Value and Unit both as strings, so numbers need
 * parsing.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Measurement implements Serializable {
	@SerializedName("Value")
	public String value;
	@SerializedName("Unit")
	public String unit;
}

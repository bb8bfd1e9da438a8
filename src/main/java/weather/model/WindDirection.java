/*
 * Gson model for wind direction, keeping degrees and localized text both as strings.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class WindDirection implements Serializable {
	@SerializedName("Degrees")
	public String degrees;
	@SerializedName("Localized")
	public String localized;
}

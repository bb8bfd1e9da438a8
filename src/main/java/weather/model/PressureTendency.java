/*
 * Gson model for the PressureTendency object, keeping its localized text and code as strings.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PressureTendency implements Serializable {
	@SerializedName("LocalizedText")
	public String localizedText;
	@SerializedName("Code")
	public String code;
}

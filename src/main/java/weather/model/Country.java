/*
 * Gson model for a location's Country JSON object, keeping only its LocalizedName field.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Country Model Class
 */
@SuppressWarnings("serial")
public class Country implements Serializable {
	@SerializedName("LocalizedName")
	public String localizedName;

}

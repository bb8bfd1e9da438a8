/*
 * Gson model holding the LocalizedName field of a location's AdministrativeArea JSON object.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AdministrativeArea implements Serializable {
	@SerializedName("LocalizedName")
	public String localizedName;
}

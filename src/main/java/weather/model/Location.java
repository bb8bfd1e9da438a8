/*
 * Gson model for a location JSON object with its key, English and localized names, and nested
 * Country and AdministrativeArea objects holding localized names.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Location Model Class
 */
@SuppressWarnings("serial")
public class Location implements Serializable {
	@SerializedName("Key")
	public String key;
	@SerializedName("EnglishName")
	public String englishName;
	@SerializedName("LocalizedName")
	public String localizedName;
	@SerializedName("Country")
	public Country country;
	@SerializedName("AdministrativeArea")
	public AdministrativeArea administrativeArea;
}

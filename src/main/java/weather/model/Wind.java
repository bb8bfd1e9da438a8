/*
 * Gson model for a wind object: a direction plus a speed read through MetricWrapper.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Wind implements Serializable {
	@SerializedName("Direction")
	public WindDirection direction;
	@SerializedName("Speed")
	public MetricWrapper speed;
}

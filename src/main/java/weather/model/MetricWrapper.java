/*
 * Gson wrapper taking only the Metric object of a reading; any sibling fields are dropped.
 */
package weather.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MetricWrapper implements Serializable {
	@SerializedName("Metric")
	public Measurement metric;
}

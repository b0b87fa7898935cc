/*
 * Serializable position with latitude, longitude, an integer level and a timestamp that stays -1
 * when the three-argument constructor is used. There are no setters, so values are fixed at
 * construction. For example, new Location(37.5, 127.0, 2).toString() gives "-1 37.500000
 * 127.000000 2".
 */
package ipin2014.competition.common.protocol;

import java.io.Serializable;
import java.util.Locale;

public final class Location implements Serializable {
	private static final long serialVersionUID = -8505186288939858021L;

	private double lat;
	private double lng;
	private int lvl;
	private long timestamp = -1;

	public Location(double lat, double lng, int lvl) {
		this.lat = lat;
		this.lng = lng;
		this.lvl = lvl;
	}

	public Location(double lat, double lng, int lvl, long timestamp) {
		this.lat = lat;
		this.lng = lng;
		this.lvl = lvl;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getLat() { return lat; }
	public double getLng() { return lng; }
	public int getLvl() { return lvl; }

	@Override
	public String toString() {
		return String.format(Locale.KOREAN, "%d %f %f %d", timestamp, lat, lng, lvl);
	}
}

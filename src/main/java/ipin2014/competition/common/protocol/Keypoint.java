/*
 * Serializable protocol record for a numbered spot with speech text, whose TTS script is just the
 * spot number as a decimal.
 */
package ipin2014.competition.common.protocol;

import java.io.Serializable;
import java.util.Locale;

public class Keypoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public int spotId;
	public String speech;

	public Keypoint(int id) {
		spotId = id;
	}

	public int getId() { return spotId; }

	public String toTtsScript() {
		return String.format(Locale.KOREAN, "%d", spotId);
	}

}

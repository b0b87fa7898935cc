/*
 * Checks the text forms of the protocol classes.
 */
package ipin2014.competition.common.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolTest {
	@Test
	public void keypointSpeaksItsSpotId() {
		assertEquals("12", new Keypoint(12).toTtsScript());
	}

	@Test
	public void locationPrintsTimestampLatLngLvl() {
		// Without a timestamp, -1 is printed, followed by latitude and longitude to six decimals
		// and then the level.
		assertEquals("-1 37.500000 127.000000 2", new Location(37.5, 127.0, 2).toString());
		assertEquals("1400000000000 37.500000 127.000000 2",
				new Location(37.5, 127.0, 2, 1400000000000L).toString());
	}
}

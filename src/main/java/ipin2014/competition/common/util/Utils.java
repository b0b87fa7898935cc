package ipin2014.competition.common.util;

import java.io.Closeable;

public class Utils {
	private Utils() { throw new IllegalStateException(); }

	public static void cleanUpCloseable(Closeable ... o) {
		if (o == null) { return; }

		// Failures, including null entries, are swallowed so the remaining closeables still close.
		for (Closeable c: o) {
			try {
				c.close();
			} catch (Exception e) { }
		}
	}

	public static void handleException(Exception e) {
		e.printStackTrace(System.err);
	}
}

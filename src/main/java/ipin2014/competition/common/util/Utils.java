/*
 * Static helpers: closing resources while ignoring their failures, and printing exceptions to
 * standard error.
 */
package ipin2014.competition.common.util;

import java.io.Closeable;

public class Utils {
	/**
	 * Throws so the class cannot be instantiated, even by reflection.
	 */
	private Utils() { throw new IllegalStateException(); }

	public static void cleanUpCloseable(Closeable ... closeables) {
		if (closeables == null) { return; }

		for (Closeable c: closeables) {
			try {
				// A null element throws NullPointerException here, which the catch ignores like
				// any other failure, so the remaining elements still get closed.
				c.close();
			} catch (Exception e) { }
		}
	}

	public static void handleException(Exception e) {
		e.printStackTrace(System.err);
	}
}

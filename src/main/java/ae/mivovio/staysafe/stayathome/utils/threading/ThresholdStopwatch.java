/*
 * Logs a message prefixed with the elapsed time of the inherited Stopwatch, but only when that
 * time reaches the given threshold.
 */
package ae.mivovio.staysafe.stayathome.utils.threading;

import ae.mivovio.staysafe.stayathome.utils.logcat.Log;

public class ThresholdStopwatch extends Stopwatch {
	private final static String LOG_TAG = "ThresholdStopwatch";

	public void printIfOver(long timeMillis, String message) {
		final long elapsed = elapsed();
		if (elapsed >= timeMillis)
			Log.d(LOG_TAG, "(" + elapsed + ") " + message);
	}
}

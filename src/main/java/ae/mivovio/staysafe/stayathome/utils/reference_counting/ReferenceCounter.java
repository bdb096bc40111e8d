/*
 * A thread-safe counter: take returns true only for the first holder (0 to 1), and give returns
 * true once the count is back at 0, never dropping below 0.
 */
package ae.mivovio.staysafe.stayathome.utils.reference_counting;

public class ReferenceCounter {
	private int referenceCounter = 0;

	public synchronized boolean take() {
		return referenceCounter++ == 0;
	}

	public synchronized boolean give() {
		referenceCounter = Math.max(referenceCounter - 1, 0);
		return referenceCounter == 0;
	}

	public boolean takeOrGive(boolean take) {
		return take ? take() : give();
	}
}

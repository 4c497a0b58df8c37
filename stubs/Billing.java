/**
 * STAND-IN, NOT THE REAL THING. The game sells through the mobile operator's billing service,
 * which these machines do not have. This class takes its place so the shop can be built and
 * tested: it takes no payment, talks to nothing, and answers every purchase as not paid. Only a
 * test's own call to answerPaidForTests may make it answer paid (to reach the shop's "paid"
 * screen). It holds no keys and checks no licences.
 */
public final class Billing {
	private static boolean answerPaid = false;

	/**
	 * Asks to pay for the shop's offer number offer; true means paid.
	 */
	public static boolean buy(int offer) {
		return answerPaid;
	}

	/**
	 * For tests only: makes buy answer paid (true) or not paid (false, the default).
	 */
	static void answerPaidForTests(boolean paid) {
		answerPaid = paid;
	}
}

/**
 * Stand-in for the phone's billing service, which can't be had here. It is a plain stand-in:
 * every purchase comes back unpaid, so nothing offered for money is ever granted.
 */
final class Billing {
	static boolean purchase(int offer) {
		return false;
	}
}

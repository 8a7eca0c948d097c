/**
 * Holds LIMIT, fixed at 5 by initLimit when the interface initializes.
 */
interface Limits {
	int LIMIT = initLimit();

	static int initLimit() {
		return 5;
	}
}

package regex;

/**
 * Character tests on ASCII codes.
 */
public final class ASCII {

	/**
	 * True for the printable codes 0x20 (space) to 0x7E ('~'), false for every other code.
	 */
	public static boolean isPrint(int c) {
		return c >= 0x20 && c <= 0x7E;
	}
}

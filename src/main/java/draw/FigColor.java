package draw;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps six-digit hex colour codes to FIG user colour indices.
 */
public final class FigColor {

	// FIG user colors start from 32
	protected int nextColor = 32;
	protected HashMap<String, Integer> colors = new HashMap<String, Integer>();

	/**
	 * Inserts default colors
	 */
	public FigColor() {
		for (int i = 0; i <= Settings.WHITE; i++) {
			// Pre-increment means the eight defaults get indices 33 to 40, not starting at 32.
			this.colors.put(getColorCode(Settings.getColor(i)), ++nextColor);
		}
	}

	/**
	 * Returns string hex color code.
	 */
	static String colorCode(int c) {
		// Expects 0 to 255 and gives two lowercase hex digits, e.g. 171 gives "ab".
		int a = c / 16;
		int b = c % 16;

		String s = "";
		if (a <= 9)
			s += a;
		else
			// To hex letter
			s += (char) ('a' + (a - 10));

		if (b <= 9)
			s += b;
		else
			s += (char) ('a' + (b - 10));

		return s;
	}

	/**
	 * Returns string hex color code in format: ff0000
	 */
	static String getColorCode(Color color) {
		int r = color.getRed(), g = color.getGreen(), b = color.getBlue();
		return colorCode(r) + colorCode(g) + colorCode(b);
	}

	/**
	 * Returns color index for a color, or 0 if it is unknown
	 */
	public int getColor(Color color) {
		String code = getColorCode(color);

		Integer v = this.colors.get(code);
		if (v == null) {
			return 0;
		}

		return v;
	}

	@Override
	/**
	 * String colors in the following format.
	 * 
	 * 0 40 #010101
	 * 
	 * 0 41 #202020
	 */
	public String toString() {
		String s = "";

		// HashMap order is unspecified, so colour lines come out in no fixed order.
		Iterator<String> keys = this.colors.keySet().iterator();
		while (keys.hasNext()) {
			String code = keys.next();
			s += "0 " + this.colors.get(code) + " #" + code + "\r\n";
		}

		return s;
	}
}

/*
 * Holds the attributes of one arc and renders them through toString as a single space-separated
 * line in field order. For each arrow flag equal to 1, an indented line of arrow parameters
 * follows. Callers set the center, the three point coordinates and depth; every other field starts
 * with a default.
 */
package draw;

public class Arc {
	static final int object_code = 5;//Arc
	int sub_type = 1;
	int line_style = Settings.SOLID_LINE;
	int line_thickness = 1;//1p
	int pen_color = Settings.BLACK;
	int fill_color = Settings.BLACK;

	int depth;
	int pen_style = 1;

	int area_fill = -1;//Unfilled
	float style_val = 6.4f;//6.4p

	int cap_style = 0;//Butt cap
	int direction = 0;
	int forward_arrow = 1;//True: has forward arrow
	int backward_arrow = 0;//False: no backward arrow

	float center_x; //center of arc
	float center_y;
	int x1;
	int y1;
	int x2;
	int y2;
	int x3;
	int y3;

	int arrow_type = 1;
	int arrow_style = 1;//1: filled
	float arrow_thickness = 1;//1p point line
	float arrow_width = 7;
	float arrow_height = 10;

	@Override
	public String toString() {
		String s = object_code + " " + sub_type + " " + line_style + " " + line_thickness + " "
				+ pen_color + " " + fill_color + " " + depth + " " + pen_style + " " + area_fill + " "
				+ style_val + " " + cap_style + " " + direction + " " + forward_arrow + " " + backward_arrow + " "
				+ center_x + " " + center_y + " " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + x3 + " " + y3;
		// Both arrow lines reuse the same arrow_* fields, so forward and backward arrows share one
		// shape, and with both flags at 1 two identical lines follow. Only the value 1 emits a
		// line; any other flag value produces no arrow line.
		if (forward_arrow == 1) {
			s += "\r\n    " + arrow_type + " " + arrow_style + " " + arrow_thickness + " " + arrow_width + " " + arrow_height;
		}
		if (backward_arrow == 1) {
			s += "\r\n    " + arrow_type + " " + arrow_style + " " + arrow_thickness + " " + arrow_width + " " + arrow_height;
		}
		return s;
	}
}

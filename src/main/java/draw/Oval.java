/*
 * Holds a circle as a FIG ellipse record, object code 1, with equal radii and its bounding corners
 * as start and end points.
 */
package draw;

/**
 * 对应Oval图形对象的类。
 */
public class Oval {
    int object_code = 1;
    int sub_type = 1;
    int line_style;
    int thickness = 1;
    int pen_color = Settings.BLACK;
    int fill_color;
    int depth;
    int pen_style = 1;
    /**
     * fill_color, depth and area_fill start at 0; Node.toFigObjects sets the colors and the area
     * fill.
     */
    int area_fill;
    double style_val = 6.4;
    int direction = 1;
    int angle = 0;
    int center_x;
    int center_y;
    int radius_x;
    int radius_y;
    int start_x;
    int start_y;
    int end_x;
    int end_y;

    /**
     * Oval的构造器
     */
    public Oval(int x1, int y1, int r) {
        super();
        center_x = x1;
        center_y = y1;
        radius_x = radius_y = r;
        // Start and end are opposite corners of the bounding square: center (100,50) with r 13
        // gives (87,37) and (113,63).
        start_x = x1-r;
        start_y = y1-r;
        end_x = x1+r;
        end_y = y1+r;
    }

    @Override
    public String toString() {
        return object_code + " " + sub_type
        + " " + line_style
        + " " + thickness
        + " " + pen_color
        + " " + fill_color
        + " " + depth
        + " " + pen_style
        + " " + area_fill
        + " " + style_val
        + " " + direction
        + " " + angle
        + " " + center_x
        + " " + center_y
        + " " + radius_x
        + " " + radius_y
        + " " + start_x
        + " " + start_y
        + " " + end_x
        + " " + end_y;
    }


}

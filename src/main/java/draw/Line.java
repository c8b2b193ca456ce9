/*
 * Holds a two-point line with a forward arrow and writes it as one polyline record of the FIG
 * drawing format.
 */
package draw;

/**
 * 对应 Line 图形对象的类。
 */
public class Line {
    /**
     * FIG object code 2 marks a polyline; line_style left at 0 equals Settings.SOLID_LINE, and
     * area_fill -1 means no fill.
     */
    int object_code = 2;
    int sub_type = 1;
    int line_style;
    int thickness = 1;
    int pen_color = Settings.BLACK;
    int fill_color = Settings.WHITE;
    int depth = 800;
    int pen_style = 1;
    int area_fill = -1;
    double style_val = 1;
    int join_style = 0;
    int cap_style = 0;
    int radius = 12;
    int forward_arrow = 1;
    int backward_arrow = 0;
    int npoints = 2;

    int x1,y1;
    int x2,y2;

    /**
     * 构造器
     */
    public Line(int x1, int y1, int x2, int y2) {
        super();
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public String toString() {
        // Writes the header fields, then a line break and indent, then one arrow-parameter row for
        // each arrow flag equal to 1 (forward only by default), then the two end points, which
        // npoints 2 counts.
        return object_code + " " +
            sub_type + " " +
            line_style  + " " +
            thickness   + " " +
            pen_color   + " " +
            fill_color  + " " +
            depth       + " " +
            pen_style   + " " +
            area_fill   + " " +
            style_val   + " " +
            join_style  + " " +
            cap_style   + " " +
            radius      + " " +
            forward_arrow   + " " +
            backward_arrow  + " " +
            npoints         + "\r\n       " +
            (forward_arrow == 1? "  1 1 1.0 7.00 10.00\r\n": "")+
            (backward_arrow == 1? "  1 1 1.0 7.00 10.00\r\n": "")+
            x1 + " " + y1 + " " + x2 + " " + y2;
    }

}

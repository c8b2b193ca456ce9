/*
 * Holds an edge's point list as a FIG polyline record with sub type 3, a closed polygon, and
 * writes it with the points wrapped over several lines.
 */
package draw;

/**
 * 对应边（Edge）图形对象部分的类。
 */
public class Polygon {

    int object_code = 2;
    int sub_type = 3;
    int line_style = Settings.SOLID_LINE;
    int thickness = 1;
    int pen_color = Settings.BLACK;
    int fill_color = Settings.BLACK;
    int depth = 800;
    int pen_style = 1;
    int area_fill = -1;
    double style_val = 6.4;
    int join_style = 0;
    int cap_style = 0;
    int radius = 12;
    int forward_arrow = 0;
    int backward_arrow = 0;
    int npoints;
    int[][] points;

    /**
     * 构造器。
     */
    public Polygon(int[][] points) {
        super();
        // npoints follows the array length; the array is kept as given, so later changes to it
        // show up in toString. Each row is read as an x,y pair.
        npoints = points.length;
        this.points = points;
    }

    /**
     * 对于Fig文件内容序列化。
     */
    @Override
    public String toString() {
        String str = object_code + " " +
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
        npoints;

        int count = 0;
        for (int p = 0; p < points.length; p++){
            // Starts a new indented line before every fourth pair: six points give one line of
            // four pairs and one of two.
            if (count == 0)
                str += "\r\n       ";
            str += " " + points[p][0] + " " + points[p][1];
            count++;
            if (count == 4)
                count = 0;
        }

        return str;
    }

}

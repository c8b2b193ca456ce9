/*
 * Holds a label as a FIG text record, object code 4, with sub type 0, so x and y are the left end
 * of the baseline.
 */
package draw;

/**
 * 对应Text图形对象的类。
 */
public class Text {
    int object = 4;
    int sub_type = 0;
    int color = Settings.BLACK;
    int depth;
    int pen_style = 1;
    int font = 0;
    int font_size;
    float angle = 0;
    /**
     * Flag 4 selects PostScript fonts, where font 0 is Times Roman.
     */
    int font_flags = 4;
    int height;
    int length;
    int x;
    int y;
    String string;

    /**
     * Text的构造器
     */
    public Text(int x, int y, String string, int font_size, int width, int depth) {
        super();
        this.x = x;
        this.y = y;
        // Appends the literal backslash-001 sequence that ends a FIG text string.
        this.string = string + "\\001";
        this.font_size = font_size;
        // Stored as the font size: a FIG text height is never negative.
        height = font_size;
        length = width;
        this.depth = depth;
    }

    @Override
    public String toString() {
        return object + " " + sub_type
 + " " + color
 + " " + depth
 + " " + pen_style
 + " " + font
 + " " + font_size
 + " " + angle
 + " " + font_flags
 + " " + height
 + " " + length
 + " " + x
 + " " + y
 + " " + string;

    }

}

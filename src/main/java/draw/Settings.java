/*
 * Keeps the drawing settings as mutable static fields and maps the integer color codes used by
 * nodes and FIG objects to AWT colors. NODE_INTERVAL and DEFAULT_ARC_HEIGHT are computed once when
 * the class loads, as 70 and 28, and do not follow later changes to GRID_SIZE or FONT_SIZE.
 */
package draw;

import java.awt.Color;

/**
* 关于绘制系统的静态变量，保存了所有的设置。
*/
public class Settings {
    /**
     * 存放绘图的字体
     */
    public static String FONT="Times Roman";
    /**
     * When true, Node.setNewLocation snaps positions to multiples of GRID_SIZE.
     */
    public static boolean USE_GRID = true;
    
    /**
     * 存放绘图的grids尺寸
     */
    public static int GRID_SIZE=10;
    /**
     * 存放绘图的font尺寸
     */
    public static int FONT_SIZE=14;
    /**
     * 存放绘图的节点尺寸
     */
    public static int NODE_RADIUS=12;
    /**
     * 存放绘图的节点间的空间尺寸
     */
    public static int NODE_INTERVAL=7*GRID_SIZE;
    /**
     * 存放绘图的节点间的曲线高度
     */
    public static int DEFAULT_ARC_HEIGHT=2*FONT_SIZE;
    /**
     * 直线型的常量定义。
     */
    public static final int SOLID_LINE =0;
    public static final int DASH_LINE =1;
    public static final int DOTTED_LINE =2;
    /**
     * 颜色的常量定义。
     */
    public static final int BLACK   =0;
    public static final int BLUE    =1;
    public static final int GREEN   =2;
    public static final int CYAN    =3;
    public static final int RED    =4;
    public static final int MAGENTA =5;
    public static final int YELLOW  =6;
    public static final int WHITE   =7;
    /**
     * Not a color: the FIG area-fill value Node gives its oval for a full-strength fill.
     */
    public static final int PURE_COLOR=20;
    /**
     * 返回枚举变量颜色对应的Java语言Color颜色
     */
    public static Color getColor(int color) {
        // Codes 0 to 7 follow the FIG default colors; any other code, PURE_COLOR included, yields
        // null.
        switch(color) {
        case BLACK:
            return Color.BLACK;
        case BLUE:
            return new Color(0,0,120);
        case GREEN:
            return new Color(0,70,0);
        case CYAN:
            return new Color(50,150,50);
        case RED:
            return new Color(100,0,0);
        case MAGENTA:
            return new Color(150,50,150);
        case YELLOW:
            return Color.YELLOW;
        case WHITE:
            return Color.WHITE;
        default:
            return null;
        }
    }

}

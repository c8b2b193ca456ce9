/*
 * Holds a graph node's id, label, colors and position, draws it as a ringed circle with a centered
 * label, and turns it into FIG text and oval objects for export. Both paths size the label with
 * getFontSizeForText and place its baseline the same way, so screen and export agree. toString and
 * fromString use the same nine space-separated fields.
 */
package draw;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
* 代表节点（Node）的类。
*/
public final class Node {
    public int id;
    public String label;
    public int color        = Settings.BLACK;
    public int labelColor   = Settings.BLACK;
    public int fillColor    = Settings.WHITE;
    public int lineStyle    = Settings.SOLID_LINE;
    public int thickness    = 1;
    public int x, y;

    /**
     * hash值，等于id本身。
     */
    public int hashCode() {
        // Equality and hashing use only id, so two nodes with the same id count as one in hash
        // sets and maps whatever their other fields hold.
        return id;
    }

    /**
     * 比较id是否相同
     */
    public boolean equals( Object o ) {
        Node n =(Node)o;
        return this.id == n.id;
    }

    @Override
    public String toString() {
        return id +" "+
               label +" "+
               color +" "+
               labelColor +" "+
               fillColor +" "+
               lineStyle +" "+
               thickness +" "+
               x +" "+
               y;
    }

    /**
     * 从以空白分隔的字符串中读取节点信息
     */
    public void fromString( String cmd ) {
        // Splits on each single whitespace character, so fields must be separated by exactly one
        // space, as toString writes them, and the label must contain no whitespace.
        String c[] = cmd.split( "\\s" );
        id          = Integer.parseInt( c[0] );
        label       = c[1];
        color       = Integer.parseInt( c[2] );
        labelColor  = Integer.parseInt( c[3] );
        fillColor   = Integer.parseInt( c[4] );
        lineStyle   = Integer.parseInt( c[5] );
        thickness   = Integer.parseInt( c[6] );
        x           = Integer.parseInt( c[7] );
        y           = Integer.parseInt( c[8] );
    }

    /**
     * 绘制图形方法
     */
    public void paint(Graphics g){

        int r=Settings.NODE_RADIUS;
        int r1=Settings.NODE_RADIUS+thickness;
        g.setColor(Settings.getColor(color));
        // Fills a circle of radius NODE_RADIUS+thickness in the pen color, then covers its middle
        // with radius NODE_RADIUS in the fill color, leaving a ring thickness pixels wide.
        g.fillOval(x-r1,y-r1,2*r1,2*r1);
        g.setColor(Settings.getColor(fillColor));
        g.fillOval(x-r,y-r,2*r,2*r);

        String str=label;
        int size=getFontSizeForText(str);
        int fh=size;
        Font font=new Font(Settings.FONT,Font.PLAIN,size);
        FontMetrics fm=Figure.getFontMetrics(font);
        int w=fm.stringWidth(str);
        int x1=x-w/2;
        // Centers the label: at font size 14 the baseline is y+7-3, four pixels below the node
        // center.
        int y1=y+fh/2-(int)(fh*0.22);
        g.setColor(Settings.getColor(labelColor));
        g.setFont(font);
        g.drawString(str,x1,y1);
    }

    /**
     * 获得能放进节点内部的字符串字体大小
     */
    static int getFontSizeForText(String str){
        int r=Settings.NODE_RADIUS;
        for(int size=2*r;size>=8;){
            Font font=new Font(Settings.FONT,Font.PLAIN,size);
            FontMetrics fm=Figure.getFontMetrics(font);
            int w=fm.stringWidth(str);
            int fh=size;
            // q is the label box's diagonal over the node diameter, and q<=1 means it fits. With
            // r=12, size 24 and a width of 60, q=sqrt((3600+576)/576)≈2.69, so the next try is
            // (int)(24/2.69)=8.
            double q=Math.sqrt((double)(w*w+fh*fh)/(r*r*4));
            if(q<=1.0){
                if(size>Settings.FONT_SIZE){
                    return Settings.FONT_SIZE;
                }else{
                    return size;
                }
            }
            int newsize=(int)(size/q);
            // Shrinks by at least one each pass so the loop ends; once the size falls below 8 the
            // method falls back to FONT_SIZE.
            newsize=newsize<size-1?newsize:size-1;
            size=newsize;
        }
        return Settings.FONT_SIZE;
    }

    public Object[] toFigObjects(){
        // The border radius adds half the thickness rounded up: thickness 1 or 2 gives 13,
        // thickness 3 gives 14.
        int bigR=Settings.NODE_RADIUS+(thickness+1)/2;
        String str=label;
        int size=getFontSizeForText(str);
        int fh=size;
        Font font=new Font(Settings.FONT,Font.PLAIN,size);
        FontMetrics fm=Figure.getFontMetrics(font);
        int w=fm.stringWidth(str);
        int x1=x-w/2;
        int y1=y+fh/2-(int)(fh*0.22);

        Text text=new Text(x1, y1, str, size, w, 0);
        text.color=labelColor;
        Oval oval=new Oval(x, y, bigR);
        oval.thickness=thickness;
        oval.area_fill=Settings.PURE_COLOR;
        oval.pen_color=color;
        oval.fill_color=fillColor;

        return new Object[]{text, oval};
    }

    public boolean setNewLocation(int x,int y){
        if (Settings.USE_GRID){
            // Rounds to the nearest grid line: with GRID_SIZE 10, 24 becomes 20 and 25 becomes 30.
            x=(x+Settings.GRID_SIZE/2)/Settings.GRID_SIZE*Settings.GRID_SIZE;
            y=(y+Settings.GRID_SIZE/2)/Settings.GRID_SIZE*Settings.GRID_SIZE;
        }
        if(x!=this.x||y!=this.y){
            this.x=x;
            this.y=y;
            return true;
        }else{
            return false;
        }
    }

}

/*
 * Builds and shows the plotting tool's main window, whose menu bar holds a FileMenu and whose
 * content pane holds a ControlPanel; both are built with this frame, through which its public
 * figure is reachable.
 */
package draw;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.UIManager;

/**
 * 代表功能的主界面Frame类
 */
public class Frame extends JFrame {
    
    public Figure figure = new Figure();

    /**
     * 构造器。
     */
    public Frame() {
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        menubar.add(new FileMenu(this));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new ControlPanel(this));

        setTitle( "FA Plot" );
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        pack();
        setVisible( true );
    }

    /**
     * 主方法。设置系统外观并打开主界面。
     */
    public static void main( String[] args ) throws IOException {

        //UI 优化
        try { 
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() ); 
        } catch( Exception e ) { }

        Frame frame = new Frame();  
        // Replaces the constructor's DISPOSE_ON_CLOSE so that closing the window opened from main
        // ends the program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
    }

}

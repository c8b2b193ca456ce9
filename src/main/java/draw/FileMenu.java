/*
 * Builds the File menu and wires each item to a private action on the shared frame. The regex
 * actions collect the non-blank lines from a reused text dialog and build one NFA per line. They
 * combine these into an NFAS, DFA or LNFA and load it into the figure. The file actions pick a
 * path through one of two filtered choosers, append the extension if missing, and read or write
 * through the figure. Exceptions from the regex and file actions are shown by handleException as a
 * shortened stack trace in a dialog.
 */
package draw;

import fa.DFA;
import fa.LNFA;
import fa.NFA;
import fa.NFAS;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

public class FileMenu extends JMenu {
	/**
	 * The same frame the drawing panel paints from; actions here replace or modify frame.figure
	 * and then repaint the frame.
	 */
	private Frame frame;
	private JFileChooser fapChooser;
	private JFileChooser figChooser;
	/**
	 * Created on first use and then kept, so the previous input reappears each time a regex dialog
	 * is opened.
	 */
	private JTextArea textArea;

	/**
	 * fapChooser handles FAP files and figChooser handles FIG files. Directories stay visible
	 * so the user can navigate.
	 */
	private void initFapChooser() {
		this.fapChooser = new JFileChooser();
		// Both choosers start in the process working directory; the filter keeps directories
		// visible so navigation still works.
		this.fapChooser.setCurrentDirectory(new File("."));
		this.fapChooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".fap")
						|| f.isDirectory();
			}

			@Override
			public String getDescription() {
				return "FAP files";
			}
		});
	}

	private void initFigChooser() {
		this.figChooser = new JFileChooser();
		this.figChooser.setCurrentDirectory(new File("."));
		this.figChooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".fig")
						|| f.isDirectory();
			}

			@Override
			public String getDescription() {
				return "Fig files";
			}
		});
	}

	private void newDraw() {
		// New replaces the whole Figure object rather than clearing it; the panel reads
		// frame.figure on each paint, so the repaint shows an empty drawing.
		this.frame.figure = new Figure();
		this.frame.repaint();
	}

	/**
	 * Returns the trimmed non-empty lines, or null when the dialog is cancelled or every line is
	 * blank. For example, the input "a|b", "", "  c* " gives {"a|b", "c*"}. Splitting is on \n
	 * only, so a trailing \r is removed by trim.
	 */
	private String[] getTexts(String title) {
		if (textArea == null)
			textArea = new JTextArea();
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(300, 200));
		if (JOptionPane.showConfirmDialog(this.frame, scrollPane, title,
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return null;
		}
		String[] ss = textArea.getText().split("\n");
		int count = 0;
		for (int i = 0; i < ss.length; i++) {
			ss[i] = ss[i].trim();
			if (ss[i].length() > 0)
				count++;
		}
		// Returning null for both cancel and all-blank input lets each caller skip building with
		// one check.
		if (count == 0)
			return null;
		String[] result = new String[count];
		int j = 0;
		for (int i = 0; i < ss.length; i++) {
			if (ss[i].length() > 0) {
				result[j] = ss[i];
				j++;
			}
		}
		return result;
	}

	private void regexToNFA() {
		String[] ss = getTexts("Regex to NFA");
		if (ss == null) {
			return;
		}
		try {
			// One NFA is built per input line. The figure is touched only after every line has
			// been parsed, so a line that fails to parse throws before fromNFAS runs and the error
			// goes to handleException.
			NFA[] nfaarray = new NFA[ss.length];
			for (int i = 0; i < nfaarray.length; i++) {
				nfaarray[i] = new NFA(ss[i], false);
			}
			NFAS nfa = new NFAS(nfaarray);
			this.frame.figure.fromNFAS(nfa);
			this.frame.repaint();
		} catch (Exception e) {
			handleException(this.frame, e);
		}
	}

	private void regexToDFA() {
		String[] ss = getTexts("Regex to DFA");
		if (ss == null) {
			return;
		}
		try {
			NFA[] nfaarray = new NFA[ss.length];
			for (int i = 0; i < nfaarray.length; i++) {
				nfaarray[i] = new NFA(ss[i], false);
			}
			NFAS nfa = new NFAS(nfaarray);
			// The same per-line NFAs are first combined into an NFAS, and a single DFA is then
			// built from that combination.
			DFA dfa = new DFA(nfa);
			this.frame.figure.fromDFA(dfa);
			this.frame.repaint();
		} catch (Exception e) {
			handleException(this.frame, e);
		}
	}

	private void regexToLNFA() {
		String[] ss = getTexts("Regex to LNFA");
		if (ss == null) {
			return;
		}
		try {
			NFA[] nfaarray = new NFA[ss.length];
			for (int i = 0; i < nfaarray.length; i++) {
				nfaarray[i] = new NFA(ss[i], false);
			}
			// Unlike the other two actions, LNFA takes the NFA array directly, together with
			// Kleene closures computed from that same array.
			LNFA lnfa = new LNFA(nfaarray, LNFA.getKleeneClosures(nfaarray));
			this.frame.figure.fromLNFA(lnfa);
			this.frame.repaint();
		} catch (Exception e) {
			handleException(this.frame, e);
		}
	}
	
	/**
	 * Keeps the stack trace lines up to the first one starting with "at java" and drops that line
	 * and everything after it. For example, a trace of the message, then "at fa.NFA...", then "at
	 * java.util..." shows only the first two lines. The result appears in a read-only monospaced
	 * text area.
	 */
	public static final void handleException(Component c, Exception e) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(os));
		String[] ss = os.toString().split("\n");
		StringBuffer sb = new StringBuffer();
		for (String s : ss) {
			if (s.trim().startsWith("at java"))
				break;
			else
				sb.append(s + "\r\n");
		}
		
		JTextArea ta = new JTextArea();
		ta.setEditable(false);
		ta.setFont(new Font("Courier New", Font.PLAIN, 11));
		ta.setText(sb.toString().trim());
		ta.setPreferredSize(ta.getPreferredSize());
		JOptionPane.showMessageDialog(c, ta, "Exception", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Popups a selection window to open FAP file
	 */
	private void openFile() {
		// Rescanning before each dialog makes files created since the last use visible.
		this.fapChooser.rescanCurrentDirectory();
		if (this.fapChooser.showOpenDialog(this.frame) == JFileChooser.APPROVE_OPTION) {
			File dir = this.fapChooser.getCurrentDirectory();
			// The path is the chooser's current directory plus the selected name. ".fap" is
			// appended when missing, case-insensitively, so "graph" becomes "graph.fap" and
			// "G.FAP" is kept as is.
			String fileName = dir.getPath()
					+ File.separator
					+ this.fapChooser.getSelectedFile().getName();
			if (!fileName.toLowerCase().endsWith(".fap")) {
				fileName += ".fap";
			}
			try {
				// The file is loaded into the existing figure object instead of a new one.
				this.frame.figure.readFromFile(fileName);
				this.frame.repaint();
			} catch (Exception e) {
				handleException(this.frame, e);
			}
		}
	}

	/**
	 * Pops up a save window to save figure
	 */
	private void saveFile() {
		this.fapChooser.rescanCurrentDirectory();
		if (this.fapChooser.showSaveDialog(this.frame) == JFileChooser.APPROVE_OPTION) {
			File dir = this.fapChooser.getCurrentDirectory();
			String fileName = dir.getPath()
					+ File.separator
					+ this.fapChooser.getSelectedFile().getName();
			if (!fileName.toLowerCase().endsWith(".fap")) {
				fileName += ".fap";
			}
			try {
				// No repaint follows a save because the figure does not change.
				this.frame.figure.writeToFile(fileName);
			} catch (Exception e) {
				handleException(this.frame, e);
			}
		}
	}

	/**
	 * Pops up a save window to save figure as FIG file
	 */
	private void saveFig() {
		this.figChooser.rescanCurrentDirectory();
		if (this.figChooser.showSaveDialog(this.frame) == JFileChooser.APPROVE_OPTION) {
			File dir = this.figChooser.getCurrentDirectory();
			String fileName = dir.getPath()
					+ File.separator
					+ this.figChooser.getSelectedFile().getName();
			if (!fileName.toLowerCase().endsWith(".fig")) {
				fileName += ".fig";
			}
			try {
				// Writes the same figure in FIG format, using the .fig name built above.
				this.frame.figure.writeToFigFile(fileName);
			} catch (Exception e) {
				handleException(this.frame, e);
			}
		}
	}

	/**
	 * Popups the dialog box to show introductory help.
	 */
	public void help() {
		// The settings and the node and arrow counts are read when the dialog opens, so the text
		// reflects the current state.
		String s = "MENU\r\n"
			+ "Regex To NFA: Generate an NFA by inputing one or more regular expressions.\r\n"
			+ "             Please refer to the java.util.regex.Pattern.\r\n"
			+ "             Symbols ^, $ or empty group () is not allowed.\r\n"
			+ "Regex To DFA: Generate a DFA by inputing one or more regular expressions.\r\n"
			+ "             Counter is not allowed in DFA.\r\n"
			+ "Regex To LNFA: Generate a Label-NFA by inputing one or more regular expressions.\r\n"
			+ "             Only counter with single character, e.g. [A-Z]{2,5}, is allowed in LNFA.\r\n"
			+ "Open/Save As: Load/Store the editing content from/to file in FA Plot (FAP) format.\r\n"
			+ "Export Fig: Save the editing content as a editable FIG file.\r\n"
			+ "            It can be edited by the XFIG/JFIG program and exported to an EPS file.\r\n\r\n"
		    + "MOUSE\r\n"
		    + "Dragging: Move a node/an arrow label/a counter, change the height of an arrow.\r\n"
		    + "Left click: Change the orientation of an arrow label.\r\n"
		    + "Right click: Reset an arrow label to its original position and orientation.\r\n"
		    + "Wheel/Ctrl+Wheel: Move the move up/down/left/righ.\r\n\r\n"
		    + "HOT KEYS\r\n"
		    + "Up/Down/Left/Right: Move the entire nodes in four directions.\r\n"
		    + "f/Ctrl+f: Enlarge/reduce the font size.\r\n"
		    + "n/Ctrl+n: Enlarge/reduce the node size.\r\n"
		    + "g: Enable/disable grid.\r\n"
		    + "Ctrl+g: Put all nodes in grid.\r\n\r\n"
		    + "Font type: "+Settings.FONT+", Font size: "+Settings.FONT_SIZE+", "
		    + "Using grid: "+Settings.USE_GRID+", Grid size: "+Settings.GRID_SIZE+"\r\n"
		    + "Node radius: "+Settings.NODE_RADIUS+", Node iterval: "+Settings.NODE_INTERVAL+", "
		    + "Number of nodes: "+this.frame.figure.nodes.length+", "
		    + "Number of arrows: "+this.frame.figure.arrows.length;
	
		// Uses the same read-only monospaced text area layout as handleException.
		JTextArea ta = new JTextArea();
		ta.setEditable(false);
		ta.setFont(new Font("Courier New", Font.PLAIN, 11));
		ta.setText(s);
		ta.setPreferredSize(ta.getPreferredSize());
		JOptionPane.showMessageDialog(this.frame, ta, "Help - Alex Sample (alex.sample@mail.example)",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Constructor
	 */
	public FileMenu(Frame frame) {
		// Items appear in the order they are added, and each listener reaches its private action
		// through FileMenu.this.
		super("File");
		this.frame = frame;
		// Both choosers are built before any item is wired, since the open and save actions use
		// them without a null check.
		initFapChooser();
		initFigChooser();
		final JMenuItem item1 = new JMenuItem("New");
		final JMenuItem item2 = new JMenuItem("Regex To NFA");
		final JMenuItem item3 = new JMenuItem("Regex To DFA");
		final JMenuItem item4 = new JMenuItem("Regex To LNFA");
		final JMenuItem item5 = new JMenuItem("Open FAP");
		final JMenuItem item6 = new JMenuItem("Save As FAP");
		final JMenuItem item7 = new JMenuItem("Export Fig");
		final JMenuItem item8 = new JMenuItem("Help");
		this.add(item1);
		this.add(item2);
		this.add(item3);
		this.add(item4);
		this.add(item5);
		this.add(item6);
		this.add(item7);
		this.add(item8);

		item1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.newDraw();
			}
		});

		item2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.regexToNFA();
			}
		});

		item3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.regexToDFA();
			}
		});

		item4.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.regexToLNFA();
			}
		});

		item5.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.openFile();
			}
		});

		item6.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.saveFile();
			}
		});

		item7.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.saveFig();
			}
		});

		item8.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileMenu.this.help();
			}
		});
	}
}

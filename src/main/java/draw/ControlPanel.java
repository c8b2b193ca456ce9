/*
 * Swing panel that paints the figure held by the owning frame and edits it through mouse, wheel
 * and keyboard input. A press hit-tests nodes, then arrow labels and arrow bodies, then tags, and
 * stores the first hit in dragging together with offsets. Drag events then act according to that
 * object's type, and release clears it. Keys and the wheel shift or scale every node or change
 * global Settings, and each change is followed by repaint.
 */
package draw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

/**
 * The panel where the figure is drawn
 */
public final class ControlPanel extends JPanel {
	private Frame frame;

	/**
	 * Constructor
	 */
	public ControlPanel(Frame frame) {
		this.frame = frame;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Preferred size is three quarters of the screen width and two thirds of its height, e.g.
		// a 1920x1080 screen gives 1440x720.
		setPreferredSize(new Dimension((int) (screenSize.getWidth() * 3 / 4),
				(int) (screenSize.getHeight() * 2 / 3)));
		// The panel must be focusable for the key listener below to receive events; without focus
		// the hot keys do nothing.
		setFocusable(true);
		setupMouseEvents();
	}

	/**
	 * Refresh the image
	 */
	@Override
	public void paint(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// frame.figure is read on every paint, so a figure replaced in the frame shows up after
		// the next repaint.
		frame.figure.paint(g, this.getWidth(), this.getHeight());
	}

	/**
	 * Shared drag state: dx/dy is the press offset from a node's center, and x0/y0 is the last
	 * pointer position for label and tag drags, updated on each drag event so movement is applied
	 * as per-event deltas.
	 */
	int dx = 0, dy = 0;
	int x0 = 0, y0 = 0;
	Object dragging;
	/**
	 * True when an arrow body was grabbed, so dragging changes its height; false when its label
	 * was grabbed, so dragging moves the label.
	 */
	boolean isDraggingArrow;
	boolean ctrlPressed = false;
	boolean altPressed = false;

	/**
	 * Event handling
	 */
	public void setupMouseEvents() {
		addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int x = e.getX(), y = e.getY();
				// Only the first arrow whose label lies under the pointer is handled; the break
				// stops the search.
				for (Arrow arrow : frame.figure.arrows) {
					Node[] nodes = frame.figure.getNodes(arrow);
					if (arrow.isMouseOverLabel(nodes[0].x, nodes[0].y,
							nodes[1].x, nodes[1].y, nodes[0].thickness,
							nodes[1].thickness, x, y)) {
						if (e.getButton() == MouseEvent.BUTTON1) {
							if (arrow.changeLabelAngle(nodes[0].x, nodes[0].y,
									nodes[1].x, nodes[1].y)) {
								repaint();
							}
						} else if (e.getButton() == MouseEvent.BUTTON3) {
							// A right click zeroes the label offset and resets its angle to -PI/2
							// before repainting.
							arrow.labelX = 0;
							arrow.labelY = 0;
							arrow.setLabelAngle(-Math.PI / 2, false, nodes[0].x,
									nodes[0].y, nodes[1].x, nodes[1].y,
									nodes[0].thickness, nodes[1].thickness);
							repaint();
						}
						break;
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				int x = e.getX(), y = e.getY();
				dragging = null;
				// Nodes are tested before arrows and tags, so a node overlapping a label wins. A
				// hit is any point within NODE_RADIUS plus the node thickness of the center, and
				// dx/dy keep the grab offset so the node does not jump to the cursor.
				for (Node node : frame.figure.nodes) {
					dx = x - node.x;
					dy = y - node.y;
					if (Math.sqrt(dx * dx + dy * dy) <= Settings.NODE_RADIUS
							+ node.thickness) {
						dragging = node;
						return;
					}
				}

				for (Arrow arrow : frame.figure.arrows) {
					Node[] nodes = frame.figure.getNodes(arrow);
					// For each arrow the label is checked before the body, so pressing on a label
					// that sits over the line moves the label.
					if (arrow.isMouseOverLabel(nodes[0].x, nodes[0].y,
							nodes[1].x, nodes[1].y, nodes[0].thickness,
							nodes[1].thickness, x, y)) {
						dragging = arrow;
						isDraggingArrow = false;
						x0 = x;
						y0 = y;
						return;
					} else {
						if (arrow.isMouseOver(nodes[0].x, nodes[0].y,
								nodes[1].x, nodes[1].y, nodes[0].thickness,
								nodes[1].thickness, x, y)) {
							dragging = arrow;
							isDraggingArrow = true;
							return;
						}
					}
				}
				for (Figure.Tag tag : frame.figure.tags) {
					Node node = frame.figure.getNode(tag.node);
					if (tag.isMouseOver(node.x, node.y, node.thickness, x, y)) {
						dragging = tag;
						x0 = x;
						y0 = y;
						return;
					}
				}
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragging = null;
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragging != null) {
					int x = e.getX(), y = e.getY();
					if (dragging instanceof Node) {
						// Subtracting the press offset keeps the grabbed point under the cursor; a
						// repaint happens only when setNewLocation reports a change.
						if (((Node) dragging).setNewLocation(x - dx, y - dy)) {
							repaint();
						}
					}
					if (dragging instanceof Arrow) {
						Arrow arrow = (Arrow) dragging;
						Node[] nodes = frame.figure.getNodes(arrow);
						if (isDraggingArrow) {
							if (arrow.setNewHeight(nodes[0].x, nodes[0].y,
									nodes[1].x, nodes[1].y, nodes[0].thickness,
									nodes[1].thickness, x, y)) {
								repaint();
							}
						} else {
							// The label moves by the delta from the previous event. x0/y0 update
							// even when nothing changed, so the next delta starts from the current
							// point.
							if (arrow.setNewLabelPosition(x0, y0, x, y)) {
								repaint();
							}
							x0 = x;
							y0 = y;
						}
					}
					if (dragging instanceof Figure.Tag) {
						Figure.Tag tag = (Figure.Tag)dragging;
						// The tag offset grows by the per-event delta, e.g. moving from x0=100 to
						// x=104 adds 4 to offsetX.
						tag.offsetX += x - x0;
						tag.offsetY += y - y0;
						repaint();
						x0 = x;
						y0 = y;
					}
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {

			}
		});

		addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_UP:
					moveAll(0, -Settings.GRID_SIZE);
					repaint();
					break;
				case KeyEvent.VK_DOWN:
					moveAll(0, Settings.GRID_SIZE);
					repaint();
					break;
				case KeyEvent.VK_LEFT:
					moveAll(-Settings.GRID_SIZE, 0);
					repaint();
					break;
				case KeyEvent.VK_RIGHT:
					moveAll(Settings.GRID_SIZE, 0);
					repaint();
					break;
				case KeyEvent.VK_MINUS:
					// The zoom steps are reciprocal: 10/11 followed by 11/10 returns to the
					// starting scale, apart from rounding of integer positions.
					enlarge(10.0 / 11);
					repaint();
					break;
				case KeyEvent.VK_EQUALS:
					enlarge(11.0 / 10);
					repaint();
					break;
				case KeyEvent.VK_F:
					if (ctrlPressed) {
						// Ctrl+F shrinks the font but never below 10, while F grows it without
						// limit; N and Ctrl+N do the same for the node radius with a floor of 9.
						if (Settings.FONT_SIZE > 10) 
							Settings.FONT_SIZE--;
					}
					else {
						Settings.FONT_SIZE++;
					}
					repaint();
					break;
				case KeyEvent.VK_G:
					if (ctrlPressed) {
						// Ctrl+G turns the grid on and re-places every node; plain G only toggles
						// the grid flag without moving anything.
						putAllToGrid();
					}
					else {
						Settings.USE_GRID = !Settings.USE_GRID;
					}
					repaint();
					break;
				case KeyEvent.VK_N:
					if (ctrlPressed) {
						if (Settings.NODE_RADIUS > 9) 
							Settings.NODE_RADIUS--;
					}
					else {
						Settings.NODE_RADIUS++;
					}
					repaint();
					break;
				case KeyEvent.VK_CONTROL:
					ctrlPressed = true;
					break;
				case KeyEvent.VK_ALT:
					altPressed = true;
					break;
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_CONTROL:
					ctrlPressed = false;
					break;
				case KeyEvent.VK_ALT:
					altPressed = false;
					break;
				}
			}
		});

		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel unit moves the nodes by one grid size, and Ctrl turns vertical
				// scrolling into horizontal; e.g. 3 units with a grid size of 10 shifts every node
				// by 30.
				int units = e.getUnitsToScroll();
				if (ctrlPressed) {
					moveAll(units * Settings.GRID_SIZE, 0);
				} else {
					moveAll(0, units * Settings.GRID_SIZE);
				}
				repaint();
			}
		});
	}

	/**
	 * Move all the nodes up, down, left or right
	 */
	private void moveAll(int deltaX, int deltaY) {
		// Only node coordinates change here; the hit tests above locate arrows and tags from their
		// nodes' coordinates.
		for (Node node : frame.figure.nodes) {
			node.x += deltaX;
			node.y += deltaY;
		}
	}

	/**
	 * Enlarge or make smaller for all the nodes
	 */
	private void enlarge(double ratio) {
		int centerX = 0, centerY = 0;
		for (Node node : frame.figure.nodes) {
			// Scaling is centered on the node with id 0; if no node has that id, the center stays
			// at (0,0).
			if (node.id == 0) {
				centerX = node.x;
				centerY = node.y;
				break;
			}
		}
		for (Node node : frame.figure.nodes) {
			// Example: with ratio 11/10, center x 100 and a node at 200, the result is 100 +
			// round(110) = 210. Arrow heights are scaled by the same ratio below.
			node.x = centerX + (int)Math.round((node.x - centerX) * ratio);
			node.y = centerY + (int)Math.round((node.y - centerY) * ratio);
		}
		for (Arrow arrow : frame.figure.arrows) {
			arrow.height = (int) Math.round(arrow.height * ratio);
		}
	}

	/**
	 * Put all the nodes to grid
	 */
	private void putAllToGrid() {
		Settings.USE_GRID = true;
		for (Node node : frame.figure.nodes) {
			// USE_GRID is set before the loop because each node is re-placed at its own position
			// through setNewLocation, the same call dragging uses, so that call sees the grid as
			// enabled.
			node.setNewLocation(node.x, node.y);
		}
	}
}

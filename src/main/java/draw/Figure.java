/*
 * Holds a state diagram as three arrays: nodes, arrows that join node ids, and tags attached to
 * nodes. The from* methods fill these arrays from an NFAS, DFA or LNFA. They walk the states from
 * the start, place each state in a row/column grid through LayoutHelper, and spread parallel and
 * reverse arrows through setArrowHeight. paint draws the arrays, writeToFigFile exports them as
 * FIG 3.2 objects, and writeToFile/readFromFile store them with the global Settings values in a
 * line-based text format. Arrows and tags refer to nodes only by id, so every node they name must
 * be in nodes before painting or exporting.
 */
package draw;

import fa.DFA;
import fa.LNFA;
import fa.NFA;
import fa.NFAS;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public final class Figure
{
	/**
	 * These arrays start empty, so a new figure paints and saves as blank; the from* methods and
	 * readFromFile replace them whole.
	 */
	public Node[] nodes = new Node[0];
	public Arrow[] arrows = new Arrow[0];
	public Tag[] tags = new Tag[0];
	
	/**
	 * Scans nodes once and returns {source, target}. A self loop gives the same node twice. An id
	 * with no node leaves null in its slot, and paint and the exporters would dereference that
	 * null.
	 */
	public final Node[] getNodes(Arrow a)
	{
		Node first = null;
		Node second = null;
		
		for (Node n : nodes)
		{
			if (n.id == a.from)
				first = n;
			
			if (n.id == a.to)
				second = n;
		}
		
		return new Node[] {first, second};
	}
	
	/**
	 * Linear search by id that returns the first match or null; tags use it to find the node they
	 * hang on.
	 */
	public final Node getNode(int id)
	{
		for (Node n : nodes)
		{
			if (n.id == id)
				return n;
		}
		
		return null;
	}
	
	/**
	 * Draws back to front: background, optional grid, tags, arrows, then nodes last so circles
	 * cover arrow ends and tag leader lines.
	 */
	public void paint(Graphics g, int width, int height)
	{
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		
		if (Settings.USE_GRID)
		{
			g.setColor(new Color(220, 220, 220));
			
			// Lines start at i = 1 so none lies on the left or top border. With width 400 and
			// GRID_SIZE 20, the vertical lines fall at x = 20 through 400, and the last one is
			// just past the visible area.
			for (int i = 1; i <= width / Settings.GRID_SIZE; i++)
				g.drawLine(i * Settings.GRID_SIZE, 0, i * Settings.GRID_SIZE, height);
			
			for (int i = 1; i <= height / Settings.GRID_SIZE; i++)
				g.drawLine(0, i * Settings.GRID_SIZE, width, i * Settings.GRID_SIZE);
		}
		
		for (Tag t : tags)
		{
			Node n = getNode(t.node);
			t.paint(g, n.x, n.y, n.thickness);
		}
		
		for (Arrow a : arrows)
		{
			Node[] nn = getNodes(a);
			a.paint(g, nn[0].x, nn[0].y, nn[1].x, nn[1].y, nn[0].thickness, nn[1].thickness);
		}
		
		for (Node n : nodes)
			n.paint(g);
		
		g.setColor(Color.BLACK);
		// Using width - 1 and height - 1 keeps the right and bottom edges of the frame inside the
		// drawable area.
		g.drawRect(0, 0, width - 1, height - 1);
	}
	
	/**
	 * Rebuilds nodes, arrows and tags from an NFAS. States are taken from the front of the list
	 * and successors are pushed to the front, so the walk is depth-first. Starts are pushed in
	 * reverse, so starts[0] is placed first. Each state goes to helper.addNode before its outgoing
	 * transitions are recorded, so every predecessor the helper knows already has a grid cell when
	 * a successor is placed.
	 */
	public void fromNFAS(NFAS nfas)
	{
		LinkedList<Node> nodeList = new LinkedList<Node>();
		LinkedList<Arrow> arrowList = new LinkedList<Arrow>();
		LinkedList<Tag> tagList = new LinkedList<Tag>();
		
		LinkedList<NFA.State> queue = new LinkedList<NFA.State>();
		// States are marked when queued, not when visited, so a state reachable along several
		// paths is laid out only once.
		HashSet<NFA.State> added = new HashSet<NFA.State>();
		
		NFA.State[] starts = nfas.getStart();
		
		for (int i = starts.length - 1; i >= 0; i--)
		{
			queue.addFirst(starts[i]);
			added.add(starts[i]);
		}
		
		LayoutHelper helper = new LayoutHelper();
		
		// Groups arrows by a "from-to" key so setArrowHeight can stack arrows between the same
		// nodes; nodePos holds each node's pixel centre by id for that step.
		HashMap<String, LinkedList<Arrow>> arrowMap = new HashMap<String, LinkedList<Arrow>>();
		
		HashMap<Integer, int[]> nodePos = new HashMap<Integer, int[]>();
		
		while (queue.size() > 0)
		{
			NFA.State state = queue.removeFirst();
			helper.addNode(state.stateIndex);
			
			Node node = new Node();
			node.id = state.stateIndex;
			node.label = "" + node.id;
			
			int[] nodeIndex = helper.getPos(state.stateIndex);
			// The column becomes x and the row becomes y, each offset by one interval so no node
			// sits on the edge. Row 0, column 2 with NODE_INTERVAL 80 gives (240, 80).
			node.x = (nodeIndex[1] + 1) * Settings.NODE_INTERVAL;
			node.y = (nodeIndex[0] + 1) * Settings.NODE_INTERVAL;
			nodePos.put(node.id, new int[] {node.x, node.y});
			
			nodeList.addLast(node);
			
			// fix the color
			
			node.thickness = 1;
			
			// Start states are red and thicker. The accept check runs afterwards, so a state that
			// is both a start and an accept ends up green.
			for (NFA.State n : starts)
			{
				if (state == n)
				{
					node.color = Settings.RED;
					node.thickness = 2;
					break;
				}
			}
				
			for (NFA.State n : nfas.getAccept().keySet())
			{
				if (state == n)
				{
					node.color = Settings.GREEN;
					node.thickness = 2;
				}
			}
			
			// A state in a counter group gets a two-line tag. The first line is "C(min,max)". The
			// second is the entrance indices, " - ", then the exit indices; entrances 3,4 and exit
			// 7 give "3,4 - 7".
			if (state.counterGroup != null)
			{
				Tag t = new Tag();
				t.node = node.id;
				t.labels = new String[2]; 
				
				t.labels[0] = "C(" + state.counterGroup.min + "," + state.counterGroup.max + ")";
				t.labels[1] = "";
				
				for (int i = 0; i < state.counterGroup.entrances.length; i++)
				{
					if (i != 0)
						t.labels[1] += ",";
					
					t.labels[1] += state.counterGroup.entrances[i].stateIndex;
				}
				
				t.labels[1] += " - ";
				
				for (int i = 0; i < state.counterGroup.exits.length; i++)
				{
					if (i != 0)
						t.labels[1] += ",";
					
					t.labels[1] += state.counterGroup.exits[i].stateIndex;
				}
				
				tagList.addLast(t);
			}
			
			NFA.Transition[] transitions = state.transitions.toArray(new NFA.Transition[0]);
			
			// Walking transitions backwards while pushing to the front makes the first unvisited
			// target the next state dequeued, so successors are laid out in transition order.
			for (int i = transitions.length - 1; i >= 0; i--)
			{
				NFA.Transition t = transitions[i];
				
				// This is recorded before the target is placed, so addNode can find the current
				// state as the target's predecessor when the target is dequeued.
				helper.addTransition(t.from.stateIndex, t.to.stateIndex);
				
				Arrow a = new Arrow();
				a.from = t.from.stateIndex;
				a.to = t.to.stateIndex;
				arrowList.addLast(a);
				
				if (t.charSet != null)
					a.label = t.charSet.toString();
				
				// visit each state only once
				
				if (!(added.contains(t.to)))
				{
					added.add(t.to);
					queue.addFirst(t.to);
				}
				
				String key = a.from + "-" + a.to;
				
				LinkedList<Arrow> list = arrowMap.get(key);
				
				if (list == null)
				{
					list = new LinkedList<Arrow>();
					arrowMap.put(key, list);
				}
				
				// ε arrows go to the back of their group and labelled ones to the front, so
				// setArrowHeight gives character arrows the lower heights and stacks ε arrows
				// outside them.
				if (a.label.equals("\u03b5"))
					list.addLast(a);
				else
					list.addFirst(a);
			}
		}
		
		nodes = nodeList.toArray(new Node[0]);
		this.arrows = arrowList.toArray(new Arrow[0]);
		tags = tagList.toArray(new Tag[0]);
		
		// Heights are assigned only after the whole walk, because each pair needs both node
		// positions and every arrow between them.
		setArrowHeight(arrowMap, nodePos);
		
		for (Arrow a : arrows)
		{
			Node[] nn = this.getNodes(a);
			// Every arrow gets the same label angle of -π/2, computed from its endpoints'
			// positions and thicknesses.
			a.setLabelAngle(-Math.PI / 2, false, nn[0].x, nn[0].y, nn[1].x, nn[1].y, nn[0].thickness, nn[1].thickness);
		}
	}
	
	/**
	 * Same depth-first build as fromNFAS, for a DFA with a single start state. Node text comes
	 * from the state's own label, and no tags are produced, so tags is reset to empty.
	 */
	public void fromDFA(DFA dfa)
	{
		LinkedList<Node> nodeList = new LinkedList<Node>();
		LinkedList<Arrow> arrowList = new LinkedList<Arrow>();

		LinkedList<DFA.State> queue = new LinkedList<DFA.State>();
		HashSet<DFA.State> added = new HashSet<DFA.State>();
		
		DFA.State start = dfa.getStart();
		queue.addFirst(start);
		added.add(start);
		
		LayoutHelper helper = new LayoutHelper();
		
		HashMap<String, LinkedList<Arrow>> arrowMap = new HashMap<String, LinkedList<Arrow>>();
		
		HashMap<Integer, int[]> nodePos = new HashMap<Integer, int[]>();
		
		while (queue.size() > 0)
		{
			DFA.State state = queue.removeFirst();
			helper.addNode(state.stateIndex);
			
			Node node = new Node();
			node.id = state.stateIndex;
			node.label = state.toLabel();
			
			int[] nodeIndex = helper.getPos(state.stateIndex);
			node.x = (nodeIndex[1] + 1) * Settings.NODE_INTERVAL;
			node.y = (nodeIndex[0] + 1) * Settings.NODE_INTERVAL;
			nodePos.put(node.id, new int[] {node.x, node.y});
			
			nodeList.addLast(node);
			
			// fix the color
			
			node.thickness = 1;
			
			// The start state is red unless the accept check below also matches, which turns it
			// green.
			if (state == start)
			{
				node.color = Settings.RED;
				node.thickness = 2;
			}
					
			for (DFA.State n : dfa.getAccept().keySet())
			{
				if (state == n)
				{
					node.color = Settings.GREEN;
					node.thickness = 2;
				}
			}
			
			DFA.Transition[] transitions = state.transitions.toArray(new DFA.Transition[0]);
			
			for (int i = transitions.length - 1; i >= 0; i--)
			{
				DFA.Transition t = transitions[i];
				
				helper.addTransition(t.from.stateIndex, t.to.stateIndex);
				
				Arrow a = new Arrow();
				a.from = t.from.stateIndex;
				a.to = t.to.stateIndex;
				arrowList.addLast(a);
				
				if (t.charSet != null)
					a.label = t.charSet.toString();
				
				// visit each state only once
				
				if (!(added.contains(t.to)))
				{
					added.add(t.to);
					queue.addFirst(t.to);
				}
				
				String key = a.from + "-" + a.to;
				
				LinkedList<Arrow> list = arrowMap.get(key);
				
				if (list == null)
				{
					list = new LinkedList<Arrow>();
					arrowMap.put(key, list);
				}
				
				if (a.label.equals("\u03b5"))
					list.addLast(a);
				else
					list.addFirst(a);
			}
		}
		
		this.nodes = nodeList.toArray(new Node[0]);
		this.arrows = arrowList.toArray(new Arrow[0]);
		this.tags = new Tag[0];
		
		setArrowHeight(arrowMap, nodePos);
		
		for (Arrow a : arrows)
		{
			Node[] nn = this.getNodes(a);
			a.setLabelAngle(-Math.PI / 2, false, nn[0].x, nn[0].y, nn[1].x, nn[1].y, nn[0].thickness, nn[1].thickness);
		}
	}
	
	/**
	 * Same build for an LNFA with up to two start states, getS and getS2, either of which may be
	 * null. getS2 is pushed first and getS in front of it, so getS is laid out first. The queue is
	 * copied into starts before the walk so both can be coloured as starts. tagList is never
	 * filled, so the figure ends with no tags.
	 */
	public void fromLNFA(LNFA lnfa)
	{
		LinkedList<Node> nodeList = new LinkedList<Node>();
		LinkedList<Arrow> arrowList = new LinkedList<Arrow>();
		LinkedList<Tag> tagList = new LinkedList<Tag>();
		
		LinkedList<LNFA.State> queue = new LinkedList<LNFA.State>();
		HashSet<LNFA.State> added = new HashSet<LNFA.State>();
		
		LNFA.State si = lnfa.getS();
		LNFA.State si2 = lnfa.getS2();
		
		if (si2 != null)
		{
			queue.addFirst(si2);
			added.add(si2);
		}
		
		if (si != null)
		{
			queue.addFirst(si);
			added.add(si);
		}
		
		LNFA.State[] starts = queue.toArray(new LNFA.State[0]);
		
		LayoutHelper helper = new LayoutHelper();
		
		HashMap<String, LinkedList<Arrow>> arrowMap = new HashMap<String, LinkedList<Arrow>>();
		
		HashMap<Integer, int[]> nodePos = new HashMap<Integer, int[]>();
		
		while (queue.size() > 0)
		{
			LNFA.State state = queue.removeFirst();
			helper.addNode(state.index);
			
			Node node = new Node();
			node.id = state.index;
			node.label = "" + node.id;
			
			// The state with index Integer.MAX_VALUE is shown as "S" instead of its number.
			if (node.id == Integer.MAX_VALUE)
				node.label = "S";
			
			int[] nodeIndex = helper.getPos(state.index);
			node.x = (nodeIndex[1] + 1) * Settings.NODE_INTERVAL;
			node.y = (nodeIndex[0] + 1) * Settings.NODE_INTERVAL;
			nodePos.put(node.id, new int[] {node.x, node.y});
			
			nodeList.addLast(node);
			
			// fix the color
			
			node.thickness = 1;
			
			for (LNFA.State s : starts)
			{
				if (state == s)
				{
					node.color = Settings.RED;
					node.thickness = 2;
					break;
				}
			}
				
			for (LNFA.State s : lnfa.getAccept().keySet())
			{
				if (state == s)
				{
					node.color = Settings.GREEN;
					node.thickness = 2;
				}
			}
			
			LNFA.Transition[] transitions = state.transitions.toArray(new LNFA.Transition[0]);
			
			for (int i = transitions.length - 1; i >= 0; i--)
			{
				LNFA.Transition t = transitions[i];
				
				helper.addTransition(t.from.index, t.to.index);
				
				Arrow a = new Arrow();
				a.from = t.from.index;
				a.to = t.to.index;
				arrowList.addLast(a);
				
				// Labels come from the transition itself rather than a character set.
				a.label = t.toLabel();
				
				// visit each state only once
				
				if (!(added.contains(t.to)))
				{
					added.add(t.to);
					queue.addFirst(t.to);
				}
				
				String key = a.from + "-" + a.to;
				
				LinkedList<Arrow> list = arrowMap.get(key);
				
				if (list == null)
				{
					list = new LinkedList<Arrow>();
					arrowMap.put(key, list);
				}
				
				// startsWith is used here, so an LNFA label that begins with ε but carries more
				// text still stacks with the ε arrows.
				if (a.label.startsWith("\u03b5"))
					list.addLast(a);
				else
					list.addFirst(a);
			}
		}
		
		nodes = nodeList.toArray(new Node[0]);
		this.arrows = arrowList.toArray(new Arrow[0]);
		tags = tagList.toArray(new Tag[0]);
		
		setArrowHeight(arrowMap, nodePos);
		
		for (Arrow a : arrows)
		{
			Node[] nn = this.getNodes(a);
			a.setLabelAngle(-Math.PI / 2, false, nn[0].x, nn[0].y, nn[1].x, nn[1].y, nn[0].thickness, nn[1].thickness);
		}
	}
	
	/**
	 * Visits every ordered pair of laid-out node ids. A pair of an id with itself stacks that
	 * node's self loops. Other pairs are handled from one side only, so forward and backward
	 * arrows between two nodes are set together. Each further arrow in a group rises by FONT_SIZE
	 * so stacked labels don't collide.
	 */
	static void setArrowHeight(HashMap<String, LinkedList<Arrow>> arrowMap, HashMap<Integer, int[]> nodePos)
	{
		// give arrows arc heights so that self, parallel and reverse arrows do not overlap
		
		Integer[] starts = nodePos.keySet().toArray(new Integer[0]);
		
		for (Integer start : starts)
		{
			for (Integer end : starts)
			{
				if (start == end)
				{
					// self transition
					
					String key = start + "-" + end; 
					LinkedList<Arrow> list = arrowMap.get(key);
					
					if (list != null)
					{
						// Self loops start at DEFAULT_ARC_HEIGHT and step by FONT_SIZE; with 20
						// and 12, three loops get 20, 32 and 44.
						int h = Settings.DEFAULT_ARC_HEIGHT;
						
						for (Arrow a: list)
						{
							a.height = h;
							h += Settings.FONT_SIZE;
						}
					}
				}
				else
				{
					int[] startPos = nodePos.get(start);
					int[] endPos = nodePos.get(end);
					
					// Only the order whose start has the smaller x + y is processed, with ties
					// going to the smaller x. For (80,160) and (160,80) the sums tie, so the pair
					// is handled from (80,160).
					boolean handleThis = startPos[0] + startPos[1] < endPos[0] + endPos[1];
					
					if (startPos[0] + startPos[1] == endPos[0] + endPos[1])
						handleThis = startPos[0] < endPos[0];
					
					if (handleThis)
					{
						String key = start + "-" + end;
						String backkey = end + "-" + start;
						LinkedList<Arrow> list = arrowMap.get(key);
						LinkedList<Arrow> backlist = arrowMap.get(backkey);
						int h = 0;
						
						// is there any node covered by the arrow ?
						
						double[] p1 = new double[2];
						double[] p2 = new double[2];
						double[] p3 = new double[2];
						double[] p4 = new double[2];
						
						// tox/toy is the offset from start to end, and lx/ly is a NODE_RADIUS step
						// perpendicular to it. p1..p4 are the corners of the two-radius-wide strip
						// that a straight arrow would sweep.
						double angle = Arrow.getAngle(startPos[0], startPos[1], endPos[0], endPos[1]);
						double distance = Arrow.getDistance(startPos[0], startPos[1], endPos[0], endPos[1]);
						double tox = distance * Math.cos(angle);
						double toy = distance * Math.sin(angle);
						double lx = Settings.NODE_RADIUS * Math.cos(angle + Math.PI / 2);
						double ly = Settings.NODE_RADIUS * Math.sin(angle + Math.PI / 2);
						
						p1[0] = startPos[0] + lx;
						p1[1] = startPos[1] + ly;
						
						p2[0] = startPos[0] + lx + tox;
						p2[1] = startPos[1] + ly + toy;
						
						p3[0] = startPos[0] - lx + tox;
						p3[1] = startPos[1] - ly + toy;
						
						p4[0] = startPos[0] - lx;
						p4[1] = startPos[1] - ly;

						for (Integer anotherStart : starts)
						{
							// These identity tests hold because every id compared comes from the
							// same starts array.
							if (anotherStart != start && anotherStart != end)
							{
								// is this one covered by the arrow ?
								
								int[] anotherPos = nodePos.get(anotherStart);
								
								// One node inside the strip is enough to bend every arrow of the
								// pair, so the search stops at the first.
								if (Arrow.isInsideRect(p1, p2, p3, p4, new double[] {anotherPos[0], anotherPos[1]}))
								{
									h = Settings.DEFAULT_ARC_HEIGHT;
									break;
								}
							}
						}
						
						// Forward arrows take h, h + FONT_SIZE and so on, leaving h2 one step past
						// the last.
						int h2 = h;
						int h2back = h;
						
						if (list != null)
						{
							for (Arrow a: list)
							{
								a.height = h2;
								h2 += Settings.FONT_SIZE;
							}
						}
						
						// If the forward group started straight and held any arrow, the backward
						// group must curve to stay off that line. With h = 0, one forward arrow
						// and FONT_SIZE 12, the forward arrow gets 0, h2 ends at 12, and the
						// backward arrows start at DEFAULT_ARC_HEIGHT. With no forward arrows, the
						// backward ones may start straight.
						if (h2back == 0 && h2 != 0)
							h2back = Settings.DEFAULT_ARC_HEIGHT;
						
						if (backlist != null)
						{
							for (Arrow a: backlist)
							{
								a.height = h2back;
								h2back += Settings.FONT_SIZE;
							}
						}
					}
				}
			}
		}
	}
	
	// places the states in a grid of rows and columns

	static class LayoutHelper
	{		
		/**
		 * Rows of state indices, where the position within a row is the column and -1 marks a
		 * padding cell.
		 */
		ArrayList<ArrayList<Integer>> list = new ArrayList<ArrayList<Integer>>();
		/**
		 * Maps a target state to the states with a transition into it; addTransition fills it
		 * before the target is placed.
		 */
		HashMap<Integer, HashSet<Integer>> incoming = new HashMap<Integer, HashSet<Integer>>();
		
		/**
		 * Scans rows top to bottom and returns {row, column} of the first cell holding index, or
		 * null if the state was never added.
		 */
		public int[] getPos(int index)
		{
			// return the position in the table, row and column
			
			for (int i = 0; i < list.size(); i++)
			{
				ArrayList<Integer> rowList = list.get(i);
				
				for (int j = 0; j < rowList.size(); j++)
				{
					if (rowList.get(j) == index)
						return new int[] {i, j};
				}
			}
			
			return null;
		}
		
		/**
		 * A state with no recorded predecessor starts a new row at column 0. Otherwise each
		 * predecessor is tried in the set's iteration order, and the first one that ends its row
		 * gets the new state appended after it. If none ends its row, a new row opens at the
		 * smallest predecessor column, padded with -1.
		 */
		public void addNode(int index)
		{
			HashSet<Integer> preds = incoming.get(index);
			
			if (preds != null)
			{
				int shift = -1;
				
				for (Integer pred : preds)
				{
					// Every predecessor already has a cell, because transitions are recorded only
					// from states placed earlier; otherwise predPos would be null here.
					int[] predPos = getPos(pred);
					ArrayList<Integer> rowList = list.get(predPos[0]);
					
					if (predPos[1] == rowList.size() - 1)
					{
						// append to the end of the predecessor's row
						
						rowList.add(rowList.size(), index);
						shift = -1;
						break;
					}
					else
					{
						int thisShift = predPos[1];
						
						// Suppose state 0 is at (0,0) in row [0, 5] and state 7's only predecessor
						// is 0. Then state 7 opens row 1 as [-1, 7], diagonal to the first state
						// rather than straight under it.
						if (predPos[0] == 0 && predPos[1] == 0)
							thisShift++; // do not place it right below the first state
						
						if (shift == -1 || shift > thisShift)
							shift = thisShift;
					}
				}
				
				if (shift != -1)
				{
					// add a new row, padded with empty cells
					
					ArrayList<Integer> rowList = new ArrayList<Integer>();
					
					for (int i = 0; i < shift; i++)
						rowList.add(i, -1);
					
					rowList.add(shift, index);
					
					list.add(list.size(), rowList);
				}
			}
			else
			{
				// add this to the most left
				
				ArrayList<Integer> rowList = new ArrayList<Integer>();
				list.add(list.size(), rowList);
				rowList.add(0, index);
			}
		}
		
		/**
		 * Only records the edge, and a repeated edge collapses in the set. States already placed
		 * are not moved.
		 */
		public void addTransition(int from, int to)
		{
			HashSet<Integer> preds = this.incoming.get(to);
			
			if (preds == null)
			{
				preds = new HashSet<Integer>();
				this.incoming.put(to, preds);
			}
			
			preds.add(from);
		}
	}
	
	/**
	 * Text box drawn above a node, found by node id and moved by offsetX/offsetY, with one label
	 * per line.
	 */
	static class Tag
	{
		public int node; // the node that this tag is associated with
		String[] labels;
		public int offsetX = 0;
		public int offsetY = 0;
		
		/**
		 * Writes "node offsetX offsetY " followed by the labels joined with the two characters
		 * backslash and n, after backslashes inside labels are doubled. Labels "C(1,3)" and "2 -
		 * 5" on node 4 give 4 0 0 C(1,3), then backslash-n, then 2 - 5.
		 */
		public String toString()
		{
			String s = node + " " + offsetX + " " + offsetY + " ";
			
			for (int i = 0; i < labels.length; i++)
			{
				if (i != 0)
					s += "\\n"; // write the \n as it is
				
				// In replaceAll, backslash is an escape in both the pattern and the replacement,
				// so this matches one backslash and emits two.
				s += labels[i].replaceAll("\\\\", "\\\\\\\\");
			}
			
			return s;
		}
		
		/**
		 * Reverses toString. The split limit of 4 keeps everything after the third field, spaces
		 * included, as label text. That text is then cut at each literal backslash-n, and doubled
		 * backslashes are undone.
		 */
		public void fromString(String line)
		{
			String[] all = line.split("\\s", 4);
			
			this.node = Integer.parseInt(all[0]);
			this.offsetX = Integer.parseInt(all[1]);
			this.offsetY = Integer.parseInt(all[2]);
			
			String[] parts = all[3].split("\\\\n");
			
			this.labels = new String[parts.length];
			
			for (int i = 0; i < labels.length; i++)
			{
				labels[i] = parts[i].replaceAll("\\\\\\\\", "\\\\");
			}
		}
		
		/**
		 * The leader line runs from the box centre to the node centre and is drawn first. The
		 * white fill then hides the part of the line inside the box, before the outline and text
		 * go on top. Drawing the line later would cross the labels.
		 */
		public void paint(Graphics g, int x, int y, int thickness)
		{
			int[][] rect = getRect(x, y, thickness);
			
			int px = (rect[0][0] + rect[1][0]) / 2;
			int py = (rect[0][1] + rect[2][1]) / 2;
			
			g.setColor(Settings.getColor(Settings.MAGENTA));
			g.drawLine(px, py, x, y);
			
			g.setColor(Color.WHITE);
			
			// rect[2] holds the top edge, so top is the y origin and bottom - top is the height.
			g.fillRect(rect[0][0], rect[2][1], rect[1][0] - rect[0][0], rect[0][1] - rect[2][1]);
			
			g.setColor(Settings.getColor(Settings.MAGENTA));
			
			g.drawRect(rect[0][0], rect[2][1], rect[1][0] - rect[0][0], rect[0][1] - rect[2][1]);
			
			int fontSize = Settings.FONT_SIZE;
			
			g.setFont(new Font(Settings.FONT, Font.PLAIN, fontSize));
			
			// Text is bottom-aligned: the last label's baseline is 2 pixels above the bottom edge,
			// and each earlier label sits FONT_SIZE higher.
			for (int i = 0; i < labels.length; i++)
				g.drawString(labels[i], rect[0][0] + 1, rect[0][1] - 2 - (labels.length - i - 1) * fontSize);
		}
		
		/**
		 * Corners run bottom-left, bottom-right, top-right, top-left. Width is the widest label
		 * plus 3, and height is labels × FONT_SIZE plus 3. Two labels with FONT_SIZE 12, widest
		 * 40, node at (100,100), NODE_RADIUS 20, thickness 2 and no offset give left 79, bottom
		 * 77, right 122, top 50.
		 */
		int[][] getRect(int x, int y, int thickness)
		{
			int fontSize = Settings.FONT_SIZE;
			
			FontMetrics fm = getFontMetrics(new Font(Settings.FONT, Font.PLAIN, fontSize));
			
			int maxWidth = 0;
			int height = labels.length * fontSize;
			
			for (String label : labels)
			{
				int len = fm.stringWidth(label);
				
				if (maxWidth < len)
					maxWidth = len;
			}
			
			// "bottom" is the lower edge, just above the node, and "top" lies height+3 pixels
			// further up. The first point is repeated at the end so the outline closes as a
			// polyline.
			int left = x - maxWidth / 2 - 1 + offsetX;
			int bottom = y - Settings.NODE_RADIUS - thickness - 1 + offsetY;
			int right = left + maxWidth + 3;
			int top = bottom - height - 3;
			
			int[] p1 = new int[] {left, bottom};
			int[] p2 = new int[] {right, bottom};
			int[] p3 = new int[] {right, top};
			int[] p4 = new int[] {left, top};
			
			return new int[][] {p1, p2, p3, p4, p1};
		}
		
		/**
		 * Only the first four corners are passed, since the closing fifth point adds nothing to
		 * the containment test.
		 */
		public boolean isMouseOver(int x, int y, int thickness, int mx, int my)
		{
			int[][] rect = getRect(x, y, thickness);
			return Arrow.isInsideRect(new double[] {rect[0][0], rect[0][1]}, new double[] {rect[1][0], rect[1][1]}, new double[] {rect[2][0], rect[2][1]}, new double[] {rect[3][0], rect[3][1]}, new double[] {mx, my});
		}
		
		/**
		 * Returns the label Texts first, then the closed Polygon at length - 2, then the leader
		 * Line last. writeToFigFile assigns depths in this order, and the text positions match
		 * those paint uses.
		 */
		public Object[] toFigObjects(int x, int y, int thickness)
		{
			int[][] rect = getRect(x, y, thickness);
			
			Object[] oo = new Object[labels.length + 2];
			
			int fontSize = Settings.FONT_SIZE;
			FontMetrics fm = getFontMetrics(new Font(Settings.FONT, Font.PLAIN, fontSize));
			
			for (int i = 0; i < labels.length; i++)
			{
				Text t = new Text(rect[0][0] + 1, rect[0][1] - 2 - (labels.length - i - 1) * fontSize, labels[i], Settings.FONT_SIZE, fm.stringWidth(labels[i]), 0);
				t.color = Settings.MAGENTA;
				oo[i] = t;
			}
			
			Polygon p = new Polygon(rect);
			p.pen_color = Settings.MAGENTA;
			p.fill_color = Settings.WHITE;
			p.area_fill = Settings.PURE_COLOR;
			
			oo[oo.length - 2] = p;
			
			int px = (rect[0][0] + rect[1][0]) / 2;
			int py = (rect[0][1] + rect[2][1]) / 2;
			
			Line l = new Line(x, y, px, py);
			l.forward_arrow = 0;
			l.pen_color = Settings.MAGENTA;
			
			oo[oo.length - 1] = l;
			
			return oo;
		}
	}
	
	/**
	 * Shared drawing context used only to measure text, so label widths can be computed without an
	 * on-screen component.
	 */
	static Graphics2D graphics2D;
	
	/**
	 * The 2×2 image and its Graphics2D are made on first use and reused for every later font.
	 */
	static FontMetrics getFontMetrics(Font f)
	{
		if (graphics2D == null)
		{
			BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR_PRE);
			graphics2D = bi.createGraphics();
		}
		
		return graphics2D.getFontMetrics(f);
	}
	
	/**
	 * Writes the FIG header, the FigColor table, then nodes, arrows and tags, each object preceded
	 * by a #STATE, #TRANSITION or #COUNTER line. depth starts at 100 and grows as objects are
	 * written. In FIG a larger depth lies further back, so nodes cover arrows and arrows cover
	 * tags, matching paint's order.
	 */
	public void writeToFigFile(String fileName) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
		
		// The header gives orientation, justification, units, paper size, magnification, page
		// mode, transparent color, and last the resolution 80 with coordinate system 2.
		writer.write("#FIG 3.2\r\nPortrait\r\nCenter\r\nMetric\r\nA4\r\n100.0\r\n" +
				"Single\r\n-2\r\n80 2\r\n");
		
		int depth = 100;
		
		FigColor figColor = new FigColor();
		
		writer.write(figColor.toString());
		
		for (Node n : nodes)
		{
			Object[] oo = n.toFigObjects();
			
			// Node.toFigObjects gives the label Text and then the circle Oval; the text takes the
			// smaller depth so it stays in front of its circle.
			Text t = (Text) oo[0];
			Oval o = (Oval) oo[1];
			
			t.depth = depth;
			depth++;
			
			o.depth = depth;
			depth++;
			
			writer.write("#STATE " + n.id + "\r\n");
			
			// Object colors hold Settings color indices, which are turned into a Color and then
			// into figColor's number.
			t.color = figColor.getColor(Settings.getColor(t.color));
			o.pen_color = figColor.getColor(Settings.getColor(o.pen_color));
			
			writer.write(t + "\r\n");
			writer.write(o + "\r\n");
		}
		
		for (Arrow a : arrows)
		{
			Node[] nn = getNodes(a);
			Object[] oo = a.toFigObjects(nn[0].x, nn[0].y, nn[1].x, nn[1].y, nn[0].thickness, nn[1].thickness);
			
			writer.write("#TRANSITION " + nn[0].id + " " + nn[1].id + "\r\n");
			
			// The arrow's shape may be a Line or an Arc, and either slot may be null, in which
			// case nothing is written for it.
			if (oo[0] != null)
			{
				if (oo[0] instanceof Line)
				{
					Line l = (Line) oo[0];
					
					l.depth = depth;
					depth++;
					
					l.pen_color = figColor.getColor(Settings.getColor(l.pen_color));
					
					writer.write(l + "\r\n");
				}
				else
				{
					Arc ac = (Arc) oo[0];
					
					ac.depth = depth;
					depth++;
					
					ac.pen_color = figColor.getColor(Settings.getColor(ac.pen_color));
					
					writer.write(ac + "\r\n");
				}
			}
				
			if (oo[1] != null)
			{
				Text t2 = (Text) oo[1];
				
				t2.depth = depth;
				depth++;
				
				t2.color = figColor.getColor(Settings.getColor(t2.color));
				
				writer.write(t2 + "\r\n");
			}
		}
		
		for (Tag t : tags)
		{
			Node n = getNode(t.node);
			Object[] oo = t.toFigObjects(n.x, n.y, n.thickness);
			
			for (Object o : oo)
			{
				// The #COUNTER line is written before every object of the tag, not once per tag.
				writer.write("#COUNTER " + t.node + "\r\n");
				
				if (o instanceof Text)
				{
					Text tt = (Text) o;
					
					tt.color = figColor.getColor(Settings.getColor(tt.color));
					
					tt.depth = depth;
					writer.write(tt + "\r\n");
				}
				else if (o instanceof Polygon)
				{
					Polygon p2 = (Polygon) o;
					
					depth++;
					p2.depth = depth;
					depth++;
					
					p2.pen_color = figColor.getColor(Settings.getColor(p2.pen_color));
					
					writer.write(p2 + "\r\n");
				}
				else
				{
					Line l = (Line) o;
					
					l.depth = depth;
					depth++;
					
					l.pen_color = figColor.getColor(Settings.getColor(l.pen_color));
					
					writer.write(l + "\r\n");
				}
			}
		}
		
		writer.close();
	}

	/**
	 * Reads what writeToFile writes, in the same order: six Settings values, then a count and that
	 * many node lines, then arrows, then tags. It overwrites the global Settings, so font, grid
	 * and spacing change for everything drawn afterwards. A missing or non-numeric count line
	 * makes parseInt throw NumberFormatException.
	 */
	public void readFromFile(String fileName) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		
		Settings.FONT = reader.readLine();
		Settings.USE_GRID = Boolean.parseBoolean(reader.readLine());
		Settings.GRID_SIZE = Integer.parseInt(reader.readLine());
		Settings.FONT_SIZE = Integer.parseInt(reader.readLine());
		Settings.NODE_RADIUS = Integer.parseInt(reader.readLine());
		Settings.NODE_INTERVAL = Integer.parseInt(reader.readLine());
		
		nodes = new Node[Integer.parseInt(reader.readLine())];
		
		for (int i = 0; i < nodes.length; i++)
		{
			nodes[i] = new Node();
			nodes[i].fromString(reader.readLine());
		}
		
		arrows = new Arrow[Integer.parseInt(reader.readLine())];
		
		for (int i = 0; i < arrows.length; i++)
		{
			arrows[i] = new Arrow();
			arrows[i].fromString(reader.readLine());
		}
		
		tags = new Tag[Integer.parseInt(reader.readLine())];
		
		for (int i = 0; i < tags.length; i++)
		{
			tags[i] = new Tag();
			tags[i].fromString(reader.readLine());
		}
		
		reader.close();
	}
	
	/**
	 * Lines end in \r\n, which readLine accepts, so the file round-trips through readFromFile. Any
	 * change to the order here must be mirrored there.
	 */
	public void writeToFile(String fileName) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
		
		writer.write(Settings.FONT + "\r\n");
		writer.write(Settings.USE_GRID + "\r\n");
		writer.write(Settings.GRID_SIZE + "\r\n");
		writer.write(Settings.FONT_SIZE + "\r\n");
		writer.write(Settings.NODE_RADIUS + "\r\n");
		writer.write(Settings.NODE_INTERVAL + "\r\n");

		writer.write(nodes.length + "\r\n");
		
		for (Node n : nodes)
			writer.write(n + "\r\n");
		
		writer.write(arrows.length + "\r\n");
		
		for (Arrow a : arrows)
			writer.write(a + "\r\n");
		
		writer.write(tags.length + "\r\n");
		
		for (Tag t : tags)
			writer.write(t + "\r\n");
		
		writer.close();
	}
}

/*
 * Builds a nondeterministic automaton for one regex pattern, starting from the graph that
 * regex.Pattern.createNFA produces, then reshapes it for later DFA work. The static builders take
 * and return head/tail State pairs and rewire transitions in place; a transition whose charSet is
 * null is an epsilon move. After the graph is built, the constructor drops epsilon moves, gives
 * the start state no incoming edges (or puts a leading any-character self-loop first), drops
 * epsilons again, and copies accept markers back through the epsilons that remain. Finally,
 * setupIndexes numbers states, counter groups and capture groups in depth-first order. Throughout,
 * the accept map (state to pattern string) is kept in step with every state that is merged or
 * dropped.
 */
package fa;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import regex.Pattern;

/*
 * Thompson Constructor.
 */

public final class NFA {
	/**
	 * Upper bound for unrolling an exact {n} repeat into n chained copies; larger counts fall
	 * through to the other closure builders.
	 */
	static public int CLOSURE_REPEATABLE_TIMES = 5;

	String[] patterns;
	State start;
	/**
	 * Maps each accepting state to its pattern string; entries move to surviving states whenever
	 * states are spliced out.
	 */
	HashMap<State, String> accept;
	/**
	 * Filled only by setupIndexes at the end of construction.
	 */
	int counterGroupCount, captureGroupCount, size;

	/**
	 * prepareStart can add a new start whose edges need another epsilon pass. fixAcceptForCounters
	 * runs after both passes because it reads the epsilon edges still left (those into counter
	 * states).
	 */
	public NFA(String pattern, boolean ignorableSpace) {
		this.patterns = new String[] { pattern };

		regex.Pattern p = regex.Pattern.compile(pattern, regex.Pattern.DOTALL);
		accept = new HashMap<State, String>();
		start = p.createNFA(ignorableSpace, accept);

		removeEpsilonTransitions();
		prepareStart();
		removeEpsilonTransitions();
		fixAcceptForCounters();

		setupIndexes();
	}

	// ------------------------------------------------------------
	//
	// Construct Thompson NFA.
	//
	// ------------------------------------------------------------

	public static class Transition {
		/**
		 * A null charSet marks an epsilon transition.
		 */
		public State from, to;
		public IntSet charSet;

		public String toString() {
			return "TRANSITION " + from.stateIndex + " " + to.stateIndex + " "
					+ charSet;
		}
	}

	/**
	 * Marks a {min,max} loop state. Entrances are the states its edges lead to, and exits are the
	 * states whose edges return to it; acceptPattern is filled by fixAcceptForCounters.
	 */
	public static class CounterGroup {
		public int groupIndex;
		public int min, max;
		public State loop;
		public State[] entrances, exits;
		public String acceptPattern;

		public String toString() {
			String s;

			s = "COUNTERGROUP " + groupIndex
					+ " " + min + " " + max + "\r\n  LOOP " + loop.stateIndex
					+ "\r\n  ENTRANCES";
			for (State state : entrances)
				s += " " + state.stateIndex;
			s += "\r\n  EXITS";
			for (State state : exits)
				s += " " + state.stateIndex;

			return s;
		}
	}

	public static class CaptureGroup {
		public int groupIndex;
		public State head, tail;
		/**
		 * Links further groups that share the same head state, in the order they were attached.
		 */
		public CaptureGroup groupList;

		public String toString() {
			return "CAPTUREGROUP "
					+ groupIndex + " " + head.stateIndex + " " + tail.stateIndex;
		}
	}

	public static class State implements Comparable<State> {
		public int stateIndex;
		public CounterGroup counterGroup;
		public CaptureGroup captureGroupList, endingCaptureGroup;
		public LinkedList<Transition> transitions = new LinkedList<Transition>();

		public String toString() {
			String s;

			s = "STATE " + stateIndex + " " + transitions.size() + "\r\n";

			for (Transition transition : transitions)
				s += " " + transition + "\r\n";
			if (counterGroup != null)
				s += " " + counterGroup + "\r\n";
			if (endingCaptureGroup != null)
				s += " " + endingCaptureGroup + "\r\n";

			return s;
		}

		public int compareTo(State o) {
			// Plain subtraction is enough because indexes are small non-negative counters.
			return this.stateIndex - o.stateIndex;
		}
	}

	// Curly closure {min,max}.
	public static State[] createCurlyClosure(State head, State tail, int min,
			int max) {
		// Unrolling is used only when every head transition goes straight to tail (a single step
		// such as one char set). For example, [ab]{3} becomes three chained [ab] edges.
		boolean selfRepeatable;

		// min == max
		if (min == max && max <= CLOSURE_REPEATABLE_TIMES) {
			selfRepeatable = true;
			for (Transition t : head.transitions) {
				if (t.to != tail) {
					selfRepeatable = false;
					break;
				}
			}
			if (selfRepeatable)
				return createRepeating(head, tail, max);
		}

		// min == 0, max == 1
		if (min == 0 && max == 1)
			return createQuesClosure(head, tail);

		// min == 0 && max == INFINITY
		if (min == 0 && max == Integer.MAX_VALUE)
			return createStarClosure(head, tail);

		// min == 1 && max == INFINITY
		if (min == 1 && max == Integer.MAX_VALUE)
			return createPlusClosure(head, tail);

		// min == 1 && max == 1
		if (min == 1 && max == 1)
			return new State[] { head, tail };

		// General {min,max}.
		return createCurlyClosure0(head, tail, min, max);
	}

	static State[] createRepeating(State head, State tail, int max) {
		// Each pass adds a new tail and copies head's char sets onto edges from the old tail. With
		// max 3 this gives head→tail→t2→t3, and {head, t3} is returned.
		for (int i = 1; i < max; i++) {
			State oldTail = tail;
			tail = new State();
			for (Transition t : head.transitions) {
				createTransition(oldTail, tail, t.charSet);
			}
		}
		return new State[] { head, tail };
	}

	static State[] createQuesClosure(State head, State tail) {
		// An epsilon edge makes the fragment optional.
		createTransition(head, tail, null);
		return new State[] { head, tail };
	}

	static State[] createStarClosure(State head, State tail) {
		State head1, tail1;

		head1 = new State();
		tail1 = new State();
		// Edges into tail now return to head, so head is the loop point; tail is no longer reached
		// from head.
		combineHeadAndTail(head, tail);

		createTransition(head1, head, null);
		createTransition(head, tail1, null);

		return new State[] { head1, tail1 };
	}

	static State[] createPlusClosure(State head, State tail) {
		State head1, tail1;

		head1 = new State();
		tail1 = new State();
		// head1 and tail1 wrap the fragment; the epsilon edge tail→head allows further rounds
		// after the first.
		createTransition(head1, head, null);
		createTransition(tail, tail1, null);
		createTransition(tail, head, null);

		return new State[] { head1, tail1 };
	}

	static State[] createCurlyClosure0(State head, State tail, int min, int max) {
		State head1, tail1;
		CounterGroup cg;

		// The fragment is folded onto head as for star, but head is also marked as a counter loop
		// carrying min and max.
		combineHeadAndTail(head, tail);

		// Counter group.
		cg = new CounterGroup();
		cg.loop = head;
		cg.min = min;
		cg.max = max;

		// entrance
		HashSet<State> set = new HashSet<State>();
		for (Transition t : head.transitions) {
			set.add(t.to);
		}
		// Taken from a HashSet, so the entrance order is unspecified; the same holds for exits.
		cg.entrances = set.toArray(new State[0]);

		// exits
		set.clear();
		for (Transition t : getIncomingTransitions(head, head)) {
			set.add(t.from);
		}
		cg.exits = set.toArray(new State[0]);

		head.counterGroup = cg;

		head1 = new State();
		createTransition(head1, head, null);

		tail1 = new State();
		createTransition(head, tail1, null);

		return new State[] { head1, tail1 };
	}

	public static void createTransition(State from, State to, IntSet charSet) {
		Transition t;
		t = new Transition();
		t.from = from;
		t.to = to;
		t.charSet = charSet;
		// Appending keeps transition order, which fixes DFS numbering and the order in which
		// alternatives appear.
		from.transitions.addLast(t);
	}

	public static State[] createEpsilonTransition() {
		State head, tail;

		head = new State();
		tail = new State();
		createTransition(head, tail, null);
		return new State[] { head, tail };
	}

	/**
	 * Removes only the first matching edge and returns it, or null when from has no edge to that
	 * target.
	 */
	public static Transition removeTransition(State from, State to) {
		Transition t;
		Iterator<Transition> iter;

		iter = from.transitions.iterator();
		while (iter.hasNext()) {
			t = iter.next();
			if (t.to == to) {
				iter.remove();
				return t;
			}
		}

		return null;
	}

	static void combineHeadAndTail(State head, State tail) {
		Transition[] ts;

		ts = getIncomingTransitions(head, tail);
		for (Transition t : ts) {
			t.to = head;
		}
	}

	// Transitions reachable from head that lead into tail.
	public static Transition[] getIncomingTransitions(State head, State tail) {
		// Traverses everything reachable from head and collects every edge whose target is tail,
		// loops included; the visited set makes each state's edges be examined once. Passing head
		// as tail finds the edges that loop back to head.
		LinkedList<Transition> lt1;
		LinkedList<State> q;
		HashSet<State> set;

		lt1 = new LinkedList<Transition>();
		set = new HashSet<State>();

		q = new LinkedList<State>();
		q.addFirst(head);
		set.add(head);

		while (q.size() > 0) {
			State state = q.removeFirst();
			for (Transition t : state.transitions) {
				if (t.to == tail)
					lt1.addLast(t);
				if (!set.contains(t.to)) {
					set.add(t.to);
					q.addFirst(t.to);
				}
			}
		}

		return lt1.toArray(new Transition[0]);
	}

	// capture group.
	public static State[] createCaptureGroup(State head, State tail) {
		State tail1;
		CaptureGroup group, cg;

		tail1 = new State();
		// The extra epsilon edge after tail keeps tail as a distinct state that carries the
		// group-ending marker.
		createTransition(tail, tail1, null);

		group = new CaptureGroup();
		group.head = head;
		group.tail = tail;
		tail.endingCaptureGroup = group;

		// New groups go at the end of head's list, so groups attached earlier stay ahead of later
		// ones.
		if (head.captureGroupList == null) {
			head.captureGroupList = group;
		} else {
			cg = head.captureGroupList;
			while (cg.groupList != null) {
				cg = cg.groupList;
			}
			cg.groupList = group;
		}

		return new State[] { head, tail1 };
	}

	// Join a sequence with the following part starting at separatorHead.
	public static void combineSequential(State sequenceHead, State sequenceTail,
			State separatorHead) {
		// Joins in one of three ways. If every edge into sequenceTail is epsilon, the edges are
		// replaced by copies of separatorHead's edges. If instead separatorHead's own edges are
		// all epsilon, each incoming edge is copied to separatorHead's targets with its own char
		// set. Otherwise the edges are simply redirected. For example, x-ε→tail plus
		// separatorHead-b→y gives x-b→y.
		Transition[] ts = getIncomingTransitions(sequenceHead, sequenceTail);

		boolean allEpsilonsIn = true;
		for (Transition t : ts) {
			if (t.charSet != null) {
				allEpsilonsIn = false;
				break;
			}
		}
		// This is skipped when separatorHead begins a capture group, so that state stays in the
		// graph.
		if (allEpsilonsIn && separatorHead.captureGroupList == null) {
			for (Transition st : ts) {
				State from = st.from;
				removeTransition(from, sequenceTail);
				for (Transition t : separatorHead.transitions) {
					createTransition(from, t.to, t.charSet);
				}
			}
			// separatorHead is left without edges, so it drops out of the graph.
			separatorHead.transitions.clear();
			return;
		}

		boolean allEpsilonsOut = true;
		for (Transition t : separatorHead.transitions) {
			if (t.charSet != null) {
				allEpsilonsOut = false;
				break;
			}
		}
		if (allEpsilonsOut && separatorHead.captureGroupList == null) {
			for (Transition st : ts) {
				State from = st.from;
				removeTransition(from, sequenceTail);
				for (Transition t : separatorHead.transitions) {
					createTransition(from, t.to, st.charSet);
				}
			}
			separatorHead.transitions.clear();
			return;
		}

		for (Transition t : ts)
			t.to = separatorHead;
	}

	public static void changeCaptureGroupHead(State oldHead, State newHead) {
		CaptureGroup cg;

		// Combine capture group linked list.
		if (newHead.captureGroupList == null) {
			newHead.captureGroupList = oldHead.captureGroupList;
		} else {
			cg = newHead.captureGroupList;
			while (cg.groupList != null) {
				cg = cg.groupList;
			}
			cg.groupList = oldHead.captureGroupList;
		}

		for (cg = oldHead.captureGroupList; cg != null; cg = cg.groupList) {
			cg.head = newHead;
		}
	}

	/**
	 * Builds alternation. head2's edges move onto head1, and edges that ended at tail2 are
	 * redirected to tail1.
	 */
	public static void combineParallel(State head1, State tail1, State head2,
			State tail2) {
		// Combine transitions from head2 to head1.
		for (Transition t : head2.transitions) {
			t.from = head1;
			head1.transitions.addLast(t);
		}
		if (head2.captureGroupList != null)
			changeCaptureGroupHead(head2, head1);

		// head2/tail2 removed, re-target incoming transitions to tail1.
		for (Transition t : getIncomingTransitions(head2, tail2)) {
			t.to = tail1;
		}
		head2.transitions.clear();
	}

	public static State[] createSingle(IntSet set) {
		State state1, state2;

		state1 = new State();
		state2 = new State();
		createTransition(state1, state2, set);
		return new State[] { state1, state2 };
	}

	/**
	 * Chains one single-character edge per value. An empty array returns the same new state as
	 * both head and tail.
	 */
	public static State[] createSlice(int[] set) {
		State[] states;

		states = new State[set.length + 1];
		for (int i = 0; i < states.length; i++)
			states[i] = new State();
		for (int i = 0; i < set.length; i++) {
			IntSet charSet = new IntSet();
			charSet.add(set[i]);
			createTransition(states[i], states[i + 1], charSet);
		}

		return new State[] { states[0], states[states.length - 1] };
	}

	/**
	 * A stack-based traversal from start; the returned array lists start first, followed by the
	 * other states in discovery order.
	 */
	public State[] getAllStates() {
		HashSet<State> set;
		LinkedList<State> q, l;

		set = new HashSet<State>();
		q = new LinkedList<State>();
		l = new LinkedList<State>();

		set.add(start);
		q.addFirst(start);
		l.addFirst(start);
		while (q.size() > 0) {
			State state = q.removeFirst();
			for (Transition t : state.transitions) {
				if (!set.contains(t.to)) {
					set.add(t.to);
					q.addFirst(t.to);
					l.addLast(t.to);
				}
			}
		}

		return l.toArray(new State[0]);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		State[] states;

		sb.append("START " + start.stateIndex + "\r\n");
		sb.append("ACCEPT\r\n");

		// Each accepting state is printed with its pattern, and in the state list below it is
		// marked with a leading asterisk.
		for (State state : this.accept.keySet())
			sb.append(" " + state + " : " + this.accept.get(state) + "\r\n");

		states = getAllStates();
		for (State state : states) {
			if (this.accept.containsKey(state))
				sb.append("*");
			sb.append(state.toString() + "\r\n");
		}

		return sb.toString();
	}

	public State getStart() {
		return start;
	}

	public HashMap<State, String> getAccept() {
		return accept;
	}

	public int getCounterGroupCount() {
		return counterGroupCount;
	}

	public int getCaptureGroupCount() {
		return captureGroupCount;
	}

	public int size() {
		return size;
	}

	// ----------------------------------------------------------------------
	//
	// Prepare to DFA.
	//
	// ----------------------------------------------------------------------

	void setupIndexes() {
		// The counters are total states, counter groups and capture groups.
		int[] ns = new int[] { 0, 0, 0 };
		setupIndexes(ns, start, true);

		size = ns[0];
		counterGroupCount = ns[1];
		captureGroupCount = ns[2];
	}

	/**
	 * ns is both input and output, so several NFAs numbered in sequence get consecutive,
	 * non-overlapping indexes. Groups are counted even when setCounterAndCaptureIndex is false.
	 */
	public static void setupIndexes(int[] ns, State start,
			boolean setCounterAndCaptureIndex) {
		int stateIndex = ns[0], counterGroupIndex = ns[1], captureGroupIndex = ns[2];
		LinkedList<State> q;
		HashSet<State> set;
		Transition[] ts;

		// State index, continuing from ns[0].
		q = new LinkedList<State>();
		set = new HashSet<State>();
		q.addFirst(start);
		set.add(start);
		while (q.size() > 0) {
			State state = q.removeFirst();
			state.stateIndex = stateIndex++;

			// DFS.
			ts = state.transitions.toArray(new Transition[0]);
			// Pushing in reverse onto the front of the queue makes the first transition the next
			// one visited, so numbering follows transition order.
			for (int i = ts.length - 1; i >= 0; i--) {
				Transition t = ts[i];
				if (!set.contains(t.to)) {
					set.add(t.to);
					q.addFirst(t.to);
				}
			}

			// Counter group index.
			if (state.counterGroup != null) {
				if (setCounterAndCaptureIndex)
					state.counterGroup.groupIndex = counterGroupIndex;
				counterGroupIndex++;
			}

			// Capture group index, in reverse list order.
			if (state.captureGroupList != null) {
				LinkedList<CaptureGroup> cgs = new LinkedList<CaptureGroup>();
				for (CaptureGroup cg = state.captureGroupList; cg != null; cg = cg.groupList)
					cgs.addFirst(cg);
				// A list g1→g2 gives g2 the index k and g1 the index k+1.
				while (cgs.size() > 0) {
					CaptureGroup cg = cgs.removeFirst();
					if (setCounterAndCaptureIndex)
						cg.groupIndex = captureGroupIndex;
					captureGroupIndex++;
				}
			}
		}

		ns[0] = stateIndex;
		ns[1] = counterGroupIndex;
		ns[2] = captureGroupIndex;
	}

	// ----------------------------------------------------------------------
	//
	// Prepare: remove epsilon transitions.
	//
	// ----------------------------------------------------------------------

	void removeEpsilonTransitions() {
		Transition[] ts;

		// Epsilon start state.
		if (getIncomingTransitions(start, start).length == 0
				&& start.transitions.size() == 1
				&& start.transitions.getFirst().charSet == null
				&& start.captureGroupList == null
				&& start.transitions.getFirst().to.counterGroup == null) {
			if (this.accept.containsKey(start))
				this.accept.remove(start);
			start = start.transitions.getFirst().to;
		}

		for (State state : getAllStates()) {
			// Works on a snapshot because fixEpsilonTransition edits the list. Transitions already
			// detached by a recursive call have null endpoints and are skipped.
			ts = state.transitions.toArray(new Transition[0]);
			for (Transition t : ts)
				if (t.from != null && t.to != null && t.charSet == null
						&& t.to.counterGroup == null) {
					fixEpsilonTransition(t);
				}
		}

		// Remove accept entries.
		HashSet<State> set = new HashSet<State>();
		// States that are no longer reachable lose their accept entries.
		for (State state : getAllStates())
			set.add(state);
		for (State state : this.accept.keySet().toArray(new State[0])) {
			if (!set.contains(state))
				this.accept.remove(state);
		}
	}

	void fixEpsilonTransition(Transition t) {
		// Epsilons into states that head or end capture groups, and epsilons into or out of
		// counter states, are kept, so those states stay.
		if (t.to.captureGroupList != null || t.to.endingCaptureGroup != null
				|| t.to.counterGroup != null || t.from.counterGroup != null)
			return;

		// Epsilons out of the target are resolved first, so only the target's final edges are
		// copied below.
		for (Transition t1 : t.to.transitions.toArray(new Transition[0])) {
			if (t1.charSet == null)
				fixEpsilonTransition(t1);
		}

		// The target is an end state, so its accept marker moves to the source. This throws if the
		// source already accepts, or if the dead end does not accept.
		if (t.to.transitions.size() == 0) {
			// No outgoing transition.

			if (t.from.counterGroup == null) {
				if (this.accept.containsKey(t.from)) {
					throw new RuntimeException(
							"Error: regex accept empty string: "
									+ "'" + this.accept.get(t.from) + "'");
				}
				if (this.accept.containsKey(t.to))
					this.accept.put(t.from, this.accept.get(t.to));
				else
					throw new RuntimeException("Error state.");

				t.from.transitions.remove(t);
				t.from = null;
				t.to = null;
			}
		} else {
			// Copies are inserted where the epsilon stood, so the order of alternatives is
			// preserved.
			int index = t.from.transitions.indexOf(t);
			t.from.transitions.remove(t);
			for (Transition t1 : t.to.transitions) {
				Transition t2 = new Transition();
				t2.from = t.from;
				t2.to = t1.to;
				t2.charSet = t1.charSet;
				t.from.transitions.add(index++, t2);
			}

			// Fix accept info.
			if (this.accept.containsKey(t.to)
					&& t.from.counterGroup == null) {
				this.accept.put(t.from, this.accept.get(t.to));
			}

			// The nulled endpoints tell the caller's loop that this transition is gone.
			t.from = null;
			t.to = null;
		}
	}

	/**
	 * Repeats until no pass adds a marker: any state with an epsilon edge into an accepting state
	 * takes the same pattern. A counter state records the pattern, and passes it on only when min
	 * is 0, since only then can the loop be left without a round. Conflicting patterns throw.
	 */
	void fixAcceptForCounters() {
		boolean changed;
		State[] states;

		states = this.getAllStates();
		do {
			changed = false;
			for (State state : states) {
				for (Transition t : state.transitions) {
					if (t.charSet == null) {
						String acceptType = accept.get(t.to);
						if (acceptType == null)
							continue;

						if (state.counterGroup != null) {
							if (state.counterGroup.acceptPattern != null) {
								if (!(state.counterGroup.acceptPattern == acceptType)) {
									throw new RuntimeException(
											"Error: regex accept empty string: "
													+ "'" + acceptType + "'");
								}
							} else {
								state.counterGroup.acceptPattern = acceptType;
							}
							if (state.counterGroup.min != 0)
								continue;
						}

						String r = accept.get(state);
						if (r != null) {
							if (!(r == acceptType)) {
								throw new RuntimeException(
										"Error: regex accept empty string: "
												+ "'" + acceptType + "'");
							}
						} else {
							accept.put(state, acceptType);
							changed = true;
						}
					}
				}
			}
		} while (changed);
	}

	static State createS() {
		State s;

		// Returns the state reached by the first edge of a compiled ".*" with its last transition
		// removed; callers read its first transition's charSet as the any-character set.
		s = Pattern.compile(".*", Pattern.DOTALL).createNFA(false,
				new HashMap<>()).transitions.getFirst().to;
		s.transitions.removeLast();
		return s;
	}

	void prepareStart() {
		Transition[] ts;

		ts = getIncomingTransitions(start, start);
		// Nothing leads back into start, so it can already serve as a start.
		if (ts.length == 0)
			return;

		// Quick Match start loop.
		if (ts.length == 1) {
			IntSet c1, c2;
			c1 = NFA.createS().transitions.getFirst().charSet;
			c2 = ts[0].charSet;
			// A lone self-loop on the any-character set is moved to the front, which is the shape
			// NFAS.mergeNFAs checks for.
			if (ts[0].from == start && c2.equals(c1)) {
				Transition t = removeTransition(start, start);
				start.transitions.addFirst(t);
				return;
			}
		}

		// The new start has no incoming edges. It copies start's edges, or for a counter start it
		// enters through an epsilon so the counter state stays in place.
		State s = new State();
		if (start.counterGroup != null) {
			createTransition(s, start, null);
		} else {
			for (Transition t : start.transitions) {
				Transition t1 = new Transition();
				t1.from = s;
				t1.to = t.to;
				t1.charSet = t.charSet;
				s.transitions.addLast(t1);
			}
		}

		// Once start has incoming edges, an accepting start would make the new start match the
		// empty string.
		if (this.accept.containsKey(this.start)) {
			throw new RuntimeException(
					"Error: regular expression accept empty string: "
							+ this.accept.get(this.start));
		}

		this.start = s;
	}

	public static void main(String[] args) {
		// Builds and prints the automaton for a short literal pattern.
		NFA nfa = new NFA("12345676", false);
		System.out.println(nfa);
	}
}

/*
 * Turns one or more NFAs into a labelled automaton. States that stand for labels or
 * single-character counters are folded into one shared start state S, and entering or leaving them
 * becomes an operation or condition on a transition. The NFA constructor builds the Label and
 * Counter objects first, then maps NFA states to LNFA states, then copies every NFA transition
 * with its condition and operation, and finally maps the accepting states. The array constructor
 * builds one LNFA per NFA and merges them with combineLNFAs, which relinks the other S and S2
 * states onto the first ones found through replaceS.
 */
package fa;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * LNFA is compiled from RegEx. Its limitations:<br>
 * 1. Single-character counter counts only. Multi-character counting patterns should be rewritten into concatenation of multiple counters.<br>
 *
 */
public final class LNFA {
	/**
	 * Labels are ordered by index alone: compareTo returns the difference of the two indexes.
	 */
	static public class Label implements Comparable<Label> {
		/**
		 * index of a Label. Negative Label index denotes negated label or reset.
		 */
		public int index;
		/**
		 * either <code>null</code> or the pattern accepted by this label
		 */
		public String acceptPattern;

		public String toString() {
			// A label that carries an accept pattern prints with a leading "!", so label 7 with a
			// pattern prints as !L7.
			String prefix=acceptPattern==null? "" : "!";
			return prefix+"L"+index; 
		}
		public int compareTo(Label other) {
			return index-other.index;
		}
	}
	/**
	 * Counter for one NFA state that loops on itself. labels[0] has the state's index and both
	 * guards and sets its self loop; labels[1] has the negated index and guards transitions that
	 * leave the state.
	 */
	static public class Counter extends Label {
		public String toString() {
			return "C"+index; 
		}
		/**
		 * Copied from the NFA counter group's min and max.
		 */
		public int cmin, cmax;
		public Label []labels; // {+,-}
		/**
		 * Leaving transitions of this counter that have no char set, appended one at a time by the
		 * NFA constructor; null until the first one is added.
		 */
		Transition []epsilonTransitions;
	}
	static public class State extends Label {
		/**
		 * Filled in insertion order by createTransition.
		 */
		public LinkedList<Transition> transitions=new LinkedList<Transition>();
		public String toLines() {
			String s="STATE "+index+" "+transitions.size()+"\r\n";
			for (Transition t : transitions)
				s+=" "+t+"\r\n";
			return s;
		}
	}
	static public class Transition {
		// from and to can be different, or same (i.e. self loop)
		public State from, to;
		/**
		 * null means an epsilon transition.
		 */
		public IntSet charSet;
		public Label condition;
		public Label operation; // the label or counter
		public String toString() {
			return "TRANSITION "+from.index+" "+to.index+" "+toLabel();
		}
		/**
		 * output transition as a label: char set, optional condition and optional operation
		 */
		public String toLabel() {
			// A transition whose set prints as [a], with condition L3 and label L4 as operation,
			// prints as "[a](L3)L4=1"; with a counter C5 and no condition it prints as "[a] *C5".
			String label=charSet==null? "\u03b5" : charSet.toString();
			label+=condition==null? " " : "("+condition+")";
			if (operation!=null) {
				label+=operation instanceof Counter? ("*"+operation) : (operation+"=1");
			}
			// trim drops the trailing blank left when there is neither a condition nor an
			// operation.
			return label.trim();
		}
	}
	/**
	 * The new transition is appended to from's list, so creating it also wires it into the source
	 * state; condition and operation start null.
	 */
	public static Transition createTransition(State from, State to, IntSet charSet) {
		Transition t=new Transition();
		t.from=from;
		t.to=to;
		t.charSet=charSet;
		from.transitions.addLast(t);
		return t;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	/**
	 * start state; <code>null</code> if it has no outgoing transition besides its self loop.
	 */
	State S; public State getS() { return S; }
	/**
	 * the state mapped from the NFA start state when that start state has no incoming transitions.
	 */
	State S2; public State getS2() { return S2; }
	/**
	 * Accepting LNFA states with their patterns; the NFA constructor never puts S here.
	 */
	HashMap<State, String> accept; public HashMap<State, String> getAccept() { return accept; }
	HashMap<NFA.State, Label> labelMap; public HashMap<NFA.State, Label> getLabelMap() { return labelMap; }
	HashMap<NFA.State, Counter> counterMap; public HashMap<NFA.State, Counter> getCounterMap() { return counterMap; }
	/**
	 * Each label and counter state maps to S, so many NFA states can share one value.
	 */
	HashMap<NFA.State, State> stateMap; public HashMap<NFA.State, State> getStateMap() { return stateMap; }
	public LNFA(NFA nfa, NFA.State[] labels) {
		NFA.State []allStates=nfa.getAllStates();
		HashSet<NFA.State> allStatesSet=new HashSet<NFA.State>();
		for (NFA.State s : allStates) allStatesSet.add(s);
		labelMap=new HashMap<NFA.State, Label>();
		HashMap<NFA.State, String> accept=nfa.getAccept();
		// Labels that are null, belong to another NFA or sit in a counter group are skipped, so
		// one labels array can be passed for every NFA.
		for (NFA.State s : labels) {
			if (s==null) continue;
			if (!allStatesSet.contains(s)) continue;
			if (s.counterGroup!=null) continue;
			Label l=new Label(); l.index=s.stateIndex;
			String acceptPattern=accept.get(s);
			if (acceptPattern!=null) { l.acceptPattern=acceptPattern; }
			labelMap.put(s, l);
		}
		////////////////////////////////////////////////////////////////////////
		counterMap=new HashMap<NFA.State, Counter>();
		for (NFA.State s : allStates) {
			if (s.counterGroup==null) continue;
			// A counter group must have a single entrance and a single exit, and both must be this
			// state; groups with more entrances or exits throw.
			if (s.counterGroup.entrances.length>1||s.counterGroup.exits.length>1||s.counterGroup.entrances[0]!=s||s.counterGroup.exits[0]!=s)
				throw new RuntimeException("Only single character counter is supported.");
			Counter c=new Counter();
			c.index=s.stateIndex;
			c.cmin=s.counterGroup.min;
			c.cmax=s.counterGroup.max;
			c.labels=new Label[2];
			c.labels[0]=new Label();
			c.labels[0].index=s.stateIndex;
			c.labels[1]=new Label();
			c.labels[1].index=-s.stateIndex;
			c.acceptPattern=s.counterGroup.acceptPattern;
			// Only the negated label gets the accept pattern, so the "!" shows on the condition
			// that guards leaving the counter.
			c.labels[1].acceptPattern=c.acceptPattern;
			counterMap.put(s, c);
		}
		////////////////////////////////////////////////////////////////////////
		stateMap=new HashMap<NFA.State, State>();
		NFA.State start=nfa.getStart();
		// When no incoming transitions are found, a fresh state from NFA.createS() with index
		// Integer.MAX_VALUE becomes the start, and the original start keeps its own LNFA state,
		// which later becomes S2.
		NFA.Transition[]startIncomingTransitions=NFA.getIncomingTransitions(start, start);
		if (startIncomingTransitions.length==0) {
			start=NFA.createS();
			start.stateIndex=Integer.MAX_VALUE;
		}
		// S loops on the char set of the start's first transition; a start with no transitions
		// makes getFirst throw.
		IntSet SCharSet=start.transitions.getFirst().charSet;
		S=new State();
		S.index=start.stateIndex;
		createTransition(S, S, SCharSet);
		stateMap.put(start, S);
		for (NFA.State s : allStates) {
			Label label=labelMap.get(s);
			// Label and counter states collapse into S. The containsKey check keeps the original
			// start mapped to S when it is still the start.
			if (s.counterGroup!=null||label!=null)
				stateMap.put(s, S);
			else if (!stateMap.containsKey(s)) {
				State t=new State();
				t.index=s.stateIndex;
				stateMap.put(s, t);
			}
		}
		////////////////////////////////////////////////////////////////////////
		for (NFA.State from : allStates) {
			State me=stateMap.get(from);
			for (NFA.Transition t : from.transitions) {
				NFA.State to=t.to;
				// The start's own self loop is skipped because S already got one above.
				if (from==start&&to==start) continue;
				Transition trans=createTransition(me, stateMap.get(to), t.charSet);
				// A counter's self loop is both guarded by and sets labels[0].
				if (from.counterGroup!=null&&from==to) {
					Counter c=counterMap.get(from);
					trans.condition=c.labels[0];
					trans.operation=c.labels[0];
				} else {
					if (from.counterGroup!=null) {
						Counter c=counterMap.get(from);
						// Any other transition leaving a counter is guarded by the negated label.
						trans.condition=c.labels[1];
						if (trans.charSet==null) {
							if (c.epsilonTransitions==null) c.epsilonTransitions=new Transition[0];
							Transition []tmpT=new Transition[c.epsilonTransitions.length+1];
							for (int i=0; i<c.epsilonTransitions.length; ++i) tmpT[i]=c.epsilonTransitions[i];
							tmpT[c.epsilonTransitions.length]=trans;
							c.epsilonTransitions=tmpT;
						}
					}
					// Entering a counter makes the counter itself the operation, printed as
					// "*C<n>". Label states never belong to a counter group, so the label branches
					// below cannot overwrite a counter set on the same end.
					if (to.counterGroup!=null) {
						Counter c=counterMap.get(to);
						trans.operation=c;
					}
					if (labelMap.containsKey(to)) {
						Label label=labelMap.get(to);
						trans.operation=label;
					}
					if (labelMap.containsKey(from)) {
						Label label=labelMap.get(from);
						trans.condition=label;
					}
				}
			}
		}

		this.accept=new HashMap<State, String>();
		Set<NFA.State> acceptStates=accept.keySet();
		for (NFA.State s : acceptStates) {
			String acceptPattern=accept.get(s);
			LNFA.State ss=stateMap.get(s);
			if (ss==null)
				throw new RuntimeException("No match LNFA state for NFA state "+s.stateIndex);
			// Accepting NFA states that map to S are left out.
			if (ss!=S) this.accept.put(ss, acceptPattern);
		}
		// An S with only its self loop leads nowhere else and is dropped; S2 may still reach
		// states.
		if (S.transitions.size()==1) S=null;
		if (startIncomingTransitions.length==0) {
			S2=stateMap.get(nfa.getStart());
		}
	}
	public LNFA(LNFA[] lnfas) {
		combineLNFAs(lnfas);
	}
	/**
	 * Maps are merged with putAll, so a later LNFA overwrites equal keys from an earlier one.
	 */
	void combineLNFAs(LNFA[] lnfas) {
		labelMap=new HashMap<NFA.State, Label>();
		counterMap=new HashMap<NFA.State, Counter>();
		stateMap=new HashMap<NFA.State, State>();
		accept=new HashMap<State, String>();
		for (LNFA lnfa : lnfas) {
			labelMap.putAll(lnfa.labelMap);
			counterMap.putAll(lnfa.counterMap);
			stateMap.putAll(lnfa.stateMap);
			accept.putAll(lnfa.accept);
		}
		S=null;
		// The first non-null S becomes the shared start, and every other S is relinked onto it.
		for (LNFA lnfa : lnfas)
			if (lnfa.S!=null) {
				S=lnfa.S;
				break;
			}
		if (S!=null) {
			for (LNFA lnfa : lnfas) {
				if (S==lnfa.S) continue;
				replaceS(lnfa.S, S, lnfa);
			}
		}
		S2=null;
		for (LNFA lnfa : lnfas)
			if (lnfa.S2!=null) {
				S2=lnfa.S2;
				break;
			}
		if (S2!=null) {
			for (LNFA lnfa : lnfas) {
				if (S2==lnfa.S2) continue;
				replaceS(lnfa.S2, S2, lnfa);
			}
		}
	}
	/** replace "from" with "to" for each TRANSITION in lnfa, and drop "from" from the combined state map */
	void replaceS(State from, State to, LNFA lnfa) {
		// Throws if the replaced state is accepting, because the merged accept map would keep it.
		if (lnfa.accept.containsKey(from))
			throw new RuntimeException("Error: accept contains S");
		IntSet allCharSet=NFA.createS().transitions.getFirst().charSet;
		// Keys are copied to an array before the transitions are rewritten.
		NFA.State[]nfaStates=lnfa.stateMap.keySet().toArray(new NFA.State[0]);
		for (NFA.State nfaState : nfaStates) {
			State s=lnfa.stateMap.get(nfaState);
			for (Transition t : s.transitions) {
				if (t.to==from) t.to=to;
				// After from is first visited, its transitions already have to as their source.
				// Repeat visits, which happen because many NFA states map to S, therefore never
				// append them twice.
				if (t.from==from) {
					t.from=to;
					// The replaced start's all-character self loop is not copied, because the
					// target start already has one; a loop with an operation or an epsilon is kept.
					if (t.to==to&&t.condition==null&&t.operation==null&&t.charSet!=null&&t.charSet.equals(allCharSet)) continue;
					to.transitions.add(t);
				}
			}
			// Removes the entry only from this combined map; lnfa's own map is unchanged.
			if (s==from) stateMap.remove(nfaState);
		}
	}
	public LNFA(NFA[] nfas, NFA.State[] labels) {
		// Runs before any per-NFA build, because every Label, Counter and State index is copied
		// from an NFA stateIndex.
		NFAS.setupIndexes(nfas);
		LNFA[] lnfas=new LNFA[nfas.length];
		for (int i=0; i<nfas.length; ++i) {
			lnfas[i]=new LNFA(nfas[i], labels);
		}
		combineLNFAs(lnfas);
	}
	/**
	 * Depth-first preorder from S, then S2. Each state is listed once, and children are pushed in
	 * reverse so that a state's first transition is explored first.
	 */
	public State[] getAllStates() {
		HashSet<LNFA.State> visited=new HashSet<LNFA.State>();
		LinkedList<LNFA.State> toVisit=new LinkedList<LNFA.State>();
		LinkedList<LNFA.State> states=new LinkedList<LNFA.State>();
		if (S2!=null) {
			visited.add(S2);
			toVisit.addFirst(S2);
		}
		if (S!=null) {
			visited.add(S);
			// Pushed to the front after S2, so S and its reachable states come first.
			toVisit.addFirst(S);
		}
		while (toVisit.size()>0) {
			LNFA.State s=toVisit.removeFirst();
			states.addLast(s);
			LNFA.Transition[] ts=s.transitions.toArray(new LNFA.Transition[0]);
			for (int i=ts.length-1; i>=0; --i) {
				LNFA.Transition t=ts[i];
				if (!visited.contains(t.to)) {
					visited.add(t.to);
					toVisit.addFirst(t.to);
				}
			}
		}
		return states.toArray(new State[0]);
	}
	/**
	 * Prints the S and S2 header, then one line per accepting state, then the lines of each state
	 * in getAllStates order.
	 */
	public String toString() {
		StringBuffer s=new StringBuffer();
		if (S!=null) s.append("S "+S.index+"\r\n");
		if (S2!=null) s.append("S2 "+S2.index+"\r\n");
		
		s.append("ACCEPT\r\n");
		Set<State> accepts=accept.keySet();
		for (State st : accepts) {
			s.append(" "+st.index+" :"+accept.get(st)+"\r\n");
		}
		State[]sts=getAllStates();
		for (State st : sts) {
			s.append(st.toLines());
		}
		return s.toString();
	}
	/**
	 * Collects every non-start state that has a self loop. A state is added once per self-loop
	 * transition, so a state with two self loops appears twice.
	 */
	public static NFA.State[] getKleeneClosures(NFA[] nfas) {
		LinkedList<NFA.State> closures=new LinkedList<NFA.State>();
		for (int i=0; i<nfas.length; ++i) {
			NFA.State start=nfas[i].getStart();
			for (NFA.State s : nfas[i].getAllStates())
				if (s!=start) {
					NFA.Transition[]transitions=s.transitions.toArray(new NFA.Transition[0]);
					for (NFA.Transition t : transitions)
						if (t.to==s)
							closures.addLast(s);
				}
		}
		return closures.toArray(new NFA.State[0]);
	}
}

/*
 * Merges several prepared NFAs into at most two start states. S is a fresh any-character state
 * that takes every NFA whose start has the leading any-character self-loop; s is a plain state
 * that takes every NFA whose start has no incoming edges. Each start's transitions, capture groups
 * and accept entries move onto the shared state. The nfas array then shrinks to the one or two NFA
 * objects holding those starts, and the others are nulled. setupIndexes then numbers everything
 * consecutively through one shared counter array.
 */
package fa;

import java.util.HashMap;

public class NFAS {
	NFA[] nfas;
	int counterGroupCount, captureGroupCount, size;
	/**
	 * Null when no NFA had the any-character start loop.
	 */
	NFA.State S;
	/**
	 * Built on first use by getAccept().
	 */
	HashMap<NFA.State, String> accept;

	public NFAS(NFA[] nfas) {
		this.nfas = nfas;

		mergeNFAs();
		setupIndexes();
	}

	public NFA[] getNFAs() {
		return nfas;
	}

	public NFA.State[] getStart() {
		NFA.State[] states = new NFA.State[nfas.length];
		for (int i = 0; i < nfas.length; i++)
			states[i] = nfas[i].getStart();
		return states;
	}

	public NFA.State getS() {
		return S;
	}

	/**
	 * The union of every NFA's accept map; on a duplicate key the later NFA's entry wins.
	 */
	public static HashMap<NFA.State, String> getAccept(NFA[] nfas) {
		HashMap<NFA.State, String> accept;

		accept = new HashMap<NFA.State, String>();
		for (NFA nfa : nfas)
			accept.putAll(nfa.getAccept());
		return accept;
	}

	public HashMap<NFA.State, String> getAccept() {
		if (this.accept == null)
			this.accept = getAccept(nfas);
		return this.accept;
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

	// ---------------------------------------------------------------------
	//
	// Setup States/Counters/Captures Index.
	//
	// ---------------------------------------------------------------------

	void setupIndexes() {
		int[] ns;

		ns = new int[] { 0, 0, 0 };

		for (NFA nfa : nfas) {
			NFA.setupIndexes(ns, nfa.getStart(), true);
		}

		this.size = ns[0];
		this.counterGroupCount = ns[1];
		this.captureGroupCount = ns[2];
	}

	/**
	 * Numbers states and groups like the instance version, but returns only the total state count.
	 */
	public static int setupIndexes(NFA[] nfas) {
		int[] ns;

		ns = new int[] { 0, 0, 0 };

		for (NFA nfa : nfas) {
			NFA.setupIndexes(ns, nfa.getStart(), true);
		}

		return ns[0];
	}

	// ----------------------------------------------------------------------
	//
	// Merge.
	//
	// ----------------------------------------------------------------------

	static void replaceState(NFA.State oldState, NFA.State newState,
			HashMap<NFA.State, String> accept) {

		for (NFA.Transition t : oldState.transitions) {
			t.from = newState;
			// Self-loops are re-targeted too, so a loop on oldState becomes a loop on newState.
			if (t.to == oldState)
				t.to = newState;
			newState.transitions.addLast(t);
		}

		if (oldState.captureGroupList != null)
			NFA.changeCaptureGroupHead(oldState, newState);

		if (accept.containsKey(oldState)) {
			accept.put(newState, accept.remove(oldState));
		}
	}

	void mergeNFAs() {
		NFA.State S, s, state;
		NFA.Transition[] transitions;
		IntSet c1;
		HashMap<NFA.State, String> accept1, accept2;

		// c1 is the any-character set that a start self-loop is compared against.
		this.S = S = NFA.createS();
		c1 = S.transitions.getFirst().charSet;
		s = new NFA.State();
		accept1 = new HashMap<NFA.State, String>(); // Accept with S prefix.
		accept2 = new HashMap<NFA.State, String>(); // Accept with normal.
		for (int i = 0; i < nfas.length; i++) {
			state = nfas[i].getStart();
			transitions = NFA.getIncomingTransitions(state, state);
			if (transitions.length == 0) {
				// No start loop: merge into s.
				accept2.putAll(nfas[i].getAccept());
				replaceState(state, s, accept2);
			} else {
				if (transitions.length == 1 && transitions[0].from == state
						&& transitions[0].charSet.equals(c1)) {
					// The NFA's own start loop is dropped before merging, because S supplies that
					// loop.
					NFA.removeTransition(state, state);
					// Start loop (.*): merge into S.
					accept1.putAll(nfas[i].getAccept());
					replaceState(state, S, accept1);
				} else {
					// Any other edge into a start means the start was not reshaped as
					// NFA.prepareStart does.
					throw new RuntimeException(
							"Must call preprocess(NFA) first.");
				}
			}
		}

		// Combined NFAs.
		if (S.transitions.size() == 1) {
			// Only the (.*) transition on S: use s alone.
			NFA nfa = nfas[0];
			// nfas[0] is reused as the holder for s and its accept entries.
			nfa.start = s;
			nfa.accept = accept2;
			// Set others to null.
			for (int i = 1; i < nfas.length; i++) {
				nfas[i].start = null;
				nfas[i].accept = null;
			}
			// Remove other nfas:
			nfas = new NFA[] { nfa };
			// Remove S.
			this.S = null;
		} else if (s.transitions.size() == 0) {
			// Only S: use S alone.
			NFA nfa = nfas[0];
			nfa.start = S;
			nfa.accept = accept1;
			// Set others to null.
			for (int i = 1; i < nfas.length; i++) {
				nfas[i].start = null;
				nfas[i].accept = null;
			}
			// Remove other nfas:
			nfas = new NFA[] { nfa };
		} else {
			// Normal combine: put s at index 1.
			NFA excessNFA = nfas[0];
			excessNFA.start = S;
			excessNFA.accept = accept1;

			NFA normalNFA = nfas[1];
			normalNFA.start = s;
			normalNFA.accept = accept2;

			// Set others to null.
			for (int i = 2; i < nfas.length; i++) {
				nfas[i].start = null;
				nfas[i].accept = null;
			}
			// Remove other nfas:
			nfas = new NFA[] { excessNFA, normalNFA };
		}
	}
}

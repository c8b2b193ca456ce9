package table;

import fa.DFA;
import fa.DFA.State;
import fa.DFA.Transition;
import fa.IntSet;
import fa.NFA;
import fa.NFAS;
import util.Patterns;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.TreeSet;

/**
 * Builds the minimized DFA of a rule file and writes it as a state table (.dfa), the file that the
 * other table programs read.
 */
public class DFA_Table {

    // The byte alphabet of the tables.
    public static final int CHARACTER_SET = 256;

    public static void main(String[] args) throws IOException {
	main("ruleset/snort24.re", "snort24.dfa");
    }

    /**
     * acceptIndex holds the positions of the accepted rules in the list that Patterns.getFile
     * returns; rules with a counter are left out there, as a DFA holds no counters.
     */
    public static void main(String input, String output) throws IOException {

	System.out.println(new Date());
	if (!output.endsWith(".dfa")) {
	    System.out.println("error output file extension: must be .dfa");
	    return;
	}

	String[] rules = Patterns.getFile(input, false);
	NFA[] nfas = new NFA[rules.length];
	// Accept lists hold the rule strings themselves, so rules are found again by identity.
	IdentityHashMap<String, Integer> ruleIndex = new IdentityHashMap<String, Integer>();
	for (int i = 0; i < rules.length; i++) {
	    nfas[i] = new NFA(rules[i], false);
	    ruleIndex.put(rules[i], i);
	}
	NFAS.setupIndexes(nfas);
	DFA dfa = new DFA(nfas);
	dfa.minimize();
	System.out.println("DFA states: " + dfa.size());

	DFA_Info info = new DFA_Info();
	info.states = dfa.getAllStates();
	int[] id = DFA_Info.orderStates(info.states, dfa.getStart(), new HashSet<State>(dfa.getAccept().keySet()));
	info.accept = id[0];
	info.start = id[1];
	info.acceptIndex = new int[info.accept][];
	for (int i = 0; i < info.states.length; i++) {
	    info.states[i].stateIndex = i;
	    if (i < info.accept) {
		TreeSet<Integer> rows = new TreeSet<Integer>();
		for (String rule : dfa.getAccept().get(info.states[i])) {
		    rows.add(ruleIndex.get(rule));
		}
		info.acceptIndex[i] = rows.stream().mapToInt(Integer::intValue).toArray();
	    }
	}

	BufferedWriter writer = new BufferedWriter(new FileWriter(output));
	info.write(writer);
	writer.close();

	System.out.println(new Date());
    }

    /**
     * The states of a DFA numbered by position, accepting ones first. The file holds a line
     * "states start accept", then for each state a line with the count and the indexes of its NFA
     * states, for an accepting state a line with the count and the numbers of its rules, a line
     * with the transition count, and one line per transition: the target, then the char set as
     * ranges "low-high". All numbers are decimal, so the file reads the same in any charset.
     */
    public static class DFA_Info {

	public State[] states;
	public int start;
	public int accept;
	public int[][] acceptIndex;

	public DFA_Info() {}

	/**
	 * Moves the accepting states to the front, keeping the order within both parts, and returns
	 * {number of accepting states, position of initial or -1}.
	 */
	public static int[] orderStates(State[] states, State initial, HashSet<State> accept) {
	    State[] old = states.clone();
	    int count = 0;
	    for (State s : old) {
		if (accept.contains(s)) {
		    states[count++] = s;
		}
	    }
	    int k = count;
	    for (State s : old) {
		if (!accept.contains(s)) {
		    states[k++] = s;
		}
	    }
	    int position = -1;
	    for (int i = 0; i < states.length; i++) {
		if (states[i] == initial) {
		    position = i;
		}
	    }
	    return new int[] {count, position};
	}

	/**
	 * Reads exactly the lines write wrote, so a reader can go on with what follows. NFA states
	 * come back as one object per index.
	 */
	public void read(BufferedReader reader) throws IOException {
	    int[] head = numbers(reader.readLine());
	    states = new State[head[0]];
	    start = head[1];
	    accept = head[2];
	    acceptIndex = new int[accept][];
	    for (int i = 0; i < states.length; i++) {
		states[i] = new State();
		states[i].stateIndex = i;
	    }

	    HashMap<Integer, NFA.State> nfaStates = new HashMap<Integer, NFA.State>();
	    for (int i = 0; i < states.length; i++) {
		int[] n = numbers(reader.readLine());
		states[i].nfaStates = new NFA.State[n[0]];
		for (int j = 0; j < n[0]; j++) {
		    NFA.State ns = nfaStates.get(n[j + 1]);
		    if (ns == null) {
			ns = new NFA.State();
			ns.stateIndex = n[j + 1];
			nfaStates.put(n[j + 1], ns);
		    }
		    states[i].nfaStates[j] = ns;
		}

		if (i < accept) {
		    int[] a = numbers(reader.readLine());
		    acceptIndex[i] = new int[a[0]];
		    System.arraycopy(a, 1, acceptIndex[i], 0, a[0]);
		}

		int tc = Integer.parseInt(reader.readLine().trim());
		for (int j = 0; j < tc; j++) {
		    String[] t = reader.readLine().trim().split(" ");
		    Transition tran = new Transition();
		    tran.from = states[i];
		    tran.to = states[Integer.parseInt(t[0])];
		    tran.charSet = new IntSet();
		    for (int k = 1; k < t.length; k++) {
			String[] range = t[k].split("-");
			tran.charSet.addRange(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
		    }
		    states[i].transitions.addLast(tran);
		}
	    }
	}

	static int[] numbers(String line) {
	    String[] s = line.trim().split(" ");
	    int[] n = new int[s.length];
	    for (int i = 0; i < s.length; i++) {
		n[i] = Integer.parseInt(s[i]);
	    }
	    return n;
	}

	public void write(BufferedWriter writer) throws IOException {
	    writer.write(states.length + " " + start + " " + accept + "\r\n");
	    for (int i = 0; i < states.length; i++) {
		State s = states[i];
		StringBuffer line = new StringBuffer("" + s.nfaStates.length);
		for (NFA.State ns : s.nfaStates) {
		    line.append(" " + ns.stateIndex);
		}
		writer.write(line + "\r\n");

		if (i < accept) {
		    line = new StringBuffer("" + acceptIndex[i].length);
		    for (int a : acceptIndex[i]) {
			line.append(" " + a);
		    }
		    writer.write(line + "\r\n");
		}

		writer.write(s.transitions.size() + "\r\n");
		for (Transition t : s.transitions) {
		    line = new StringBuffer("" + t.to.stateIndex);
		    // Runs of consecutive codes become one range.
		    int[] cs = t.charSet.toArray();
		    for (int k = 0; k < cs.length; k++) {
			int low = cs[k];
			while (k + 1 < cs.length && cs[k + 1] == cs[k] + 1) {
			    k++;
			}
			line.append(" " + low + "-" + cs[k]);
		    }
		    writer.write(line + "\r\n");
		}
	    }
	}
    }
}

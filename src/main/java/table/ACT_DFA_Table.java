/*
 * Compiles a DFA read from a .dfa file into C++ lookup tables in which the states are split into
 * groups, each with its own alphabet of character classes. main loads the DFA through
 * DFA_Table.DFA_Info and asks ACT.fastStatePartition to split its states into groups of the given
 * size. ACT_DFA_Info flattens those groups into arrays and numbers each state by its group and its
 * position in that group. generateCPP then writes, for each group, a character-to-class table, a
 * transition table and an accept table, and ends with an INIT macro that gathers the per-group
 * arrays into pointer arrays indexed by group.
 */
package table;

import fa.ACT;
import fa.DFA.State;
import fa.DFA.Transition;
import fa.IntSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class ACT_DFA_Table { 

    /**
     * Fixed entry point that uses a group size of 8 and input and output paths relative to the
     * working directory.
     */
    public static void main(String[] args) throws IOException {
	main(8, "snort24.dfa", "~test/snort24.act.dfa.cpp");
    }
    
    /**
     * Only .dfa input and .cpp output are accepted; any other extension prints a message and
     * returns before any table is written.
     */
    public static void main(int groupSize, String dfafile, String tablefile) throws IOException {

	System.out.println(new Date());
	DFA_Table.DFA_Info dfa = new DFA_Table.DFA_Info();
	
	if (dfafile.endsWith(".dfa")) {
	    BufferedReader reader = new BufferedReader(new FileReader(dfafile));
	    dfa.read(reader);
	    reader.close();
	} else {
	    System.out.println("error input file extension: must be .dfa");
	    return;
	}
	
	if (tablefile.endsWith(".cpp")) {
	    
	    System.out.println("creatingACT");
	    // Only the map's values are used later; the String keys play no part in numbering the
	    // groups.
	    HashMap<String, ACT.Group> act = ACT.fastStatePartition(dfa.states, groupSize, DFA_Table.CHARACTER_SET);
	    ACT_DFA_Info actinfo = new ACT_DFA_Info(dfa, act);
	    System.out.println("generateCPP");
	    generateCPP(actinfo, tablefile, DFA_Table.CHARACTER_SET, "ACT DFA"); 
	} else {
	    System.out.println("error output file extension: must be .cpp");
	    return;
	}
	
	System.out.println(new Date());
    }

    /**
     * For group g, charSets[g] holds its character classes, states[g] its states, accepts[g] how
     * many of them accept and acceptIndex[g][j] the match list of its j-th accepting state.
     */
    public static class ACT_DFA_Info {

	public IntSet[][] charSets;
	public State[][] states;
	public int startGroup;
	public int start;
	public int[] accepts;
	public int[][][] acceptIndex;

	// state -> {group index, index within group}
	HashMap<State, int[]> index;

	public ACT_DFA_Info(DFA_Table.DFA_Info dfa, HashMap<String, ACT.Group> act) {
	    charSets = new IntSet[act.size()][];
	    states = new State[act.size()][];
	    int k = 0;
	    // Group numbers follow the map's iteration order, and every per-group array built below
	    // uses the same k.
	    for (ACT.Group g : act.values()) {
		charSets[k] = g.charSets.toArray(new IntSet[0]);
		states[k] = g.states.toArray(new State[0]);
		k++;
	    }
	    
	    State dfaInitial = dfa.states[dfa.start];
	    HashSet<State> accept = new HashSet<State>();
	    // Accepting states are exactly those at positions 0 to accept-1 of the DFA's state array.
	    for (int i = 0; i < dfa.accept; i++) {
	        accept.add(dfa.states[i]);
	    }

	    accepts = new int[states.length];
	    index = new HashMap<State, int[]>();
	    for (int i = 0; i < states.length; i++) {
		// orderStates returns the group's count of accepting states and the position of the
		// initial state, or -1 when the group does not hold it; index is filled only after this
		// call, so the recorded positions reflect states[i] as it stands once the call returns.
		int[] id = DFA_Table.DFA_Info.orderStates(states[i], dfaInitial, accept);
		accepts[i] = id[0];	
		if (id[1] != -1) {
		    startGroup = i;
		    start =  id[1];
		}
		
		for (int j = 0; j < states[i].length; j++) {
		    index.put(states[i][j], new int[] {i, j});
		}
	    }

	    // Maps each state back to its position in the DFA so that its match list can be taken from
	    // dfa.acceptIndex.
	    HashMap<State, Integer> refIndex = new HashMap<State, Integer>();
	    for (int i = 0; i < dfa.states.length; i++) {
		refIndex.put(dfa.states[i], i);
	    }
	    acceptIndex = new int[states.length][][];
	    for (int i = 0; i < states.length; i++) {
		acceptIndex[i] = new int[accepts[i]][];
		// Only the first accepts[i] states of each group get a match list, so this relies on the
		// accepting states coming first in states[i].
		for (int j = 0; j < accepts[i]; j++) {
		    acceptIndex[i][j] = dfa.acceptIndex[refIndex.get(states[i][j])];
		}
	    }
	}
    }

    /**
     * Returns the smallest bit count size, at least 1, with 2^size >= number, together with
     * 2^size. For number 5 the loop goes 2 -> 4 -> 8 and returns {3, 8}; for 0, 1 or 2 the loop
     * never runs and the result is {1, 2}.
     */
    static int[] getIndexSize(int number) {
	int index = 2;
	int size = 1;
	while (number > index) {
	    index *= 2;
	    size++;
	}
	return new int[] {size, index};
    }

    static void generateCPP(ACT_DFA_Info dfa, String tablefile, int CHARACTER_SET, String name) throws IOException {
	
	// Full character range, used to clip each transition's character set to valid codes.
	IntSet set = new IntSet();
	set.addRange(0, CHARACTER_SET - 1);

	BufferedWriter writer = new BufferedWriter(new FileWriter(tablefile));
	
	writer.write("\r\n");
	writer.write("// " + name + "\r\n");
	writer.write("\r\n");
	
	writer.write("#define START_GROUP " + dfa.startGroup + "\r\n");
	writer.write("#define START " + dfa.start + "\r\n");

	// Every match row is padded to the longest match list found in any group, so all emitted
	// accept arrays share one row width.
	int accept_index_len = 0;
	
	for (int[][] index : dfa.acceptIndex) {
	    for (int[] i : index) {
		if (accept_index_len < i.length) {
		    accept_index_len = i.length;
		}
	    }
	}

	writer.write("#define ACCEPT_INDEX_LEN " + accept_index_len + "\r\n");

	int index_size = 0;
	int index_mask = 0;
	// One bit width has to serve all groups, so the largest group decides it; index_mask is then
	// 2^index_size - 1, for example 7 when the largest group has 5 to 8 states.
	for (int i = 0; i < dfa.states.length; i++) {
	    int[] s = getIndexSize(dfa.states[i].length);
	    if (index_size < s[0]) {
		index_size = s[0];
		index_mask = s[1] - 1;
	    }
	}

	writer.write("#define INDEX_SIZE " + index_size + "\r\n");
	writer.write("#define INDEX_MASK " + index_mask + "\r\n");
	
	for (int z = 0; z < dfa.states.length; z++) {
	    writer.write("\r\n");
	    writer.write("// GROUP " + z + "\r\n");
	    writer.write("\r\n");
	    
	    State[] states = dfa.states[z];
	    IntSet[] charSets = dfa.charSets[z];
	    
	    // cmap sends each character to the number of the class holding it within this group; a
	    // character found in several classes keeps the last one.
	    HashMap<Integer, Integer> cmap = new HashMap<Integer, Integer>();
	    for (int k = 0; k < charSets.length; k++) {
		for (int i : charSets[k].toArray()) {
		    cmap.put(i, k);
		}
	    }

	    writer.write("int ALPHABET_TABLE_" + z + "[] = {\r\n");
	    writer.write("\t");
	    for (int i = 0; i < CHARACTER_SET; i++) {
		writer.write("" + cmap.get(i));
		if (i != CHARACTER_SET - 1) {
		    writer.write(",");
		}
	    }
	    writer.write("\r\n");
	    writer.write("};\r\n");
	    writer.write("\r\n");
	    writer.write("int TRANSITIONS_" + z + "[] = {\r\n");
	    
	    for (int i = 0; i < states.length; i++) {
		
		State s = states[i];
		// -2 marks a class for which this state has no transition.
		int[] next = new int[charSets.length];
		
		for (int j = 0; j < next.length; j++) {
		    next[j] = -2;
		}
		
		for (Transition t : s.transitions) {
		    for (int k : IntSet.and(new IntSet[] {t.charSet, set}).toArray()) {
			int cindex = cmap.get(k);
			int ti = dfa.index.get(t.to)[0];
			int gi = dfa.index.get(t.to)[1];
			// A target is encoded as its group number shifted left by index_size bits, ORed with
			// its position in that group: group 3, position 5, index_size 3 gives 24 | 5 = 29.
			int sindex = (ti << index_size) | gi;
			// All characters of one class must lead to the same target; a class that would map to
			// two different targets aborts generation.
			if (next[cindex] == -2) {
			    next[cindex] = sindex;
			} else if (next[cindex] != sindex) {
			    throw new RuntimeException("next[cindex] != sindex");
			}
		    }
		}
		
		// Rows are written without braces, so row i of the flat array starts at i *
		// charSets.length.
		writer.write("\t");
		for (int j = 0; j < next.length; j++) {
		    if (j != 0) {
			writer.write(",");
		    }
		    writer.write("" + next[j]);
		}
		writer.write("");
		if (i != states.length - 1) {
		    writer.write(",\r\n");
		} else {
		    writer.write("\r\n");
		}
	    }
	    writer.write("};\r\n");
	    // Groups with no accepting state get no ACCEPT_INDEX array, and INIT stores a zero pointer
	    // for them instead.
	    if (dfa.acceptIndex[z].length > 0) {
		writer.write("\r\n");
		writer.write("int ACCEPT_INDEX_" + z + "[] = {\r\n");
		int[][] index = dfa.acceptIndex[z];
		for (int i = 0; i < index.length; i++) {
		    int[] a = index[i];
		    // Slots beyond this state's own match list are -1.
		    int[] b = new int[accept_index_len];
		    for (int j = 0; j < b.length; j++) {
			b[j] = -1;
		    }
		    for (int j = 0; j < a.length; j++) {
			b[j] = a[j];
		    }
		    
		    writer.write("\t");
		    for (int j = 0; j < b.length; j++) {
			if (j != 0) {
			    writer.write(",");
			}
			writer.write("" + b[j]);
		    }
		    if (i != index.length - 1) {
			writer.write(",\r\n");
		    } else {
			writer.write("\r\n");
		    }
		}
		writer.write("};\r\n");
	    }
	}

	writer.write("\r\n");
	// Every INIT line ends in a backslash continuation except the last one, which closes the
	// macro.
	writer.write("#define INIT \\\r\n");
	
	writer.write("int * ALPHABET_TABLE[" + dfa.states.length + "]; \\\r\n");
	for (int i = 0; i < dfa.states.length; i++) {
	    writer.write("ALPHABET_TABLE[" + i + "] = (int *)ALPHABET_TABLE_" + i + "; \\\r\n");
	}
	writer.write("int * TRANSITIONS[" + dfa.states.length + "]; \\\r\n");
	for (int i = 0; i < dfa.states.length; i++) {
	    writer.write("TRANSITIONS[" + i + "] = (int *)TRANSITIONS_" + i + "; \\\r\n");
	}
	writer.write("int * ACCEPT_INDEX[" + dfa.states.length + "]; \\\r\n");
	for (int i = 0; i < dfa.states.length; i++) {
	    if (dfa.accepts[i] > 0) {
		writer.write("ACCEPT_INDEX[" + i + "] = (int *)ACCEPT_INDEX_" + i + "; \\\r\n");
	    } else {
		writer.write("ACCEPT_INDEX[" + i + "] = 0; \\\r\n");
	    }
	}
	writer.write("int ACCEPT[] = {");
	for (int i = 0; i < dfa.states.length; i++) {
	    writer.write("" + dfa.accepts[i]);
	    if (i != dfa.states.length - 1) {
		writer.write(",");
	    }
	}
	writer.write("}; \\\r\n");


	
	writer.write("int CHAR_SET_COUNT[] = {");
	for (int i = 0; i < dfa.states.length; i++) {
	    // Number of classes in each group, which is also the row width of that group's TRANSITIONS
	    // array.
	    writer.write("" + dfa.charSets[i].length);
	    if (i != dfa.states.length - 1) {
		writer.write(",");
	    }
	}
	writer.write("}; \r\n");

	writer.close();

    }
   
}

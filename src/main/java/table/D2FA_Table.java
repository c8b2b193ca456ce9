/*
 * Converts a DFA into a D2FA, in which a state may leave some characters to a default transition,
 * and saves it either as text or as C++ tables. D2FA_Info extends the plain DFA reader with the
 * set of states whose first transition is the default one. It either builds that set from a .dfa
 * through D2FA or reads it back from a .d2fa produced by write. generateCPP turns a loaded
 * D2FA_Info into TRANSITIONS and ACCEPT_INDEX arrays.
 */
package table;

import fa.D2FA;
import fa.DFA.State;
import fa.DFA.Transition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class D2FA_Table {

    public static void main(String[] args) throws IOException {
	
	main("snort24.dfa", "snort24.d2fa");
	main("snort24.d2fa", "snort24.d2fa.cpp");
    }
    
    /**
     * The input extension decides between converting a DFA (.dfa) and loading a saved D2FA
     * (.d2fa); the output extension decides between saving a D2FA and writing C++ tables. An
     * unknown extension prints a message and returns.
     */
    public static void main(String input, String output) throws IOException {

	System.out.println(new Date());
	D2FA_Info d2fa_info = new D2FA_Info();
	
	if (input.endsWith(".dfa")) {
	    BufferedReader reader = new BufferedReader(new FileReader(input));
	    d2fa_info.readDFA(reader);
	    System.out.println("DFA to D2FA completed.");
	    reader.close();
	} else if (input.endsWith(".d2fa")) {
	    BufferedReader reader = new BufferedReader(new FileReader(input));
	    d2fa_info.read(reader);
	    reader.close();
	} else {
	    System.out.println("error input file extension: must be .dfa or .d2fa");
	    return;
	}
	
	if (output.endsWith(".d2fa")) {
	    BufferedWriter writer = new BufferedWriter(new FileWriter(output));
	    d2fa_info.write(writer);
	    writer.close();
	} else if (output.endsWith(".cpp")) {
	    generateCPP(d2fa_info, output, "D2FA");
	} else {
	    System.out.println("error output file extension: must be .d2fa or .cpp");
	    return;
	}
	
	System.out.println(new Date());
    }
    
    public static class D2FA_Info extends DFA_Table.DFA_Info {
	
	// states whose first transition is the default transition
	HashSet<State> defaults;
	
	public D2FA_Info() {}
	
	public void readDFA(BufferedReader reader) throws IOException {
	    System.out.println("reading DFA.");
	    super.read(reader);
	    System.out.println("creating default transitions.");
	    DFAtoD2FA();
	}
	
	/**
	 * The returned states replace the DFA's own; this.defaults starts empty and is passed in, and
	 * generateCPP later reads it as the set of states whose first transition is the default.
	 */
	public void DFAtoD2FA() {
	    HashMap<State, State> defaults = D2FA.getDefaultStates(states, DFA_Table.CHARACTER_SET);
	    this.defaults = new HashSet<State>();
	    states = D2FA.createD2FAStates(states, defaults, DFA_Table.CHARACTER_SET, this.defaults);
	}
	
	@Override
	public void read(BufferedReader reader) throws IOException {
	    read(reader, false);
	}
		
	/**
	 * A .d2fa file is the DFA format followed by a count line and then one state position per line
	 * for each default state; skipDefaults stops after the DFA part.
	 */
	public void read(BufferedReader reader, boolean skipDefaults) throws IOException {
	    super.read(reader);
	    if (skipDefaults) {
		return;
	    }
	    int dc = Integer.parseInt(reader.readLine());
	    defaults = new HashSet<State>();
	    for (int i = 0; i <dc; i++) {
		State d = states[Integer.parseInt(reader.readLine())];
		defaults.add(d);
	    }
	}
	
	@Override
	public void write(BufferedWriter writer) throws IOException {
	    super.write(writer);
	    writer.write(defaults.size() + "\r\n");
	    for (State d : defaults) {
		writer.write(d.stateIndex+"\r\n");
	    }	
	}
    }

    static void generateCPP(D2FA_Info info, String filename, String title) throws IOException {

	BufferedWriter writer = new BufferedWriter(new FileWriter(filename));

	writer.write("\r\n");
	writer.write("// " + title + "\r\n");
	writer.write("\r\n");

	writer.write("#define ACCEPT " + info.accept + "\r\n");
	writer.write("#define START " + info.start + "\r\n");

	int accept_index_len = 0;
	for (int[] i : info.acceptIndex) {
	    if (accept_index_len < i.length) {
		accept_index_len = i.length;
	    }
	}
	writer.write("#define ACCEPT_INDEX_LEN " + accept_index_len + "\r\n");
			 

	writer.write("\r\n");
	// Each row has a leading column for the default target, followed by one entry per character.
	writer.write("int TRANSITIONS[][" + (DFA_Table.CHARACTER_SET + 1) +"] = {\r\n");
	
	for (int j = 0; j < info.states.length; j++) {

	    State s = info.states[j];
	    
	    int[] next = new int[DFA_Table.CHARACTER_SET];
	    for (int i = 0; i < next.length; i++) {
		next[i] = -2;
	    }

	    Transition dt = null;
	    // Only states in defaults have a default transition, and it is always their first
	    // transition.
	    if (info.defaults.contains(s)) {
		dt = s.transitions.getFirst();
	    }

	    for (Transition t : s.transitions) {
		for (int i = 0; i < next.length; i++) {
		    if (!t.charSet.contains(i)) {
			continue;
		    }
		    
		    // Characters covered by the default transition become -1, meaning use the leading
		    // column; characters with no transition at all keep -2.
		    int ni = -2;
		    if (t == dt) {
			ni = -1;
		    } else {
			ni = t.to.stateIndex;
		    }

		    // Two transitions that give one character different entries abort generation.
		    if (next[i] == -2 || next[i] == ni) {
			next[i] = ni;
		    } else {
			throw new RuntimeException("Inconsistency in transition table.");
		    }
		}
	    }

	    State ds = null;
	    if (dt != null) {
		ds = dt.to;
	    }

	    writer.write("\t{");
	    // -1 here means the state has no default transition.
	    writer.write((ds == null) ? "-1" : (ds.stateIndex+""));
	    for (int i = 0; i < next.length; i++) {
		writer.write(","+next[i]);
	    }
	    writer.write("}");
	    if (j != info.states.length - 1) {
		writer.write(",\r\n");
	    } else {
		writer.write("\r\n");
	    }
	}
	
	writer.write("};\r\n");
	writer.write("\r\n");
	writer.write("int ACCEPT_INDEX[][" + accept_index_len + "] = {\r\n");
	


	

	for (int j = 0; j < info.acceptIndex.length; j++) {

	    int[] a = info.acceptIndex[j];
	    // Each row is padded with -1 up to the longest match list.
	    int[] b = new int[accept_index_len];
	    for (int i = 0; i < b.length; i++) {
		b[i] = -1;
	    }
	    for (int i = 0; i < a.length; i++) {
		b[i] = a[i];
	    }

	    

	    writer.write("\t{");
	    for (int i = 0; i < b.length; i++) {
		if (i != 0) {
		    writer.write(",");
		}
		writer.write("" + b[i]);
	    }
	    writer.write("}");
	    

	    if (j != info.acceptIndex.length - 1) {
		writer.write(",\r\n");
	    } else {
		writer.write("\r\n");
	    }

	}
	writer.write("};\r\n");

	writer.close();
	
    }



}

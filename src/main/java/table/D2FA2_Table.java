/*
 * Builds a D2FA from a DFA using D2FA2's choice of default states, and otherwise reuses D2FA_Table
 * for reading, saving and generating C++. main can turn a .dfa into a saved .d2fa, or a .d2fa into
 * a .cpp table; the built-in entry point does both in turn.
 */
package table;

import fa.D2FA;
import fa.D2FA2;
import fa.DFA.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class D2FA2_Table {
    
    public static void main(String[] args) throws IOException {
	main("snort24.dfa", "snort24.d2fa");
	main("snort24.d2fa", "~test/snort24.d2fa.cpp");
    }
    
    public static void main(String dfa, String d2fa) throws IOException {
	
	System.out.println(new Date());
	D2FA2_Info d2fa_info = new D2FA2_Info();
	
	if (dfa.endsWith(".dfa")) {
	    BufferedReader reader = new BufferedReader(new FileReader(dfa));
	    d2fa_info.readDFA(reader);
	    reader.close();
	} else if (dfa.endsWith(".d2fa")) {
	    BufferedReader reader = new BufferedReader(new FileReader(dfa));
	    d2fa_info.read(reader);
	    reader.close();
	} else {
	    System.out.println("error input file extension: must be .dfa or .d2fa");
	    return;
	}
	
	if (d2fa.endsWith(".d2fa")) {
	    BufferedWriter writer = new BufferedWriter(new FileWriter(d2fa));
	    d2fa_info.write(writer);
	    writer.close();
	} else if (d2fa.endsWith(".cpp")) {
	    D2FA_Table.generateCPP(d2fa_info, d2fa, "D2FA2");
	} else {
	    System.out.println("error output file extension: must be .d2fa or .cpp");
	    return;
	}
	
	System.out.println(new Date());
    }
	
    public static class D2FA2_Info extends D2FA_Table.D2FA_Info {
	
	public D2FA2_Info() {}
	
	/**
	 * The inherited readDFA calls this method, so loading a .dfa into a D2FA2_Info picks default
	 * states with D2FA2.getDefaultStates, which, unlike the parent's call, is also given the start
	 * state.
	 */
	@Override
	public void DFAtoD2FA() {
	    HashMap<State, State> defaults = D2FA2.getDefaultStates(start, states, DFA_Table.CHARACTER_SET);
	    this.defaults = new HashSet<State>();
	    states = D2FA.createD2FAStates(states, defaults, DFA_Table.CHARACTER_SET, this.defaults);
	}
    }
}

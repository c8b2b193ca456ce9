/*
 * Runs a DFA loaded from a .dfa file over the bytes of a packet file and, after each byte that
 * leaves the automaton in an accepting state, prints the 1-based byte count followed by that
 * state's match list.
 */
package table;

import fa.DFA;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class DFA_Parser {

    public static void main(String[] args) throws IOException {

	DFA_Table.DFA_Info dfa = new DFA_Table.DFA_Info();
	BufferedReader reader = new BufferedReader(new FileReader("~dfa/snort24.dfa"));
	dfa.read(reader);
	reader.close();
	
	int state = dfa.start;
	int i = 0;

	BufferedInputStream istream = new BufferedInputStream(new FileInputStream("~packets/snort24.pck"));
	for (;;) {
	    int c = istream.read();
	    if (c == -1) {
		break;
	    }
	    i++;
	    // Reading stops at the first byte outside the DFA's character set.
	    if (c < 0 || c >= DFA_Table.CHARACTER_SET) {
		System.out.println("ERROR: (c = " + c + ") c < 0 || c >= CHARACTER_SET");
		break;
	    }

	    // The first transition whose set holds the byte wins; when none holds it, the state stays
	    // unchanged.
	    for (DFA.Transition t : dfa.states[state].transitions) {
		if (t.charSet.contains(c)) {						
		    state = t.to.stateIndex;
		    break;
		}
	    }
	    
	    if (state < dfa.accept) {
		System.out.print(i);		
		for (int j = 0; j < dfa.acceptIndex[state].length; j++) {
		    System.out.print(" " + dfa.acceptIndex[state][j]);
		}
		System.out.println();
	    }
	    
	}

	istream.close();
    }
}

/*
 * Reads a D2FA from a .d2fa file, partitions its states into groups with ACT.fastStatePartition
 * under the given limit, and writes C++ tables for the result. main(int,...) runs the steps in a
 * fixed order: extension checks, reading, partitioning, building ACT_DFA_Info, then generateCPP.
 * generateCPP emits alphabet, transition and accept-index arrays for each group, then an INIT
 * macro that collects them into pointer arrays. It relies on dfaInfo.index mapping each target
 * state to a {group, position} pair, which it packs into one int.
 */
package table;

import fa.ACT;
import fa.DFA;
import fa.IntSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class ACT_D2FA_Table {

	/**
	 * Runs the converter with a partition limit of 8 and fixed file names.
	 */
	public static void main(String[] args) throws IOException {
		int partitionLimit = 8;
		String inputFileName = "snort24.d2fa";
		String outputFileName = "~test/snort24.act.d2fa.cpp";
		main(partitionLimit, inputFileName, outputFileName);
	}
	
	/**
	 * The output extension is checked only after the input has been read, so a bad output name
	 * still costs a full read and parse before returning.
	 */
	public static void main(int partitionLimit, String inputFileName, String outputFileName) throws IOException {
		System.out.println(new Date());
		D2FA_Table.D2FA_Info d2faInfo = new D2FA_Table.D2FA_Info();
		if(!inputFileName.endsWith(".d2fa")) {
			System.out.println("error input file extension: must be .d2fa");
			return;
		}
		try (BufferedReader bfr = new BufferedReader(new FileReader(inputFileName))) {
			d2faInfo.read(bfr);
		}
		if(!outputFileName.endsWith(".cpp")) {
			System.out.println("error output file extension: must be .cpp");
			return;
		}
		System.out.println("creatingACT");
		HashMap<String, ACT.Group> partitions = ACT.fastStatePartition(d2faInfo.states, partitionLimit, DFA_Table.CHARACTER_SET);
		ACT_DFA_Table.ACT_DFA_Info actInfo = new ACT_DFA_Table.ACT_DFA_Info(d2faInfo, partitions);
		System.out.println("generateCPP");
		generateCPP(actInfo, d2faInfo.defaults, outputFileName, DFA_Table.CHARACTER_SET, "ACT D2FA");
		System.out.println(new Date());
		return;
	}

	static int[] getIndexSize(int stateCount) {
		// index_size = k of the smallest 2^k >= stateCount (k >= 1); returns {k, 2^k}
		int index_size = 1;
		int count = 2;
		// Example: stateCount 5 doubles count 2→4→8 while index_size goes 1→2→3, giving {3, 8}; a
		// stateCount of 0, 1 or 2 gives {1, 2}.
		while(stateCount > count) {
			count *= 2;
			index_size++;
		}
		return new int[] {index_size, 1 << index_size};
	}

	/**
	 * Each TRANSITIONS row holds the default meta-sindex followed by one entry per character class
	 * of the group. An entry of -2 means no transition covers that class, and -1 means the class
	 * is served by the default. A meta-sindex is (group << INDEX_SIZE) | position.
	 */
	static void generateCPP(ACT_DFA_Table.ACT_DFA_Info dfaInfo, HashSet<DFA.State> defaults, String outputFileName, int CHARACTER_SET, String title) throws IOException {
		BufferedWriter bfw = new BufferedWriter(new FileWriter(outputFileName));
		
		bfw.write("\r\n");
		bfw.write("// " + title + "\r\n");
		bfw.write("\r\n");

		bfw.write("#define START_GROUP "+ dfaInfo.startGroup + "\r\n");
		
		bfw.write("#define START "+ dfaInfo.start +"\r\n");

		// Finds the longest accept list across all groups, so every ACCEPT_INDEX row can be padded
		// to this same width.
		int maxAcceptLength = 0;
		for(int[][] acceptIndex : dfaInfo.acceptIndex)
			for(int[] acceptIndex2 : acceptIndex) {
				if(maxAcceptLength < acceptIndex2.length)
					maxAcceptLength = acceptIndex2.length;
			}
		bfw.write("#define ACCEPT_INDEX_LEN "+ maxAcceptLength +"\r\n");
		
		int INDEX_SIZE = 0;
		int INDEX_MASK = 0;
		// Takes the widest index over all groups so that one shift and mask decode every
		// meta-sindex. Example: groups of 3 and 9 states give widths 2 and 4, so INDEX_SIZE is 4
		// and INDEX_MASK is 15.
		for(int j = 0; j < dfaInfo.states.length; j++) {
			int[] result = getIndexSize(dfaInfo.states[j].length);
			if(INDEX_SIZE < result[0]) {
				INDEX_SIZE = result[0];
				INDEX_MASK = result[1] - 1;
			}
		}
		bfw.write("#define INDEX_SIZE "+ INDEX_SIZE +"\r\n");
		bfw.write("#define INDEX_MASK "+ INDEX_MASK +"\r\n");
		
		for(int b = 0; b < dfaInfo.states.length; b++) {
			bfw.write("\r\n");
			bfw.write("// GROUP "+ b + "\r\n");
			bfw.write("\r\n");
			DFA.State[] groupStates = dfaInfo.states[b];

			IntSet[] group_cset = dfaInfo.charSets[b];
			// Maps each character to the index of the group's character class that contains it,
			// and this drives both the alphabet table and the transition columns.
			HashMap<Integer, Integer> cset_map = new HashMap<Integer, Integer>();
			for(int i = 0; i < group_cset.length; i++) {
				IntSet iset = group_cset[i];
				for(int c : iset.toArray())
					cset_map.put(c, i);
			}
	
			// alphabet_table_[c] --> cindex;
			bfw.write("int ALPHABET_TABLE_"+ b + "[] = {\r\n");
			bfw.write("\t");
			for(int j = 0; j < CHARACTER_SET; j++) {
				bfw.write("" + cset_map.get(j));
				if(j != CHARACTER_SET - 1)
					bfw.write(",");
			}
			bfw.write("\r\n");
			bfw.write("};\r\n");
		
			bfw.write("\r\n");
			// transitions_[sindex] --> {default meta-sindex, meta-sindex per cindex};
			bfw.write("int TRANSITIONS_"+ b + "[] = {\r\n");
			
			for (int j = 0; j < groupStates.length; j++) {
				DFA.State state = groupStates[j];
				int[] nexts = new int[group_cset.length];
				for(int k = 0; k < nexts.length; k++)
					nexts[k] = -2;
				
				DFA.Transition d2fadefault = null;
				int d2fa_s_default = -1;
				
				// For a state in defaults, its first transition is treated as the default
				// transition.
				if(defaults.contains(state)) {
					d2fadefault = state.transitions.getFirst();
				}
				for (DFA.Transition trans : state.transitions) {
					int[] chars = trans.charSet.toArray();
					for(int c : chars) {
						int cindex = cset_map.get(c);
						int[] indexes = dfaInfo.index.get(trans.to);
						// Example: target in group 2 at position 5 with INDEX_SIZE 4 gives (2 <<
						// 4) | 5 = 37.
						int s_index = (indexes[0] << INDEX_SIZE) | indexes[1];
						
						int d2fa_s_index = -2;
						
						if(trans != d2fadefault)
							d2fa_s_index = s_index;
						else {
							d2fa_s_index = -1;
							d2fa_s_default = s_index;	
						}
						// Every character in a class must resolve to the same entry; two
						// transitions that disagree on one class abort generation.
						if(nexts[cindex] != -2 && nexts[cindex] != d2fa_s_index)
							throw new RuntimeException("next[cindex] != sindex");
						else
							nexts[cindex] = d2fa_s_index;
					}
				}
				bfw.write("\t");
				bfw.write("" + d2fa_s_default);
				for(int k = 0; k < nexts.length; k++) {
					bfw.write("," + nexts[k]);
				}
				bfw.write("");
				if(j != groupStates.length - 1)
					bfw.write(",\r\n");
				else
					bfw.write("\r\n");
			}
			bfw.write("};\r\n");
			
			// Groups with no accept rows get no ACCEPT_INDEX array.
			if(dfaInfo.acceptIndex[b].length > 0) {
				bfw.write("\r\n");
				bfw.write("int ACCEPT_INDEX_"+ b + "[] = {\r\n");
				int[][] acceptIndex = dfaInfo.acceptIndex[b];
				
				for(int j = 0; j < acceptIndex.length; j++) {
					int[] acceptIndex2 = acceptIndex[j];
					// Unused slots are filled with -1 so every row is maxAcceptLength wide.
					int[] acceptIndex3 = new int[maxAcceptLength];
					for(int k = 0; k < acceptIndex3.length; k++)
						acceptIndex3[k] = -1;
					for(int k = 0; k < acceptIndex2.length; k++) {
						acceptIndex3[k] = acceptIndex2[k];
					}
					bfw.write("\t");
					for(int k = 0; k < acceptIndex3.length; k++) {
						if(k != 0)
							bfw.write(",");
						bfw.write(""+acceptIndex3[k]);
					}
					if(j != acceptIndex.length - 1)
						bfw.write(",\r\n");
					else
						bfw.write("\r\n");
				}
				bfw.write("};\r\n");
			}
		}

		bfw.write("\r\n");
		// The backslashes continue the macro across lines, so INIT expands to declarations and
		// assignments where it is used.
		bfw.write("#define INIT \\\r\n");
		
		bfw.write("int * ALPHABET_TABLE["+ dfaInfo.states.length +"]; \\\r\n");
		
		for(int s = 0; s < dfaInfo.states.length; s++) {	
			bfw.write("ALPHABET_TABLE["+ s +"] = (int *)ALPHABET_TABLE_"+ s +"; \\\r\n");
		}
		
		bfw.write("int * TRANSITIONS["+ dfaInfo.states.length +"]; \\\r\n");
		
		for(int s = 0; s < dfaInfo.states.length; s++) {
			bfw.write("TRANSITIONS["+ s +"] = (int *)TRANSITIONS_"+ s +"; \\\r\n");
		}
		
		bfw.write("int * ACCEPT_INDEX["+ dfaInfo.states.length +"]; \\\r\n");
		
		for(int s= 0; s < dfaInfo.states.length; s++) {
			// Groups with no accepts get a null pointer instead of an array reference.
			if(dfaInfo.accepts[s] > 0)
				bfw.write("ACCEPT_INDEX["+ s +"] = (int *)ACCEPT_INDEX_"+ s +"; \\\r\n");
			else
				bfw.write("ACCEPT_INDEX["+ s +"] = 0; \\\r\n");
		}
		
		bfw.write("int ACCEPT[] = {");
		for(int s = 0; s < dfaInfo.states.length; s++) {
			bfw.write(""+dfaInfo.accepts[s]);
			if(s != dfaInfo.states.length - 1)
				bfw.write(",");
		}
		
		bfw.write("}; \\\r\n");
		
		// Records each group's class count, which is one less than the row width of that group's
		// TRANSITIONS array.
		bfw.write("int CHAR_SET_COUNT[] = {");
		for(int b = 0; b < dfaInfo.states.length; b++) {
			bfw.write(""+dfaInfo.charSets[b].length);
			if(b != dfaInfo.states.length - 1)
				bfw.write(",");		
		}
		bfw.write("}; \r\n");	
		
		bfw.close();
	}
}

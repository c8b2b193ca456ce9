/*
 * Splits a pattern list into groups by greedy merging. The merging is guided by whether a DFA
 * built for two patterns together has more states than the two single-pattern DFAs combined.
 * getMDFAs builds one NFA per pattern, measures the single and pairwise DFAs, then repeatedly
 * merges the pair of groups with the smallest edge weight until one group remains, building one
 * DFA per group for each requested group count along the way. main reads the patterns from the
 * file named by its first argument, takes the remaining arguments as group counts and prints the
 * total DFA size for each count.
 */
package fa;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import util.Patterns;

public class MDFA {
	public static void main(String[] args) throws IOException {

		String[] regexes=Patterns.getFile(args[0], true);

		HashSet<Integer> groupCounts=new HashSet<Integer>();
		// Arguments after the pattern file are the group counts to build; duplicates collapse in
		// the set.
		for (int i=1; i<args.length; ++i) groupCounts.add(Integer.parseInt(args[i]));
		HashMap<Integer, DFA[]> mdfas=getMDFAs(regexes, groupCounts);
		for (int key : mdfas.keySet()) {
			int sum=0;
			for (DFA dfa : mdfas.get(key)) sum+=dfa.size();
			System.out.println(key+": "+sum);
		}
	}
	/**
	 * Greedily merges the patterns into groups; whenever the number of groups is in groupCounts, one DFA per group is built.
	 * @param regexes
	 * @param groupCounts the group counts for which DFAs are built
	 * @return DFAs keyed by group count
	 */
	public static HashMap<Integer, DFA[]> getMDFAs(String[] regexes, HashSet<Integer> groupCounts) {
		NFA[] nfas=new NFA[regexes.length];
		for (int i=0; i<regexes.length; ++i) {
			nfas[i]=new NFA(regexes[i], false);
		}
		// Must run before any DFA is built from these NFAs.
		NFAS.setupIndexes(nfas);

		HashMap<String, HashSet<NFA>> sets=new HashMap<String, HashSet<NFA>>();
		HashMap<String, HashMap<String, Integer>> edges=new HashMap<String, HashMap<String, Integer>>();
		for (int i=0; i<nfas.length; ++i) {
			HashSet<NFA> set=new HashSet<NFA>();
			set.add(nfas[i]);
			// Each pattern starts in its own group, keyed by its index as a string; merged groups
			// join their keys with "-".
			sets.put(""+i, set);
			edges.put(""+i, new HashMap<String, Integer>());
		}
		int[]sizes=new int[nfas.length];
		for (int i=0; i<nfas.length; ++i) {
			sizes[i]=(new DFA(new NFA[]{nfas[i]})).getAllStates().length;
		}
		System.out.println("calculation edges ...");
		// Progress total: n patterns give n(n-1)/2 pairs, so 4 patterns give 6.
		int sum=nfas.length*(nfas.length-1)/2;
		int statSum=0;
		for (int i=0; i<nfas.length; ++i) {
			for (int j=i+1; j<nfas.length; ++j) {
				System.out.print("            \r"+statSum+"/"+sum+"\r");
				++statSum;
				DFA dfa=new DFA(new NFA[]{nfas[i], nfas[j]});
				// edge is 1 when combining the two patterns grows the DFA beyond the sum of their sizes
				if (dfa.getAllStates().length>sizes[i]+sizes[j]) {
					edges.get(""+i).put(""+j, 1);
					edges.get(""+j).put(""+i, 1);
				} else {
					edges.get(""+i).put(""+j, 0);
					edges.get(""+j).put(""+i, 0);
				}
			}
		}
		HashMap<Integer, DFA[]> mdfas=new HashMap<Integer, DFA[]>();
		// With a single pattern the loop never runs and the result is empty. A group count equal
		// to the number of patterns is never built, because counts are checked only after a merge.
		while (sets.size()>1) {
			int minEdge=Integer.MAX_VALUE;
			String[]minKeys=null;
			String[]keys=sets.keySet().toArray(new String[0]);
			for (int i=0; i<keys.length; ++i) for (int j=i+1; j<keys.length; ++j) {
				if (edges.get(keys[i])==null) {
					System.out.println("keys[i]="+keys[i]);
				}
				// A pair with no recorded edge counts as weight 0.
				Integer edge=edges.get(keys[i]).get(keys[j]);
				if (edge==null) edge=0;
				// The strict comparison keeps the first pair that reaches the minimum, in HashMap
				// key order.
				if (minEdge>edge) {
					minEdge=edge;
					minKeys=new String[]{keys[i], keys[j]};
				}
			}
			String mergedKey=minKeys[0]+"-"+minKeys[1];
			HashSet<NFA> set=new HashSet<NFA>();
			set.addAll(sets.get(minKeys[0]));
			set.addAll(sets.get(minKeys[1]));
			sets.remove(minKeys[0]);
			sets.remove(minKeys[1]);
			sets.put(mergedKey, set);
			edges.remove(minKeys[0]);
			edges.remove(minKeys[1]);

			HashMap<String, Integer> edgesOfMergedKey=new HashMap<String, Integer>();
			Set<String> edgeKeys=edges.keySet();
			// Edge weights to the two merged groups are summed. With edges 1-0=1 and 1-2=1,
			// merging 0 and 2 gives key "1" a weight of 1+1=2 to the merged group.
			for (String key : edgeKeys) {
				HashMap<String, Integer> map=edges.get(key);
				if (map.containsKey(minKeys[0])&&map.containsKey(minKeys[1])) {
					int weight=map.get(minKeys[0])+map.get(minKeys[1]);
					map.remove(minKeys[0]);
					map.remove(minKeys[1]);
					map.put(mergedKey, weight);
					edgesOfMergedKey.put(key, weight);
				}
				else if (map.containsKey(minKeys[0])) {
					int weight=map.get(minKeys[0]);
					map.remove(minKeys[0]);
					map.put(mergedKey, weight);
					edgesOfMergedKey.put(key, weight);
				}
				else if (map.containsKey(minKeys[1])) {
					int weight=map.get(minKeys[1]);
					map.remove(minKeys[1]);
					map.put(mergedKey, weight);
					edgesOfMergedKey.put(key, weight);
				}
			}
			// The merged group's row mirrors the weights just written into the other rows.
			edges.put(mergedKey, edgesOfMergedKey);

			// After merging, sets.size() is the current group count; when it was requested, each
			// group's NFAs are built into one DFA and stored under that count.
			if (groupCounts.contains(sets.size())) {
				DFA[] mdfa=new DFA[sets.size()];
				int i=0;
				for (HashSet<NFA> vs : sets.values()) {
					NFA[]vs_arr=vs.toArray(new NFA[0]);
					mdfa[i]=new DFA(vs_arr);
					++i;
				}
				mdfas.put(mdfa.length, mdfa);
			}
		}
		return mdfas;
	}
	static int calculateBits(int n) {
		return (1+(int)(Math.log(n)/Math.log(2)));
	}
	static void printSets(HashMap<String, HashSet<NFA>> sets) {
		System.out.println("sets.size() = "+sets.size());
		for (String key : sets.keySet()) {
			System.out.println("  "+key);
		}
		System.out.println();
	}
	static void printEdges(HashMap<String, HashMap<String, Integer>> edges) {
		for (String key : edges.keySet()) {
			System.out.print(key+": ");
			HashMap<String, Integer> vs=edges.get(key);
			for (String v : vs.keySet()) {
				System.out.print(" "+v+"="+vs.get(v));
			}
			System.out.println();
		}
		System.out.println();
	}
}

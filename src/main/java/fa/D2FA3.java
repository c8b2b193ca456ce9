/*
 * Splits DFA states into groups whose rows share one column partition of the alphabet, so that
 * each group forms a table of columns times states. getGroups starts with every state in one
 * group. It then repeatedly moves DFA states that map to other DFA states once one NFA state is
 * dropped, making those their defaults and choosing the NFA state whose group has the fewest
 * columns. combineGroups then merges the cheapest pairs down to a given count.
 */
package fa;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import table.DFA_Table;

public class D2FA3 {
	public static boolean DISABLE_RECURSIVE_DEFAULT_TRANSITION = false;

	/**
	 * charSets holds the group's columns and stays null until a partition is computed.
	 */
	public static class Group
	{
		public HashSet<DFA.State> states = new HashSet<DFA.State>();
		public LinkedList<IntSet> charSets;
	}
	
	public static IntSet getDiff(DFA.State[] a1, DFA.State[] a2)
	{
		IntSet result = new IntSet();
		for (int i = 0; i < a1.length; i++)
			if (a1[i] != a2[i])
				result.add(i);
		return result;
	}
	
	/**
	 * Builds a candidate from dstates and their proposed defaults. A member whose current group
	 * already has fewer columns than the candidate is left out, since moving would widen its row,
	 * and the columns are then recomputed. Returns null when no member is left.
	 */
	public static Group nextGroup(HashSet<DFA.State> dstates, HashMap<DFA.State, DFA.State> defaultsByDState, HashMap<DFA.State, Group> groupsByDState, HashMap<DFA.State, DFA.State[]> rows)
	{
		Group group = new Group();
		group.states = new HashSet<DFA.State>(dstates);
		calculateCharSet(group, defaultsByDState, rows);
		boolean reCalculate = false;
		for (DFA.State dstate : dstates)
		{
			Group group2 = groupsByDState.get(dstate);
			if (group2.charSets.size() < group.charSets.size())
			{
				group.states.remove(dstate);
				reCalculate = true;
			}
		}
		if (group.states.size() == 0) return null;
		if (reCalculate) calculateCharSet(group, defaultsByDState, rows);
		return group;
	}
	/**
	 * Columns come only from characters where some member differs from its default state in
	 * defaultsByDState. These are split by each member's own alphabet partition, and empty pieces
	 * are dropped.
	 */
	public static void calculateCharSet(Group group, HashMap<DFA.State, DFA.State> defaultsByDState, HashMap<DFA.State, DFA.State[]> rows)
	{
		var diff = new IntSet();
		for (DFA.State dstate1 : group.states)
		{
			DFA.State state2 = defaultsByDState.get(dstate1);
			DFA.State[] a1 = rows.get(dstate1);
			DFA.State[] a2 = rows.get(state2);
			for (int i = 0; i < a1.length; i++)
				if (a1[i] != a2[i])
					diff.add(i);
		}
		
		var stateSets = new LinkedList<IntSet>();
		for (DFA.State dstate : group.states)
		{
			for (IntSet cs1 : ACT.SingleAlphabetPartition(dstate))
			{
				cs1.retainAll(diff);
				if (cs1.size() == 0) continue;
				stateSets.add(cs1);
			}
		}

		var branches = IntSet.branches(stateSets.toArray(new IntSet[0]));
		// The key set of the map that IntSet.branches returns for the pieces becomes the column
		// list.
		group.charSets = new LinkedList<IntSet>(branches.keySet());
	}
	
	public static HashSet<Group> getGroups(DFA.State[] states, int CHARACTER_SET, HashMap<DFA.State, DFA.State> defaultsByDState, HashMap<DFA.State, Group> groupsByDState)
	{
		System.out.println("getGroups");

		System.out.println("states.length = " + states.length);

		var nstates = new HashSet<NFA.State>();

		// Key of a DFA state: the indices of its NFA states, joined by "-".
		String[] dstateStrings = new String[states.length];
		HashMap<String, DFA.State> dstateKeys = new HashMap<String, DFA.State>();

		HashSet<Group> groups = new HashSet<Group>();
		Group group_init = new Group();
		groups.add(group_init);
		
		for (int i = 0; i < states.length; i++)
		{
			DFA.State dstate = states[i];
			group_init.states.add(dstate);
			groupsByDState.put(dstate, group_init);
			
			// Example: NFA states 3 and 17 give "-3-17-"; the dashes on both sides keep "-7-" from
			// matching inside "-17-".
			String dstateKey = "-";
			for (NFA.State nstate : dstate.nfaStates)
			{
				nstates.add(nstate);
				dstateKey += nstate.stateIndex + "-";
			}
			dstateStrings[i] = dstateKey;
			dstateKeys.put(dstateKey, dstate);
		}
		
		// The initial group has no defaults, so its columns come from the states' own alphabet
		// partition alone.
		group_init.charSets = ACT.SingleAlphabetPartition(group_init.states);

		System.out.println("nstates.size() = " + nstates.size());

		HashMap<DFA.State, DFA.State[]> rows = D2FA2.getDFATables(states, CHARACTER_SET);
		
		// Each round commits one NFA state. A state that yields no group is dropped for good, so
		// the loop ends when none remain or no state yields a group.
		while (nstates.size() > 0)
		{
			Integer bestScore = Integer.MAX_VALUE;
			NFA.State bestNstate = null;
			Group bestGroup = null;
			NFA.State[] nstates2 = nstates.toArray(new NFA.State[0]);
			for (int i = 0; i < nstates2.length; i++)
			{
				NFA.State nstate = nstates2[i];
				String nstateStart = "-" + nstate.stateIndex + "-";

				var dstates2 = new HashSet<DFA.State>();
				var defaults2 = new HashMap<DFA.State, DFA.State>();
				for (int j = 0; j < states.length; j++)
				{
					DFA.State dstate = states[j];
					String dstateKey = dstateStrings[j];
					if (!dstateKey.contains(nstateStart)) continue;
					// Example: removing 17 turns "-3-17-" into "-3-"; if that key names a DFA
					// state, it becomes the default.
					DFA.State dstate2 = dstateKeys.get(dstateKey.replace(nstateStart, "-"));
					if (dstate2 == null) continue;
					
					dstates2.add(dstate);
					defaults2.put(dstate, dstate2);
				}
				
				Group group2 = nextGroup(dstates2, defaults2, groupsByDState, rows);
				if (group2 == null) {
					nstates.remove(nstate);
					continue;
				}
				// The strict comparison keeps the first candidate in set iteration order when
				// sizes tie.
				if (bestScore > group2.charSets.size())		// Choose the most compact group.
				{
					bestScore = group2.charSets.size();
					bestNstate = nstate;
					bestGroup = group2;
				}
			}

			if (bestGroup == null) break;

			nstates.remove(bestNstate);
			groups.add(bestGroup);

			var usedTrans = new IntSet();
			String nstateStart2 = "-" + bestNstate.stateIndex + "-";
			
			var oldGroups = new HashSet<Group>();
			
			for (int j = 0; j < states.length; j++)
			{
				DFA.State dstate = states[j];
				if (!bestGroup.states.contains(dstate)) continue;		// The state is not included.
				String dstateKey = dstateStrings[j];
				DFA.State dstate2 = dstateKeys.get(dstateKey.replace(nstateStart2, "-"));

				// A moved state leaves its old group; an emptied group is removed, and the others
				// are recomputed below because their columns may shrink.
				Group parent = groupsByDState.get(dstate);
				parent.states.remove(dstate);
				if (parent.states.size() == 0) {
					groups.remove(parent);
				}
				else
					oldGroups.add(parent);

				defaultsByDState.put(dstate, dstate2);
				groupsByDState.put(dstate, bestGroup);
			}
			
			for (Group parent : oldGroups)
			{
				// Members of group_init never receive defaults, so its columns come from the
				// partition alone.
				if (parent == group_init)
				{
					group_init.charSets = ACT.SingleAlphabetPartition(group_init.states);
				}
				else
					calculateCharSet(parent, defaultsByDState, rows);
			}

			System.out.println("" +
				"nstates.size() = " + nstates.size() + ", " +
				"bestNstate = " + bestNstate.stateIndex + ", " +
				"bestGroup.states.size() = " + bestGroup.states.size() + ", " +
				"bestGroup.charSets.size() = " + bestGroup.charSets.size()
				);
		}
		
		System.out.println("----------");
		System.out.println("groupSet.size() = " + groups.size());
		System.out.println("defaults.size() = " + defaultsByDState.size());

		return groups;
	}

	/**
	 * Counts the cells a merge adds, since each group's rows grow by the new columns. Example: a
	 * has 3 columns and 4 states, b has 2 and 5, and the merge gives 4 columns, so the cost is
	 * (4-3)*4 + (4-2)*5 = 14.
	 */
	public static int getCombinationCost(Group a, Group b)
	{
		var allCharSets = new LinkedList<IntSet>();
		allCharSets.addAll(a.charSets);
		allCharSets.addAll(b.charSets);

		var hs = IntSet.branches(allCharSets.toArray(new IntSet[0]));
		return (hs.size() - a.charSets.size()) * a.states.size() + (hs.size() - b.charSets.size()) * b.states.size();
	}

	/**
	 * Returns a new group with both member sets and the merged columns, and repoints every member
	 * to it in groupsByDState; a and b themselves are unchanged.
	 */
	public static Group combineGroups(Group a, Group b, HashMap<DFA.State, Group> groupsByDState)
	{
		var allCharSets = new LinkedList<IntSet>();
		allCharSets.addAll(a.charSets);
		allCharSets.addAll(b.charSets);

		var hs = IntSet.branches(allCharSets.toArray(new IntSet[0]));

		Group group = new Group();
		group.states.addAll(a.states);
		group.states.addAll(b.states);
		group.charSets = new LinkedList<IntSet>(hs.keySet());

		for (DFA.State dstate : group.states)
			groupsByDState.put(dstate, group);

		return group;
	}
	
	/**
	 * Keeps a cost for each pair of groups under both orders and merges the cheapest pair until at
	 * most maxGroupCount groups remain. After a merge, only entries that involve the two merged
	 * groups are replaced.
	 */
	public static void combineGroups(int maxGroupCount, HashSet<Group> groups, HashMap<DFA.State, Group> groupsByDState)
	{
		// 把所有元素的配对的评分算一下。
		var pairs = new HashMap<Group, HashMap<Group, Integer>>();
		for (Group g1 : groups.toArray(new Group[0]))
		{
			var pairs2 = new HashMap<Group, Integer>();
			pairs.put(g1, pairs2);
			for (Group g2 : groups)
			{
				if (g1 == g2) continue;
				pairs2.put(g2, getCombinationCost(g1, g2));
			}
		}
		
		while (groups.size() > maxGroupCount)
		{
			int minScore = Integer.MAX_VALUE;
			Group minGroup1 = null;
			Group minGroup2 = null;
			for (Map.Entry<Group, HashMap<Group, Integer>> pg1 : pairs.entrySet()) {
				for (Map.Entry<Group, Integer> pg2 : pg1.getValue().entrySet()) {
					if (minScore > pg2.getValue()) {
						minScore = pg2.getValue();
						minGroup1 = pg1.getKey();
						minGroup2 = pg2.getKey();
					}
				}
			}

			Group group3 = combineGroups(minGroup1, minGroup2, groupsByDState);

			var group3Pairs = new HashMap<Group, Integer>();
			pairs.put(group3, group3Pairs);
			
			// Every other group gets its cost against group3 here, so the containsKey check below
			// skips those groups and mostly just removes the old links.
			for (Group pg : pairs.get(minGroup1).keySet().toArray(new Group[0]))
			{
				if (pg == minGroup2) continue;
				pairs.get(pg).remove(minGroup1);
				int score = getCombinationCost(group3, pg);
				pairs.get(pg).put(group3, score);
				group3Pairs.put(pg, score);
			}
			pairs.remove(minGroup1);
			for (Group pg : pairs.get(minGroup2).keySet().toArray(new Group[0]))
			{
				if (pg == minGroup1) continue;
				pairs.get(pg).remove(minGroup2);
				if (!pairs.get(pg).containsKey(group3))
				{
					int score = getCombinationCost(group3, pg);
					pairs.get(pg).put(group3, score);
					group3Pairs.put(pg, score);
				}
			}
			pairs.remove(minGroup2);

			groups.remove(minGroup1);
			groups.remove(minGroup2);
			groups.add(group3);
			System.out.println("groupSet.size() = " + groups.size() + ", cost = " + minScore);
		}
	}

	/**
	 * A group's size is its column count times its state count.
	 */
	public static void printTableSize(HashSet<Group> groups)
	{
		int size = 0;
		for (Group group : groups)
		{
			System.out.println(group.charSets.size() + " * " + group.states.size() + " = " + group.charSets.size() * group.states.size());
			size += group.charSets.size() * group.states.size();
		}
		System.out.println("total = " + size);
	}
	
	/**
	 * Reads a DFA from a fixed path, merges its groups down to at most eight and prints their
	 * sizes.
	 */
	public static void main(String[] args) throws IOException
	{
		DFA_Table.DFA_Info dfaInfo = new DFA_Table.DFA_Info();
		
		var reader = new BufferedReader(new FileReader("~test/snort24.dfa"));
		dfaInfo.read(reader);
		reader.close();

		var defaultsByDState = new HashMap<DFA.State, DFA.State>();
		var groupsByDState = new HashMap<DFA.State, Group>();
		var groups = getGroups(dfaInfo.states, DFA_Table.CHARACTER_SET, defaultsByDState, groupsByDState);
		
		combineGroups(8, groups, groupsByDState);
		
		printTableSize(groups);
	}
}

/*
 * Picks a default state for each DFA state from among states strictly closer to the start state.
 * classifyByDepth groups states by breadth-first distance, getDFATables keys each per-character
 * row by its state, and getDefaultStates scans all shallower states for the one sharing the most
 * targets.
 */
package fa;

import java.util.HashMap;
import java.util.LinkedList;

public class D2FA2 {
	/**
	 * Depth is the fewest transitions from startState. Every state in states must be reached,
	 * because its depth is unboxed from the map, and each depth from 0 to the maximum must hold
	 * one of them.
	 */
	public static DFA.State[][] classifyByDepth(DFA.State startState, DFA.State[] states)
	{
		HashMap<DFA.State, Integer> depths = new HashMap<DFA.State, Integer>();		// Level count is 0,1,2,3,...
		LinkedList<DFA.State> queue = new LinkedList<DFA.State>();

		depths.put(startState, 0);
		queue.addLast(startState);

		while (queue.size() > 0)
		{
			DFA.State state = queue.removeFirst();
			int depth = depths.get(state);
			for (DFA.Transition tran : state.transitions)
			{
				if (depths.containsKey(tran.to)) continue;

				depths.put(tran.to, depth + 1);
				queue.addLast(tran.to);
			}
		}

		HashMap<Integer, LinkedList<DFA.State>> statesByDepth = new HashMap<Integer, LinkedList<DFA.State>>();
		for (DFA.State state : states)
		{
			int depth = depths.get(state);
			LinkedList<DFA.State> ss = statesByDepth.get(depth);
			if (ss == null)
			{
				ss = new LinkedList<DFA.State>();
				statesByDepth.put(depth, ss);
			}
			ss.addLast(state);
		}

		DFA.State[][] array = new DFA.State[statesByDepth.size()][];
		for (int i = 0; i < statesByDepth.size(); i++)
			array[i] = statesByDepth.get(i).toArray(new DFA.State[0]);
		return array;
	}
	
	public static HashMap<DFA.State, DFA.State[]> getDFATables(DFA.State[] states, int CHARACTER_SET)
	{
		HashMap<DFA.State, DFA.State[]> rows = new HashMap<DFA.State, DFA.State[]>();
		
		DFA.State[][] table = D2FA.getDFATable(states, CHARACTER_SET);
		for (int i = 0; i < states.length; i++)
			rows.put(states[i], table[i]);

		return rows;
	}
	
	public static HashMap<DFA.State, DFA.State> getDefaultStates(int type, DFA.State[] states, int CHARACTER_SET)
	{
		var statesByDepth = classifyByDepth(states[type], states);
		HashMap<DFA.State, DFA.State[]> rows = getDFATables(states, CHARACTER_SET);
		
		System.out.println("getDefaults");
		int count = 0;
		HashMap<DFA.State, DFA.State> defaultTran = new HashMap<DFA.State, DFA.State>();
		int transCount = 0;
		for (int depth = 1; depth < statesByDepth.length; depth++)
		{
			for (DFA.State state : statesByDepth[depth])
			{
				count++;
				System.out.print(count + "/" + states.length + "        \r");
				int maxCommon = 0;
				DFA.State parent = null;
				// Parents come only from smaller depths, so following defaults always reaches
				// depth 0 and cannot loop.
				for (int backDepth = 0; backDepth < depth; backDepth++)
				{
					for (DFA.State backState : statesByDepth[backDepth])
					{
						int common = D2FA.getCommon(rows.get(state), rows.get(backState)) - 1;
						// A candidate needs at least two shared characters (common - 1 > 0), and
						// among equal counts the first one seen wins.
						if (maxCommon < common)
						{
							maxCommon = common;
							parent = backState;
						}
					}
				}
				if (parent != null)
				  defaultTran.put(state, parent);
				// With no parent, maxCommon stays 0 and all CHARACTER_SET transitions are counted;
				// depth-0 states are left out of the total.
				transCount += CHARACTER_SET - maxCommon;
			}
		}
		System.out.println("transitions = " + transCount + "/" + states.length * CHARACTER_SET);

		return defaultTran;
	}
}

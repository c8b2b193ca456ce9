/*
 * Builds a smaller DFA in which a state can fall back to a default state that shares many of its
 * transitions. getDFATable expands each state into a per-character target row. getEdges scores
 * every pair of states by how many characters lead to the same target. getDefaultStates joins the
 * best pairs into star-shaped trees, using processTree first to check their shape and then to map
 * each leaf to its center. createD2FAStates rebuilds the states with a default transition to that
 * center placed first.
 */
package fa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class D2FA {
	public static final int MAX_TREE_DEPTH = 1;		// Maximum tree depth.

	/**
	 * Expands both states into per-character target arrays and returns, in ascending order, the
	 * characters whose targets are the same object. Characters where neither state has a
	 * transition (both null) count as shared, and on overlapping transitions the later one wins.
	 * Example with 4 characters: targets [A,B,C,null] and [A,D,C,null] give {0,2,3}.
	 */
	public static int[] getCommon(DFA.State state1, DFA.State state2, int CHARACTER_SET)
	{
		DFA.State[] toState1 = new DFA.State[CHARACTER_SET];
		DFA.State[] toState2 = new DFA.State[CHARACTER_SET];
		
		for (DFA.Transition tran1 : state1.transitions)
			for (int i = 0; i < CHARACTER_SET; i++)
				if (tran1.charSet.contains(i))
					toState1[i] = tran1.to;
		
		for (DFA.Transition tran2 : state2.transitions)
			for (int i = 0; i < CHARACTER_SET; i++)
				if (tran2.charSet.contains(i))
					toState2[i] = tran2.to;

		int common = 0;
		for (int i = 0; i < CHARACTER_SET; i++)
			if (toState1[i] == toState2[i])
				common++;

		int[] cs = new int[common];
		int index = 0;
		for (int i = 0; i < CHARACTER_SET; i++)
			if (toState1[i] == toState2[i])
				cs[index++] = i;
		return cs;
	}

	/**
	 * Counts positions where both rows hold the same target; toState2 must be at least as long as
	 * toState1.
	 */
	public static int getCommon(DFA.State[] toState1, DFA.State[] toState2)
	{		
		int common = 0;
		for (int i = 0; i < toState1.length; i++)
			if (toState1[i] == toState2[i])
				common++;
		return common;
	}

	public static class ReductionEdge
	{
		public DFA.State state1, state2;
		public int weight;		// The number of the common transitions minus one.

		public String toString()
		{
			return state1.stateIndex + " -> " + state2.stateIndex + " (" + weight + ")";
		}
	}
	
	/**
	 * Characters with no transition stay null, and when transitions overlap a later one overwrites
	 * an earlier one.
	 */
	public static DFA.State[][] getDFATable(DFA.State[] states, int CHARACTER_SET)
	{
		System.out.println("getDFATable");
		DFA.State[][] table = new DFA.State[states.length][CHARACTER_SET];
		for (int i = 0; i < states.length; i++)
		{
			for (DFA.Transition tran : states[i].transitions)
				for (int j = 0; j < CHARACTER_SET; j++)
					if (tran.charSet.contains(j))
						table[i][j] = tran.to;
		}
		return table;
	}

	/**
	 * Returns CHARACTER_SET buckets indexed by weight; the largest weight, CHARACTER_SET-1 when
	 * every character agrees, always fits. Each unordered pair is scored once, because j starts
	 * above i.
	 */
	public static ReductionEdge[][] getEdges(DFA.State[] states, DFA.State[][] table, int CHARACTER_SET)	
	{
		System.out.println("getEdges");

		ArrayList<LinkedList<ReductionEdge>> list = new ArrayList<LinkedList<ReductionEdge>>();		// Edges bucketed by weight.
		for (int i = 0; i < CHARACTER_SET; i++)
			list.add(i, new LinkedList<ReductionEdge>());
		
		for (int i = 0; i < states.length; i++)
		{
			System.out.print(i + "/" + states.length + "        \r");
			for (int j = i + 1; j < states.length; j++)
			{
				int weight = getCommon(table[i], table[j]) - 1;
				// Pairs sharing at most one character are dropped, so bucket 0 always stays empty.
				if (weight <= 0) continue;
				
				ReductionEdge edge = new ReductionEdge();
				edge.state1 = states[i];
				edge.state2 = states[j];
				edge.weight = weight;
				list.get(weight).addLast(edge);
			}
		}

		ReductionEdge[][] edges = new ReductionEdge[list.size()][];
		for (int i = 0; i < list.size(); i++)
			edges[i] = list.get(i).toArray(new ReductionEdge[0]);
		return edges;
	}

	/**
	 * Looks for a center with an edge to every other node, which means the edges form a tree of
	 * depth one. Returns whether one exists; when defaultTran is given, a center is required and
	 * each neighbour is mapped to it. Example: edges A-B and A-C give center A, so B and C map to
	 * A, while A-B, B-C, C-D have no center.
	 */
	public static boolean processTree(HashSet<ReductionEdge> edges2, HashMap<DFA.State, DFA.State> defaultTran)
	{
		ReductionEdge[] edges = edges2.toArray(new ReductionEdge[0]);
		
		if (edges.length == 0)
			throw new RuntimeException("edges.length == 0");

		HashSet<DFA.State> roots = new HashSet<DFA.State>();
		for (ReductionEdge edge : edges)
		{
			roots.add(edge.state1);
			roots.add(edge.state2);
		}

		// A root must be directly connected to every other node of the tree.
		DFA.State minRoot = null;
		for (DFA.State root : roots)
		{
			HashSet<DFA.State> nodes = new HashSet<DFA.State>();
			nodes.add(root);
			for (ReductionEdge edge : edges)
			{
				if (edge.state1 == root) nodes.add(edge.state2);
				if (edge.state2 == root) nodes.add(edge.state1);
			}
			// nodes includes the root itself, so equal sizes mean the root touches every node.
			if (nodes.size() == roots.size())
			{
				minRoot = root;
				break;
			}
		}

		if (defaultTran != null)
		{
			if (minRoot == null)
				throw new RuntimeException("minRoot == null");

			for (ReductionEdge edge : edges)
			{
				if (edge.state1 == minRoot) {
					defaultTran.put(edge.state2, minRoot);
				}
				if (edge.state2 == minRoot) {
					defaultTran.put(edge.state1, minRoot);		
				}
			}
		}
		
		return minRoot != null;
	}

	public static void printWeightSet(ReductionEdge[][] weightEdges)
	{
		for (int weight = weightEdges.length - 1; weight >= 1; weight--)
		{
			ReductionEdge[] edges = weightEdges[weight];
			if (edges == null) continue;
			for (ReductionEdge edge : edges)
				System.out.println(edge);
		}
	}	
	
	/**
	 * Greedy merging in falling weight order, in the manner of Kruskal: each state starts with its
	 * own empty edge set, and an edge joins two sets only if they differ and their union is still
	 * a star. A merged set is shared by reference among all of its nodes, which is what the old1
	 * == old2 test relies on.
	 */
	public static HashMap<DFA.State, DFA.State> getDefaultStates(DFA.State[] states, int CHARACTER_SET)
	{
		// 先排除 weight 等于 0 的节点，剩下的进行分组。
		ReductionEdge[][] weightSet = getEdges(states, getDFATable(states, CHARACTER_SET), CHARACTER_SET);
		HashMap<DFA.State, HashSet<ReductionEdge>> trees = new HashMap<DFA.State, HashSet<ReductionEdge>>();
		for (DFA.State state : states)
			trees.put(state, new HashSet<ReductionEdge>());

		System.out.println();
		// getEdges returns exactly CHARACTER_SET buckets, so the top index is CHARACTER_SET-1.
		for (int weight = CHARACTER_SET - 1; weight >= 1; weight--)
		{
			ReductionEdge[] edges = weightSet[weight];

			ReductionEdge edge = null;
			int next = -1;
			for (int i = 0; i < edges.length; i++)
			{
				if (next <= i) {
					System.out.print("weight: " + weight + "/" + (CHARACTER_SET - 1) + " edges:" + (i + 1) + "/" + edges.length + "        \r");
					// Prints about every hundredth edge; below 100 edges the step is 0 and every
					// edge prints.
					next = i + edges.length / 100;
				}
				
				edge = edges[i];
				HashSet<ReductionEdge> old1 = trees.get(edge.state1);
				HashSet<ReductionEdge> old2 = trees.get(edge.state2);
				if (old1 == old2) continue;

				HashSet<ReductionEdge> edges2 = new HashSet<ReductionEdge>();
				edges2.addAll(old1);
				edges2.addAll(old2);
				edges2.add(edge);

				// A rejected union leaves both trees as they were.
				if (!processTree(edges2, null)) continue;

				HashSet<DFA.State> nodes = new HashSet<DFA.State>();
				for (ReductionEdge edge2 : edges2)
				{
					nodes.add(edge2.state1);
					nodes.add(edge2.state2);
				}
				for (DFA.State node : nodes)
					trees.put(node, edges2);
			}
			weightSet[weight] = null;

			if (edges.length > 0)
				System.out.println();
		}

		// Find parents.
		HashMap<DFA.State, DFA.State> ret = new HashMap<DFA.State, DFA.State>();
		
		// Copying into a HashSet removes the duplicate references to each shared set, comparing by
		// content. A state whose tree has no edge has no default transition.
		for (HashSet<ReductionEdge> edges2 : new HashSet<HashSet<ReductionEdge>>(trees.values()))
			if (!edges2.isEmpty())
				processTree(edges2, ret);

		// Calculate the default transition count.
		int tranCount = 0;
		for (DFA.State state : states)
		{
			DFA.State parent = ret.get(state);
			// A child keeps only the characters where it differs from its parent, plus one
			// default. Example with 256 characters and 250 shared: 256 - 250 + 1 = 7.
			tranCount += parent == null ? CHARACTER_SET : CHARACTER_SET - getCommon(state, parent, CHARACTER_SET).length + 1;		// 1 is for default transition.
		}
		System.out.println("transitions = " + tranCount + "/" + states.length * CHARACTER_SET);

		return ret;
	}
	
	
	/**
	 * Each state with a parent gets a leading default transition labelled with the characters it
	 * shares with the parent. Its own transitions follow, minus those characters and clipped to
	 * 0..CHARACTER_SET-1. States given a default are added to markList.
	 */
	public static DFA.State[] createD2FAStates(DFA.State[] states, HashMap<DFA.State, DFA.State> defaultTran, int CHARACTER_SET, HashSet<DFA.State> markList)
	{
		// Create new states.
		DFA.State[] states2 = new DFA.State[states.length];
		for (int i = 0; i < states.length; i++)
		{
			states2[i] = new DFA.State();
			states2[i].stateIndex = states[i].stateIndex;
			states2[i].nfaStates = states[i].nfaStates;
			// Targets are looked up in states2 by stateIndex, so the index must equal the array
			// position.
			if (states[i].stateIndex != i)
				throw new RuntimeException("States not in order.");		// Check the order.
		}

		IntSet allChars = new IntSet();
		allChars.addRange(0, CHARACTER_SET - 1);

		for (int i = 0; i < states.length; i++)
		{
			DFA.State parent = defaultTran.get(states[i]);

			DFA.Transition tran0 = null;
			if (parent != null)
			{
				tran0 = new DFA.Transition();		// Default transition.
				tran0.from = states2[i];
				tran0.to = states2[parent.stateIndex];
				tran0.charSet = new IntSet();
				int[] charSets = getCommon(states[i], parent, CHARACTER_SET);
				for (int j = 0; j < charSets.length; j++)
					tran0.charSet.add(charSets[j]);
				if (tran0.charSet.size() == 0)
					throw new RuntimeException("defaultTransition.charSet.size() == 0");		// 应该为非 ZERO.

				states2[i].transitions.addFirst(tran0);		// Default transition goes first.
				markList.add(states2[i]);
			}

			for (DFA.Transition tran : states[i].transitions)
			{
				DFA.Transition tran2 = new DFA.Transition();
				tran2.from = states2[i];
				tran2.to = states2[tran.to.stateIndex];
				tran2.charSet = new IntSet(tran.charSet);
				if (tran0 != null)
					tran2.charSet.removeAll(tran0.charSet);

				tran2.charSet = IntSet.and(new IntSet[] { tran2.charSet, allChars });

				if (tran2.charSet.size() > 0)		// Goes to next only when > 0.
					states2[i].transitions.addLast(tran2);
			}
		}
		return states2;
	}
}

/*
 * Builds a deterministic automaton from one or more NFAs by subset construction, then can shrink
 * it by merging equivalent states. createDFA starts from the epsilon closure of the NFA start
 * states, asks getTransitions for the closed target sets under each character class, and reuses
 * any DFA state whose sorted NFA-index label is already known. Afterwards setupAccept attaches the
 * accept strings of member NFA states and setupIndexes numbers the reachable states depth first.
 * minimize relies on those indexes and on size: simplifyAccept, getTransMaps and
 * getMinimizedStateMap compute a group per state, then representatives take over the transitions
 * and the states are renumbered.
 */
package fa;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import util.Patterns;

public final class DFA {

    /**
     * A DFA state stands for a set of NFA states; transitions lists its outgoing edges, and
     * stateIndex only becomes meaningful once setupIndexes has numbered the automaton.
     */
    public static class State implements Comparable<State> {

        public int stateIndex;
        public LinkedList<Transition> transitions;
        public NFA.State[] nfaStates;

        public State() {
            transitions = new LinkedList<Transition>();
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("STATE " + stateIndex + "(" + toLabel() + ") " +
                    transitions.size() + "\r\n");
            for (Transition trans : transitions) {
                result.append(" " + trans + "\r\n");
            }
            return result.toString();
        }

        @Override
        public int compareTo(State s) {
            return this.stateIndex - s.stateIndex;
        }

        /**
         * Joins the NFA state indexes with commas in array order, e.g. "0,3,7"; createDFA uses
         * this string as the identity of the set, so it relies on epsilonClosure having sorted the
         * array.
         */
        public String toLabel() {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < nfaStates.length; i++) {
                if (i != 0) {
                    result.append(",");
                }
                result.append("" + nfaStates[i].stateIndex);
            }
            return result.toString();
        }

        /**
         * Replaces nfaStates with every NFA state reachable from them through transitions whose
         * charSet is null, found breadth first, with statesChecked preventing revisits on cycles.
         */
        void epsilonClosure() {
            LinkedList<NFA.State> list = new LinkedList<NFA.State>();
            HashSet<NFA.State> statesChecked = new HashSet<NFA.State>();
            for (int i = 0; i < nfaStates.length; i++) {
                list.addLast(nfaStates[i]);
                statesChecked.add(nfaStates[i]);
            }
            while (list.size() > 0) {
                NFA.State s = list.removeFirst();
                for (NFA.Transition trans : s.transitions) {
                    if (trans.charSet != null) {
                        continue;
                    }
                    NFA.State next = trans.to;
                    if (statesChecked.contains(next)) {
                        continue;
                    }
                    statesChecked.add(next);
                    list.addLast(next);
                }
            }
            for (NFA.State state : statesChecked) {
                // A state in the closure with a counter group makes construction fail with
                // IllegalArgumentException.
                if (state.counterGroup != null) {
                    throw new IllegalArgumentException("Counter is not supported.");
                }
            }
            // Sorting gives equal sets the same array order, and therefore the same toLabel
            // string.
            nfaStates = statesChecked.toArray(new NFA.State[0]);
            Arrays.sort(nfaStates);
        }
    }

    /**
     * Every DFA state is made here, so its NFA set is closed and sorted before createDFA looks at
     * its label.
     */
    static State createState(NFA.State[] nfaStates) {
        State s = new State();
        s.nfaStates = nfaStates;
        s.epsilonClosure();
        return s;
    }

    /**
     * charSet holds the characters that lead from from to to; the merging steps in createDFA and
     * minimize enlarge it in place with addAll.
     */
    public static class Transition {

        public State from;
        public State to;
        public IntSet charSet;

        @Override
        public String toString() {
            return to.stateIndex + " " + charSet;
        }
    }

    State start;
    /**
     * Maps an accepting state to the accept strings of its NFA members; null until setupAccept
     * runs.
     */
    HashMap<State, String[]> accept;
    /**
     * Number of states reachable from start, as counted by the last setupIndexes call.
     */
    int size;

    public DFA(NFAS n) {
        createDFA(n.getStart(), n.getAccept());
    }

    /**
     * Starts from the union of all the NFAs' start states, so the DFA tracks all the NFAs at once;
     * accept maps are merged with putAll, so if two NFAs share an NFA state key the later NFA's
     * string wins.
     */
    public DFA(NFA[] n) {
        LinkedList<NFA.State> startList = new LinkedList<NFA.State>();
        for (NFA nfa : n) {
            startList.addLast(nfa.getStart());
        }

        HashMap<NFA.State, String> acceptMap = new HashMap<NFA.State, String>();
        for (NFA nfa : n) {
            acceptMap.putAll(nfa.getAccept());
        }
        NFA.State[] start = startList.toArray(new NFA.State[0]);
        createDFA(start, acceptMap);
    }

    public State getStart() {
        return start;
    }

    public HashMap<State, String[]> getAccept() {
        return accept;
    }

    public int size() {
        return size;
    }

    /**
     * Lists the start index and accept strings, then prints each reachable state once in
     * depth-first order, using visitedStates to stop at cycles.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("START " + start.stateIndex + "\r\n");
        buf.append("ACCEPT\r\n");
        for (State accept : accept.keySet()) {
            buf.append(" " + accept.stateIndex + " :");
            for (String acc : this.accept.get(accept)) {
                buf.append(" " + acc);
            }
            buf.append("\r\n");
        }

        LinkedList<State> stateStack = new LinkedList<State>();
        HashSet<State> visitedStates = new HashSet<State>();
        stateStack.addFirst(start);
        visitedStates.add(start);

        while (stateStack.size() > 0) {
            State from = stateStack.removeFirst();
            buf.append(from.toString());
            for (Transition trans : from.transitions) {
                if (visitedStates.contains(trans.to)) {
                    continue;
                }
                visitedStates.add(trans.to);
                stateStack.addFirst(trans.to);
            }
        }
        return buf.toString();
    }

    /**
     * Orders index arrays first by length and then element by element, so {1,4} sorts before
     * {0,2,5}, and {0,2,5} before {0,3,1}.
     */
    static int compare(int[] a, int[] b) {
        if (a.length < b.length) {
            return -1;
        } else if (a.length > b.length) {
            return 1;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] < b[i]) {
                return -1;
            } else if (a[i] > b[i]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Collects every non-epsilon NFA transition leaving the members of state, in parallel lists of
     * char sets and targets, and hands the char sets to IntSet.branches. Each key of the returned
     * map is a char set paired with indexes into those lists; the targets at those indexes become
     * a new, epsilon-closed DFA state. The new states are not looked up here, so createDFA must
     * still replace duplicates by existing states.
     */
    static Transition[] getTransitions(State state) {

        LinkedList<IntSet> charSetList = new LinkedList<IntSet>();
        LinkedList<NFA.State> toStateList = new LinkedList<NFA.State>();

        NFA.State[] nfaStates = state.nfaStates;

        for (int i = 0, n = nfaStates.length; i < n; i++) {
            for (NFA.Transition trans : nfaStates[i].transitions) {
                if (trans.charSet == null) {
                    continue;
                }
                charSetList.addLast(trans.charSet);
                toStateList.addLast(trans.to);
            }
        }

        HashMap<IntSet, int[]> map = IntSet.branches(charSetList.toArray(new IntSet[0]));
        NFA.State[] toStates = toStateList.toArray(new NFA.State[0]);

        State[] dfaStates = new State[map.size()];
        IntSet[] intSets = new IntSet[dfaStates.length];
        // Copies of the sorted NFA indexes of each target, kept only as the sort key below.
        int[][] stateIndexes = new int[dfaStates.length][];
        int idx = 0;
        for (IntSet charSet : map.keySet()) {
            intSets[idx] = charSet;
            int[] branches = map.get(charSet);
            NFA.State[] nfaStateTos = new NFA.State[branches.length];
            for (int i = 0; i < branches.length; i++) {
                nfaStateTos[i] = toStates[branches[i]];
            }
            dfaStates[idx] = createState(nfaStateTos);
            stateIndexes[idx] = new int[dfaStates[idx].nfaStates.length];
            for (int j = 0; j < dfaStates[idx].nfaStates.length; j++) {
                stateIndexes[idx][j] = dfaStates[idx].nfaStates[j].stateIndex;
            }
            idx++;
        }

        // order the target states by their NFA state indexes so the result is deterministic
        for (int i = 0; i < dfaStates.length - 1; i++) {
            // Bubble sort that moves the three parallel arrays together; a pass without a swap
            // ends it early.
            boolean finished = true;
            for (int j = 0; j < dfaStates.length - 1 - i; j++) {
                if (compare(stateIndexes[j], stateIndexes[j + 1]) > 0) {
                    // swap
                    State tmp = dfaStates[j];
                    dfaStates[j] = dfaStates[j + 1];
                    dfaStates[j + 1] = tmp;

                    IntSet tmpIset = intSets[j];
                    intSets[j] = intSets[j + 1];
                    intSets[j + 1] = tmpIset;

                    int[] indexes = stateIndexes[j];
                    stateIndexes[j] = stateIndexes[j + 1];
                    stateIndexes[j + 1] = indexes;

                    finished = false;
                }
            }
            if (finished) {
                break;
            }
        }

        Transition[] trans = new Transition[dfaStates.length];
        for (int i = 0; i < dfaStates.length; i++) {
            trans[i] = new Transition();
            trans[i].from = state;
            trans[i].to = dfaStates[i];
            trans[i].charSet = intSets[i];
        }
        return trans;
    }

    /**
     * Runs the subset construction depth first. The start set is closed by createState and
     * registered under its label; each state taken from statesToCheck gets its transitions from
     * getTransitions, and any target whose label is already in stateMap is replaced by the
     * existing state. Transitions that end at the same DFA state are merged by adding the later
     * char set into the first transition's char set, so each state keeps at most one transition
     * per target.
     */
    public void createDFA(NFA.State[] nfaStates,
            HashMap<NFA.State, String> acceptMap) {
        start = createState(nfaStates);

        LinkedList<State> statesToCheck = new LinkedList<State>();
        HashMap<String, State> stateMap = new HashMap<String, State>();

        statesToCheck.addFirst(start);
        stateMap.put(start.toLabel(), start);

        while (statesToCheck.size() > 0) {
            // Progress output on standard out: the number of states found so far, overwritten in
            // place by the carriage return.
            System.out.print(stateMap.size() + "        \r");

            State from = statesToCheck.removeFirst();

            Transition[] ts = getTransitions(from);

            HashMap<State, Transition> newTransitions = new HashMap<State, Transition>();
            LinkedList<State> newStates = new LinkedList<State>();
            for (Transition trans : ts) {

                String s = trans.to.toLabel();
                if (stateMap.containsKey(s)) {
                    trans.to = stateMap.get(s);
                } else {
                    stateMap.put(s, trans.to);
                    newStates.addFirst(trans.to);
                }

                Transition preTrans = newTransitions.get(trans.to);
                if (preTrans != null) {
                    preTrans.charSet.addAll(trans.charSet);
                } else {
                    newTransitions.put(trans.to, trans);
                    from.transitions.addLast(trans);
                }
            }
            // New states were collected with addFirst and are moved with addFirst again, which
            // restores their transition order at the front of the work list; for new targets A, B,
            // C the list starts A, B, C, and A is expanded next.
            while (newStates.size() > 0) {
                statesToCheck.addFirst(newStates.removeFirst());
            }
        }
        // Accept data and indexes can only be set once every reachable state and transition
        // exists.
        setupAccept(acceptMap);
        size = setupIndexes();
    }

    /**
     * Visits each state reachable from start exactly once and lets checkForAccept record its
     * accept strings; accept is rebuilt from scratch.
     */
    void setupAccept(HashMap<NFA.State, String> acceptMap) {
        LinkedList<State> stateList = new LinkedList<State>();
        HashSet<State> statesChecked = new HashSet<State>();
        accept = new HashMap<State, String[]>();

        checkForAccept(start, acceptMap);
        stateList.addFirst(start);
        statesChecked.add(start);

        while (stateList.size() > 0) {
            State s = stateList.removeFirst();
            Transition[] trans = s.transitions.toArray(new Transition[0]);
            // Pushing in reverse onto the front of the list makes the first transition's target
            // the next one visited, the same order setupIndexes uses.
            for (int i = trans.length - 1; i >= 0; i--) {
                if (statesChecked.contains(trans[i].to)) {
                    continue;
                }
                checkForAccept(trans[i].to, acceptMap);
                stateList.addFirst(trans[i].to);
                statesChecked.add(trans[i].to);
            }
        }
    }

    /**
     * Appends one accept string for each member NFA state found in acceptMap, in the sorted member
     * order, growing the array by one each time; a state with no accepting member gets no entry in
     * accept.
     */
    void checkForAccept(State state, HashMap<NFA.State, String> acceptMap) {
        NFA.State[] nfaStates = state.nfaStates;
        for (NFA.State s : nfaStates) {
            String acc = acceptMap.get(s);
            if (acc != null) {
                String[] a = accept.get(state);
                if (a == null) {
                    a = new String[]{acc};
                } else {
                    String[] newA = new String[a.length + 1];
                    for (int i = 0; i < a.length; i++) {
                        newA[i] = a[i];
                    }
                    a = newA;
                    a[a.length - 1] = acc;
                }
                accept.put(state, a);

            }
        }
    }

    /**
     * Numbers the reachable states in depth-first preorder, start getting 0, and returns the count
     * that becomes size. Later methods index arrays by stateIndex, so this must be rerun whenever
     * the transition graph changes, as minimize does.
     */
    int setupIndexes() {
        int stateCount = 0;
        LinkedList<State> stateList = new LinkedList<State>();
        HashSet<State> statesChecked = new HashSet<State>();
        stateList.addFirst(start);
        statesChecked.add(start);

        while (stateList.size() > 0) {
            State s = stateList.removeFirst();
            s.stateIndex = stateCount++;

            Transition[] trans = s.transitions.toArray(new Transition[0]);
            for (int i = trans.length - 1; i >= 0; i--) {
                if (statesChecked.contains(trans[i].to)) {
                    continue;
                }
                stateList.addFirst(trans[i].to);
                statesChecked.add(trans[i].to);
            }
        }

        return stateCount;
    }

    /**
     * Sorts each accept array in place and makes arrays with equal contents the same instance.
     * getMinimizedStateMap keys a HashMap by these arrays, and arrays hash and compare by
     * identity, so without the sharing two states with the same accept strings would start in
     * different groups.
     */
    void simplifyAccept() {
        State[] states = accept.keySet().toArray(new State[0]);
        String[][] acc = new String[states.length][];
        for (int i = 0; i < states.length; i++) {
            acc[i] = accept.get(states[i]);
            Arrays.sort(acc[i]);
        }

        // let equal accept lists share one array instance
        for (int i = 0; i < acc.length; i++) {
            for (int j = i + 1; j < acc.length; j++) {
                if (acc[i] == acc[j]) {
                    continue;
                }
                if (acc[i].length != acc[j].length) {
                    continue;
                }
                boolean same = true;
                for (int k = 0; k < acc[i].length; k++) {
                    if (!acc[i][k].equals(acc[j][k])) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    acc[j] = acc[i];
                }
            }
        }

        accept = new HashMap<State, String[]>();
        for (int i = 0; i < states.length; i++) {
            accept.put(states[i], acc[i]);
        }
    }

    /**
     * Turns the DFA into one row per character class: the char sets of all reachable transitions,
     * in depth-first order, are split by IntSet.branches, and for each key the listed transitions
     * write result[row][fromIndex] = toIndex. Needs stateIndex and size from setupIndexes.
     */
    int[][] getTransMaps() {
        LinkedList<IntSet> charSetList = new LinkedList<IntSet>();
        LinkedList<int[]> transList = new LinkedList<int[]>();
        LinkedList<State> stateList = new LinkedList<State>();
        HashSet<State> statesChecked = new HashSet<State>();
        stateList.addFirst(start);
        statesChecked.add(start);

        while (stateList.size() > 0) {
            State s = stateList.removeFirst();
            for (Transition trans : s.transitions) {
                charSetList.addLast(trans.charSet);
                // Each pair is stored at the same position as its char set, so the indexes
                // returned by IntSet.branches select the matching from and to states.
                transList.addLast(new int[]{trans.from.stateIndex, trans.to.stateIndex});
                if (statesChecked.contains(trans.to)) {
                    continue;
                }
                stateList.addFirst(trans.to);
                statesChecked.add(trans.to);
            }
        }
        IntSet[] charSets = charSetList.toArray(new IntSet[0]);
        int[][] trans = transList.toArray(new int[0][]);

        HashMap<IntSet, int[]> transMap = IntSet.branches(charSets);

        int[][] result = new int[transMap.size()][size];

        int i = 0;
        for (IntSet set : transMap.keySet()) {
            int[] indexes = transMap.get(set);
            for (int idx : indexes) {
                result[i][trans[idx][0]] = trans[idx][1];
            }
            i++;
        }
        return result;
    }

    /**
     * Partitions the states into equivalence groups and returns the group id of each state index.
     * Non-accepting states start in group 0 and each distinct accept array gets its own group; the
     * groups are then refined against each row of getTransMaps until a full pass splits nothing.
     */
    int[] getMinimizedStateMap() {
        int[][] transMaps = getTransMaps();

        int[] status = new int[size];
        int nextGroupId = 0;
        for (int i = 0; i < size; i++) {
            status[i] = nextGroupId;
        }
        nextGroupId++;

        State[] acceptStates = accept.keySet().toArray(new State[0]);
        HashMap<String[], Integer> acceptStatusMap = new HashMap();
        for (int i = 0; i < acceptStates.length; i++) {
            String[] acceptArr = accept.get(acceptStates[i]);
            // Lookup is by array identity, which is why simplifyAccept must run first.
            Integer id = acceptStatusMap.get(acceptArr);
            if (id == null) {
                id = nextGroupId;
                nextGroupId++;
                acceptStatusMap.put(acceptArr, id);
            }
            status[acceptStates[i].stateIndex] = id;
        }

        // refine the groups until no group splits any further
        int startI = 0;
        boolean noDiff = false;
        // At the start of each row's pass every status lies between startI and nextGroupId - 1;
        // each group then receives fresh ids from nextGroupId onward, and startI moves past the
        // old range, one step per id in it.
        while (!noDiff) {
            // Progress output: the number of group ids currently in use.
            System.out.print((nextGroupId - startI) + "        \r");
            noDiff = true;
            for (int[] transMap : transMaps) {
                HashMap<Integer, LinkedList<Integer>> groupMember = new HashMap();
                for (int i = startI; i < nextGroupId; i++) {
                    groupMember.put(i, new LinkedList());
                }
                for (int i = 0; i < size; i++) {
                    LinkedList<Integer> list = groupMember.get(status[i]);
                    list.addLast(i);
                }
                for (LinkedList<Integer> group : groupMember.values()) {

                    startI++;
                    HashMap<Integer, Integer> idMap = new HashMap();
                    HashMap<Integer, Integer> targetMap = new HashMap();
                    int count = 0;
                    // Splits the group by the current group of each member's target; e.g. members
                    // 3, 5 and 7 whose targets are in groups 10, 10 and 12 get two new ids, 3 and
                    // 5 sharing one, and count 2 marks that a split happened.
                    for (Integer k : group) {
                        int targetState = transMap[k];
                        int id = status[targetState];
                        targetMap.put(k, id);
                        if (idMap.get(id) == null) {
                            idMap.put(id, nextGroupId);
                            nextGroupId++;
                            count++;
                        }
                    }
                    for (Integer k : group) {
                        int targetState = targetMap.get(k);
                        Integer newId = idMap.get(targetState);
                        status[k] = newId;
                    }
                    // A group that stays whole still gets a new id, so only count, not a change of
                    // id, shows progress.
                    if (count > 1) {
                        noDiff = false;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Returns the reachable states in an array indexed by stateIndex; a filled slot doubles as the
     * visited mark. Its length is size, so indexes must come from the latest setupIndexes.
     */
    public State[] getAllStates() {
        State[] stateArray = new State[size];
        LinkedList<State> stateStack = new LinkedList<State>();

        stateStack.addFirst(start);
        stateArray[start.stateIndex] = start;

        while (stateStack.size() > 0) {
            State from = stateStack.removeFirst();
            for (Transition tran : from.transitions) {
                if (stateArray[tran.to.stateIndex] != null) {
                    continue;
                }
                stateStack.addFirst(tran.to);
                stateArray[tran.to.stateIndex] = tran.to;
            }
        }

        return stateArray;
    }

    /**
     * Merges equivalent states in place. States sharing a group id are represented by the member
     * with the lowest index; only representatives get their transitions redirected to
     * representatives, and start and accept are moved to them. Non-representatives become
     * unreachable, and setupIndexes then renumbers what remains and resets size.
     */
    public void minimize() {
        simplifyAccept();
        int[] minStatusMap = getMinimizedStateMap();

        State[] allStates = getAllStates();

        HashMap<Integer, LinkedList<State>> groupMembers = new HashMap();
        for (int i = 0; i < size; i++) {
            LinkedList<State> list = groupMembers.get(minStatusMap[i]);
            if (list == null) {
                list = new LinkedList();
                groupMembers.put(minStatusMap[i], list);
            }
            list.addLast(allStates[i]);
        }
        // the member with the lowest index represents each group
        HashMap<Integer, State> repMap = new HashMap();
        for (Integer gid : groupMembers.keySet()) {
            State rep = null;
            for (State s : groupMembers.get(gid)) {
                if (rep == null) {
                    rep = s;
                } else if (rep.stateIndex > s.stateIndex) {
                    rep = s;
                }
            }
            repMap.put(gid, rep);
        }
        for (int i = 0; i < size; i++) {
            if (allStates[i] != repMap.get(minStatusMap[i])) {
                continue;
            }
            HashMap<State, Transition> newTransMap = new HashMap();
            LinkedList<Transition> transList = new LinkedList<Transition>();
            for (Transition trans : allStates[i].transitions) {
                // Redirecting can make several transitions end at the same representative, so
                // their char sets are merged into the first one, as createDFA does.
                trans.to = repMap.get(minStatusMap[trans.to.stateIndex]);
                Transition t = newTransMap.get(trans.to);
                if (t == null) {
                    newTransMap.put(trans.to, trans);
                    transList.addLast(trans);
                } else {
                    t.charSet.addAll(trans.charSet);
                }
            }
            allStates[i].transitions = transList;
        }
        start = repMap.get(minStatusMap[start.stateIndex]);

        State[] acceptStates = accept.keySet().toArray(new State[0]);
        for (State s : acceptStates) {
            if (s != repMap.get(minStatusMap[s.stateIndex])) {
                accept.remove(s);
            }
        }
        size = setupIndexes();
    }

    /**
     * Reads patterns from the file named by the first argument, builds one NFA per pattern, prints
     * timestamps around construction and minimization, and prints the state count before
     * minimizing.
     */
    public static void main(String[] args) throws IOException {
        String[] patArray = Patterns.getFile(args[0], true);
        NFA[] nfas = new NFA[patArray.length];
        for (int i = 0; i < patArray.length; i++) {
            nfas[i] = new NFA(patArray[i], false);
        }
        NFAS.setupIndexes(nfas);
        System.out.println(new Date());
        DFA dfa = new DFA(nfas);
        System.out.println("size1 = " + dfa.size());
        System.out.println(new Date());
        dfa.minimize();
        System.out.println(new Date());
    }
}

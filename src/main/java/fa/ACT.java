/*
 * Groups the states of a DFA by the classes into which their outgoing character sets split the
 * alphabet. bestStatePartition puts together states whose classes match exactly, keyed by toKey;
 * fastStatePartition instead greedily peels off groups of states that agree on merged classes. In
 * both, a group's charSets are its classes, and addToPartition merges a new group into any group
 * already under the same key.
 */
package fa;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * ACT：按字母表划分（Alphabet Partition）对有限状态自动机的状态进行分组的算法。
 */
public class ACT {
    /**
     * 对于一个状态，用每个 Transition 的 charSet 作为该状态的初始 alphabet partition（字母表分割方案）
     */
    public static LinkedList<IntSet> SingleAlphabetPartition(DFA.State state){
        LinkedList<IntSet> partition=new LinkedList<>();
        for (DFA.Transition tran : state.transitions)
            partition.addLast(new IntSet(tran.charSet));
        return partition;
    }

    /**
     * 合并一组状态各自的字母表分割，对它们整体进行 Alphabet Partition
     */
    public static LinkedList<IntSet> SingleAlphabetPartition(HashSet<DFA.State> stateSet){
        LinkedList<IntSet> partition=new LinkedList<>();
        for (DFA.State state : stateSet)
            partition.addAll(SingleAlphabetPartition(state));
        IntSet[] sets=partition.toArray(new IntSet[]{});
        // The result is the key set of the map IntSet.branches builds from the classes of all the
        // states, so its order follows that map.
        HashMap<IntSet,?> map=IntSet.branches(sets);
        return new LinkedList<>(map.keySet());
    }

    /**
     * 生成字母表对应的 Key
     */
    public static String toKey(LinkedList<IntSet> partition){
        String[] keys=new String[partition.size()];
        int k=0;
        for (IntSet set : partition)
            keys[k++]=set.toString();
        // Sorting the string forms makes the key independent of class order: classes printing as b
        // and a give a-b either way.
        Arrays.sort(keys);
        StringBuffer str=new StringBuffer();
        for (int i=0;i<keys.length;i++){
            if (i!=0)
                str.append("-");
            str.append(keys[i]);
        }
        return str.toString();
    }

    /**
     * 拥有相同 Alphabet Partition 的状态的分组
     */
    public static class Group{
        public LinkedList<IntSet> charSets;
        public HashSet<DFA.State> states=new HashSet<>();
    }

    /**
     * 按照状态各自的 Alphabet Partition 分组，分割方案相同的状态归入同一组
     */
    public static HashMap<String,Group> bestStatePartition(DFA.State[] dfa){
        HashMap<String,Group> groups=new HashMap<>();
        for (DFA.State state : dfa){
            LinkedList<IntSet> sets=SingleAlphabetPartition(state);
            String key=toKey(sets);
            // The first state seen with a key supplies the group's charSets; later states with
            // that key only join its state set.
            Group group=groups.get(key);
            if (group==null){
                group=new Group();
                group.charSets=sets;
                groups.put(key,group);
            }
            group.states.add(state);
        }
        return groups;
    }

    /**
     * 将状态快速划分为最多 nPartitions 组，每轮通过合并字符集把不少于一半的剩余状态分出一组
     */
    public static HashMap<String,Group> fastStatePartition(DFA.State[] dfa,int nPartitions,int nChars){
        // Each state maps to an array indexed by character, whose entries are compared below as
        // target states.
        HashMap<DFA.State,DFA.State[]> rows=D2FA2.getDFATables(dfa,nChars);
        System.out.println("fastStatePartition");
        HashMap<String,Group> groups=new HashMap<>();
        HashSet<DFA.State> allStates=new HashSet<>();
        for (DFA.State state : dfa)
            allStates.add(state);

        IntSet charSet=new IntSet();
        charSet.addRange(0,nChars-1);

        // Each round turns the remaining states into one group of at most half of them, so at most
        // nPartitions groups come out.
        for (int round=1;round<nPartitions;round++){
            HashSet<DFA.State> states=new HashSet<>(allStates);
            // With 101 remaining states the threshold is 50, so the round stops once 50 or fewer
            // are left.
            int threshold=allStates.size()/2;//最小的size
            LinkedList<IntSet> partition=SingleAlphabetPartition(states);
            HashSet<IntSet> sets=new HashSet<>();
            // Classes are clipped to 0..nChars-1, and any that become empty are dropped.
            for (IntSet set : partition){
                IntSet cs=IntSet.and(new IntSet[]{set,charSet});
                if (cs.size()>0)
                    sets.add(cs);
            }
            while (true){
                if (states.size()<=threshold)
                    break;
                System.out.print(round+"/"+(nPartitions-1)+" "+states.size()+"/"+(threshold)+"        \r");
                // Tries every pair of classes and keeps the pair on which the fewest remaining
                // states send the two classes to different targets, judging each class by its
                // smallest character.
                int m=-1,n=-1;
                HashSet<DFA.State> set0=states;
                IntSet[] sets2=sets.toArray(new IntSet[]{});
                for (int i=0;i<sets2.length;i++){
                    for (int j=i+1;j<sets2.length;j++){
                        HashSet<DFA.State> set1=new HashSet<>();
                        for (DFA.State state : states){
                            DFA.State[] table=rows.get(state);
                            if (table[sets2[i].getMin()]!=table[sets2[j].getMin()])
                                set1.add(state);
                        }
                        if (set1.size()<set0.size()){
                            set0=set1;
                            m=i;n=j;
                        }
                    }
                }
                // No pair splits off fewer than all remaining states, which also happens with
                // fewer than two classes, so every still unassigned state goes into one final
                // group.
                if (set0.size()==states.size()){
                    //再也找不到更优的划分了，剩余状态归为一组
                    addToPartition(groups,allStates,charSet);
                    return groups;
                }
                //combine CSwa and CSwb
                IntSet cs=IntSet.or(new IntSet[]{sets2[m],sets2[n]});
                sets.remove(sets2[m]);
                sets.remove(sets2[n]);
                sets.add(cs);
                //移除在这两个字符集上转移不同的状态
                states.removeAll(set0);
            }
            addToPartition(groups,states,charSet);
            // The grouped states leave allStates; those dropped during the round stay there for
            // later rounds.
            allStates.removeAll(states);
        }
        // Whatever is left after the last round forms the last group.
        addToPartition(groups,allStates,charSet);
        System.out.println();
        return groups;
    }

    static void addToPartition(HashMap<String,Group> groups,HashSet<DFA.State> states,IntSet charSet){
        Group group=new Group();
        group.states.addAll(states);
        LinkedList<IntSet> alphabetPartition=SingleAlphabetPartition(group.states);
        group.charSets=new LinkedList<>();
        for (IntSet set : alphabetPartition){
            // The classes are clipped to the alphabet range as in fastStatePartition, so the key
            // is built from the clipped classes.
            IntSet cs=IntSet.and(new IntSet[]{set,charSet});
            if (cs.size()>0)
                group.charSets.addLast(cs);
        }
        // States whose classes give a key already there join that group, as in bestStatePartition.
        Group old=groups.putIfAbsent(toKey(group.charSets),group);
        if (old!=null)
            old.states.addAll(states);
    }
}

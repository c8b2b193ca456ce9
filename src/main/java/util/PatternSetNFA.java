/*
 * Runs a set of regular expressions over one character stream together by simulating their merged
 * automaton, collecting a match record, with capture positions, for each accept reached. matchers
 * steps a set of Active threads per character: nextActives follows empty transitions, checkState
 * updates counters and groups, nextActives0 takes character moves, and canTransit gates counted
 * repeats.
 */
package util;

import fa.NFA;
import fa.NFAS;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

public final class PatternSetNFA implements PatternSet{
	NFAS nfas;
	public PatternSetNFA(String[] patterns){
		NFA[] nfas = new NFA[patterns.length];
		for(int i=0;i<patterns.length;i++)
			nfas[i] = new NFA(patterns[i], true);
		this.nfas = new NFAS(nfas);
	}
	public int getGroupCount(){
		return nfas.getCaptureGroupCount();
	}
	public int getCounterCount(){
		return nfas.getCounterGroupCount();
	}
	/**
	 * One simulation thread. Equality compares the state by identity plus every group and counter
	 * value, so identical threads merge in the active set.
	 */
	static class Active{
		NFA.State state;
		Matcher matcher;	
		public int hashCode(){
			int r = 7*state.stateIndex;
			for(int i=0;i<matcher.groups.length;i++)
				if(matcher.groups[i]!=-1)
					r += (i+1)*matcher.groups[i];
			for(int i=0;i<matcher.counters.length;i++)
				if(matcher.counters[i]!=-1)
					r += (i+1)*matcher.counters[i];
			return r;
		}
		public boolean equals(Object o){
			Active a = (Active)o;
			if(a.state!=state)
				return false;
			int[] g1 = matcher.groups, g2 = a.matcher.groups;
			for(int i=0;i<g1.length;i++)
				if(g1[i]!=g2[i])
					return false;
			int[] c1 = matcher.counters, c2 = a.matcher.counters;
			for(int i=0;i<c1.length;i++)
				if(c1[i]!=c2[i])
					return false;
			return true;
		}
	}
	/**
	 * The -1 from end of input is still stepped, so accepts reachable by empty transitions after
	 * the last character are recorded. pos is the count of characters consumed.
	 */
	public Matcher[] matchers(Reader fin) throws IOException {
		int pos = 0;
		LinkedList<Matcher> result = new LinkedList<Matcher>();
		HashSet<Active> actives = new HashSet<Active>();
		for (NFA.State state: nfas.getStart()) {
			Active a = new Active();
			a.state = state;
			a.matcher = new Matcher(this);
			actives.add(a);
		}
		while(true) {
			int ch = fin.read();
			HashSet<Active> nactives = new HashSet<Active>();
			for(Active a: actives) {
				Active[] a2 = nextActives(a, ch, pos, result);
				for(Active a3: a2)
					nactives.add(a3);
			}
			actives = nactives;
			if (ch==-1)
				return result.toArray(new Matcher[0]);
			pos++;
		}
	}
	/**
	 * Mutates the given matcher. A counter goes from -1 or max to 0, and otherwise up by one: with
	 * max 3 it runs -1, 0, 1, 2, 3, 0. Group k stores its start at 2k and its end at 2k+1. Accepts
	 * are copied, so later changes to the matcher don't alter results.
	 */
	void checkState(NFA.State state, Matcher matcher, int pos, LinkedList<Matcher> result) {
		if (state.counterGroup!=null) {
			int index = state.counterGroup.groupIndex;
			if (matcher.counters[index]==-1 || matcher.counters[index]==state.counterGroup.max)
				matcher.counters[index] = 0;
			else
				matcher.counters[index]++;
		}
		if (state.captureGroupList!=null) {
		  for (
				NFA.CaptureGroup cg = state.captureGroupList;
				cg!=null;
				cg = cg.groupList
			) matcher.groups[cg.groupIndex*2]=pos;
		}
		if (state.endingCaptureGroup!=null)
			matcher.groups[state.endingCaptureGroup.groupIndex*2+1]=pos;
		String p = nfas.getAccept().get(state);
		if (p!=null) {
			Matcher m=matcher.copy();
			m.pattern = p;
			result.addLast(m);
		}
	}
	/**
	 * Breadth-first walk of the empty-transition closure. vs stops a state from being visited
	 * twice in one step.
	 */
	Active[] nextActives(Active a, int ch, int pos, LinkedList<Matcher> result) {
		NFA.State state = a.state;
		Matcher matcher = a.matcher;
		LinkedList<Active> nactives = new LinkedList<Active>();
		LinkedList<NFA.State> tmp = new LinkedList<NFA.State>();
		HashSet<NFA.State> vs = new HashSet<NFA.State>();
		tmp.addLast(state);
		vs.add(state);
		while(tmp.size()>0) {
			NFA.State cur = tmp.removeFirst();
			checkState(cur, matcher, pos, result);
			nextActives0(cur, matcher, ch, nactives);
			for(NFA.Transition t: cur.transitions) {
				if (t.charSet==null && (cur.counterGroup==null||canTransit(matcher, t.to, cur.counterGroup))) {
					if (!vs.contains(t.to)) {
					  tmp.addLast(t.to);
					  vs.add(t.to);
					}
				}
			}
		}
		return nactives.toArray(new Active[0]);
	}
	/**
	 * Each successor gets its own matcher copy.
	 */
	static void nextActives0(NFA.State state, Matcher matcher, int ch, LinkedList<Active> result) {
		for(NFA.Transition t: state.transitions) {
			if (t.charSet==null)
				continue;
			if (t.charSet.contains(ch) && (state.counterGroup==null||canTransit(matcher, t.to, state.counterGroup))) {
				Active a = new Active();
				a.state = t.to;
				a.matcher = matcher.copy();
				result.addLast(a);
			}
		}
	}
	/**
	 * At max, re-entering the loop is refused. Below min, including -1, only entrances are
	 * allowed. With min 2 and max 4, a count of 1 allows only entrances, and a count of 4 allows
	 * anything but entrances.
	 */
	static boolean canTransit(Matcher matcher, NFA.State to, NFA.CounterGroup cg) {
		int idx = cg.groupIndex;
		if((matcher.counters[idx]==cg.max) && Arrays.stream(cg.entrances).anyMatch(en -> to==en))
			return false;
		if(matcher.counters[idx]<cg.min) {
			if(Arrays.stream(cg.entrances).anyMatch(en -> to==en))
			 return true;
			else
				return false;
		} else
			 return true;
	}
	/**
	 * Prints each match's pattern and the span of every group that has an end.
	 */
	public static void main(String[] args) throws IOException {
		String[] patterns=Patterns.getFile("ruleset/snort24.re",true);
		BufferedReader fin=new BufferedReader(new FileReader("1.txt"));
		PatternSetNFA  system=new PatternSetNFA(patterns); 
		
		
		for (Matcher m: system.matchers(fin)) {
			System.out.println(m.pattern());
			for(int i=0;i<m.groupCount();i++) 
			  if(m.end(i)!=-1)
				 System.out.println(i+": "+m.start(i)+"-"+m.end(i));
			System.out.println();
		}
		fin.close();
	}

}

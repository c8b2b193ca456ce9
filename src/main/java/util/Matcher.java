package util;

import java.util.Arrays;

/**
 * The state of one match: group i starts at groups[2i] and ends at groups[2i+1], and each counter
 * group has one value; -1 marks a value not set. pattern is the accepted pattern.
 */
public final class Matcher {
	int[] groups;
	int[] counters;
	String pattern;

	public Matcher(PatternSet set) {
		groups = new int[set.getGroupCount() * 2];
		counters = new int[set.getCounterCount()];
		Arrays.fill(groups, -1);
		Arrays.fill(counters, -1);
	}

	private Matcher(Matcher m) {
		groups = m.groups.clone();
		counters = m.counters.clone();
		pattern = m.pattern;
	}

	public Matcher copy() {
		return new Matcher(this);
	}

	public String pattern() {
		return pattern;
	}

	public int groupCount() {
		return groups.length / 2;
	}

	public int start(int group) {
		return groups[group * 2];
	}

	public int end(int group) {
		return groups[group * 2 + 1];
	}
}

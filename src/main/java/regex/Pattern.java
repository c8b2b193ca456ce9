package regex;

import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import fa.IntSet;
import fa.NFA;
import fa.NFA.State;

/*
 * Regular expression parser. The pattern is read by recursive descent, and each part is built
 * into a Thompson NFA fragment {head, tail} with the builders of fa.NFA.
 */

public final class Pattern {
	/**
	 * The flag value of java.util.regex.Pattern.DOTALL: '.' matches every code.
	 */
	public static final int DOTALL = 0x20;

	String pattern;
	int flags;

	// Parser state, set up by createNFA.
	boolean ignorableSpace;
	int cursor;

	private Pattern(String pattern, int flags) {
		this.pattern = pattern;
		this.flags = flags;
	}

	public static Pattern compile(String regex, int flags) {
		return new Pattern(regex, flags);
	}

	/**
	 * Builds the NFA of the pattern, puts its final state into accept with the pattern string as
	 * value and returns the start state. With ignorableSpace, white space that is neither escaped
	 * nor inside a character class is skipped.
	 */
	public State createNFA(boolean ignorableSpace,
			HashMap<State, String> accept) {
		State[] nfa;

		this.ignorableSpace = ignorableSpace;
		cursor = 0;
		nfa = expr();
		// expr stops only at the end or at a ')' that no group opened.
		if (peek() != -1)
			throw error("Unmatched closing ')'", cursor);

		accept.put(nfa[1], pattern);
		return nfa[0];
	}

	// ------------------------------------------------------------
	//
	// Reading.
	//
	// ------------------------------------------------------------

	PatternSyntaxException error(String description, int index) {
		return new PatternSyntaxException(description, pattern, index);
	}

	/**
	 * The next code, or -1 at the end. Skips ignorable white space first.
	 */
	int peek() {
		while (ignorableSpace && cursor < pattern.length()
				&& " \t\n\u000B\f\r".indexOf(pattern.charAt(cursor)) >= 0)
			cursor++;
		return cursor < pattern.length() ? pattern.charAt(cursor) : -1;
	}

	/**
	 * The next code, white space included, or -1 at the end.
	 */
	int next() {
		return cursor < pattern.length() ? pattern.charAt(cursor++) : -1;
	}

	boolean accept(int c) {
		if (cursor < pattern.length() && pattern.charAt(cursor) == c) {
			cursor++;
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------
	//
	// Fragments.
	//
	// ------------------------------------------------------------

	// Alternation a|b|...; the alternatives are joined into the first one.
	State[] expr() {
		State[] first, other;

		first = sequence();
		while (peek() == '|') {
			cursor++;
			other = sequence();
			NFA.combineParallel(first[0], first[1], other[0], other[1]);
		}
		return first;
	}

	// Concatenation. An empty sequence is one epsilon transition, never a one-state fragment.
	State[] sequence() {
		State[] seq = null, part;

		for (int c = peek(); c != -1 && c != '|' && c != ')'; c = peek()) {
			part = quantified();
			if (seq == null) {
				seq = part;
			} else {
				NFA.combineSequential(seq[0], seq[1], part[0]);
				seq = new State[] { seq[0], part[1] };
			}
		}
		return seq == null ? NFA.createEpsilonTransition() : seq;
	}

	// An atom with an optional quantifier; a reluctant '?' builds the same automaton.
	State[] quantified() {
		State[] atom;
		int min, max, c, start;

		atom = atom();
		start = cursor;
		c = peek();
		if (c == '?') {
			min = 0;
			max = 1;
		} else if (c == '*') {
			min = 0;
			max = Integer.MAX_VALUE;
		} else if (c == '+') {
			min = 1;
			max = Integer.MAX_VALUE;
		} else if (c == '{') {
			// {n}, {n,} with no bound, or {n,m}.
			cursor++;
			min = max = number(start);
			if (accept(','))
				max = pattern.startsWith("}", cursor) ? Integer.MAX_VALUE : number(start);
			if (!pattern.startsWith("}", cursor))
				throw error("Unclosed counted closure", start);
			if (max < min)
				throw error("Illegal repetition range", start);
		} else {
			return atom;
		}
		cursor++;

		if (peek() == '+')
			throw error("Possessive quantifier is not supported", cursor);
		if (peek() == '?')
			cursor++;

		return NFA.createCurlyClosure(atom[0], atom[1], min, max);
	}

	int number(int start) {
		int from = cursor;

		while (cursor < pattern.length() && Character.isDigit(pattern.charAt(cursor)))
			cursor++;
		try {
			return Integer.parseInt(pattern.substring(from, cursor));
		} catch (NumberFormatException e) {
			throw error("Illegal repetition", start);
		}
	}

	State[] atom() {
		int start = cursor;
		int c = next();

		switch (c) {
		case '(':
			return group(start);
		case '[':
			return NFA.createSingle(charClass(start));
		case '.':
			return NFA.createSingle(dot());
		case '\\':
			return NFA.createSingle(escape(start));
		case '^':
		case '$':
			throw error("Symbol " + (char) c + " is not allowed", start);
		case '*':
		case '+':
		case '?':
		case '{':
			throw error("Dangling meta character '" + (char) c + "'", start);
		default:
			return NFA.createSingle(single(c));
		}
	}

	// Capturing ( ) and non-capturing (?: ) groups.
	State[] group(int start) {
		State[] nfa;
		boolean capturing = true;

		if (accept('?')) {
			// Look-around, inline flags, named and atomic groups have no automaton.
			if (!accept(':'))
				throw error("Unsupported group construct", start);
			capturing = false;
		}
		if (capturing && peek() == ')')
			throw error("Empty group () is not allowed", start);

		nfa = expr();
		if (peek() != ')')
			throw error("Unclosed group", pattern.length());
		cursor++;

		return capturing ? NFA.createCaptureGroup(nfa[0], nfa[1]) : nfa;
	}

	// ------------------------------------------------------------
	//
	// Character sets.
	//
	// ------------------------------------------------------------

	static IntSet single(int c) {
		IntSet set = new IntSet();
		set.add(c);
		return set;
	}

	// ranges holds pairs of low and high codes; "  \t\r" is the space and tab to carriage return.
	static IntSet range(String ranges) {
		IntSet set = new IntSet();
		for (int i = 0; i < ranges.length(); i += 2)
			set.addRange(ranges.charAt(i), ranges.charAt(i + 1));
		return set;
	}

	static IntSet complement(IntSet set) {
		set.complement();
		return set;
	}

	// Without DOTALL, every code but the line terminators.
	IntSet dot() {
		IntSet set = new IntSet();
		set.addRange(IntSet.MIN_VALUE, IntSet.MAX_VALUE);
		if ((flags & DOTALL) == 0)
			set.removeAll(range("\n\n\r\r\u0085\u0085\u2028\u2029"));
		return set;
	}

	// [...] with ranges, '^' negation, escapes and \d-style classes; a ']' first is literal.
	IntSet charClass(int start) {
		IntSet set = new IntSet(), item;
		boolean negate = accept('^');
		int c, from, at;

		for (boolean first = true;; first = false) {
			at = cursor;
			c = next();
			if (c == -1)
				throw error("Unclosed character class", pattern.length() - 1);
			if (c == ']' && !first)
				break;
			item = c == '\\' ? escape(at) : single(c);

			// A range needs a single code on both sides; otherwise '-' is literal.
			if (item.size() == 1 && cursor + 1 < pattern.length()
					&& pattern.charAt(cursor) == '-' && pattern.charAt(cursor + 1) != ']') {
				from = item.getMin();
				cursor++;
				at = cursor;
				c = next();
				item = c == '\\' ? escape(at) : single(c);
				if (item.size() != 1 || item.getMin() < from)
					throw error("Illegal character range", cursor - 1);
				item.addRange(from, item.getMin());
			}
			set.addAll(item);
		}

		return negate ? complement(set) : set;
	}

	// The escape after a backslash at index start.
	IntSet escape(int start) {
		int c = next();

		switch (c) {
		case 't':
			return single('\t');
		case 'n':
			return single('\n');
		case 'r':
			return single('\r');
		case 'f':
			return single('\f');
		case 'a':
			return single(7);
		case 'e':
			return single(27);
		case 'x':
			return single(hex(2, start));
		case 'u':
			return single(hex(4, start));
		case '0':
			return single(octal(start));
		case 'c':
			c = next();
			if (c == -1)
				throw error("Illegal control escape sequence", start);
			return single(c ^ 64);
		case 'd':
			return range("09");
		case 'D':
			return complement(range("09"));
		case 's':
			return range("  \t\r");
		case 'S':
			return complement(range("  \t\r"));
		case 'w':
			return range("azAZ09__");
		case 'W':
			return complement(range("azAZ09__"));
		case -1:
			throw error("Unexpected end of pattern after \\", start);
		default:
			// Letters and digits left over are back references, anchors like \b and \p{...}.
			if (Character.isLetterOrDigit(c))
				throw error("Unsupported escape sequence \\" + (char) c, start);
			return single(c);
		}
	}

	int hex(int digits, int start) {
		int value = 0, d;

		for (int i = 0; i < digits; i++) {
			d = Character.digit(next(), 16);
			if (d < 0)
				throw error("Illegal hexadecimal escape sequence", start);
			value = value * 16 + d;
		}
		return value;
	}

	// \0n, \0nn or \0mnn with m at most 3.
	int octal(int start) {
		int value = 0, count = 0;

		while (count < 3 && cursor < pattern.length()
				&& pattern.charAt(cursor) >= '0' && pattern.charAt(cursor) <= '7'
				&& value * 8 + pattern.charAt(cursor) - '0' <= 0377) {
			value = value * 8 + pattern.charAt(cursor++) - '0';
			count++;
		}
		if (count == 0)
			throw error("Illegal octal escape sequence", start);
		return value;
	}
}

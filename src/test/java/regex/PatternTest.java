package regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

import fa.DFA;
import fa.NFA;
import fa.TestSupport;

class PatternTest {
	static boolean matches(NFA nfa, String text) {
		return TestSupport.accepts(new DFA(new NFA[] { nfa }), text);
	}

	static boolean matches(String regex, String text) {
		return matches(new NFA(regex, false), text);
	}

	static NFA.CounterGroup counter(String regex) {
		for (NFA.State s : new NFA(regex, false).getAllStates())
			if (s.counterGroup != null)
				return s.counterGroup;
		return null;
	}

	@Test
	void literalsEscapesAndDot() {
		assertTrue(matches("ab\\.c", "ab.c"));
		assertFalse(matches("ab\\.c", "abxc"));
		assertTrue(matches("\\t\\n\\r\\f\\a\\e\\x41\\u0042\\0103\\cA", "\t\n\r\f\u0007\u001bABC\u0001"));
		assertTrue(matches("\\d\\D\\s\\S\\w\\W", "1a\u000Bb_-"));
		assertFalse(matches("\\w", "-"));
		// The callers pass DOTALL, so '.' takes a line terminator too; without it, it does not.
		assertTrue(matches("a.b", "a\nb"));
		NFA.State head = Pattern.compile(".", 0).createNFA(false, new HashMap<>());
		assertFalse(head.transitions.getFirst().charSet.contains('\n'));
		assertTrue(head.transitions.getFirst().charSet.contains(0xFFFF));
	}

	@Test
	void characterClasses() {
		String regex = "[^a-c\\d][]x-][\\s\\x41-\\x43]";
		assertTrue(matches(regex, "d]B"));
		assertTrue(matches(regex, "z- "));
		assertFalse(matches(regex, "b]B"));
		assertFalse(matches(regex, "5]B"));
		assertFalse(matches(regex, "dyB"));
		assertFalse(matches(regex, "d]D"));
	}

	@Test
	void quantifiers() {
		assertTrue(matches("ab?c", "ac"));
		assertFalse(matches("ab?c", "abbc"));
		assertTrue(matches("ab*c", "ac"));
		assertTrue(matches("ab*?c", "abbbc"));
		assertTrue(matches("ab+c", "abbc"));
		assertFalse(matches("ab+c", "ac"));
		assertTrue(matches("ab{3}c", "abbbc"));
		assertFalse(matches("ab{3}c", "abbc"));
		// Counts that are not unrolled become counter groups; {n,} has no bound.
		assertEquals(2, counter("x[0-9]{2,4}y").min);
		assertEquals(4, counter("x[0-9]{2,4}y").max);
		assertEquals(Integer.MAX_VALUE, counter("x[0-9]{2,}y").max);
		// Epsilons into and out of counter states are kept, so a count of at least 2 is not skipped.
		NFA nfa = new NFA("a*b*b{2,3}", false);
		assertFalse(nfa.getAccept().containsKey(nfa.getStart()));
	}

	@Test
	void alternationAndGroups() {
		assertTrue(matches("ab|ac", "ac"));
		assertFalse(matches("ab|ac", "ab|ac"));
		assertTrue(matches("a(|b)c", "ac"));
		assertTrue(matches("a(|b)c", "abc"));
		assertTrue(matches("(?:ab)+c", "ababc"));
		assertEquals(2, new NFA("(a(b))(?:c)", false).getCaptureGroupCount());
	}

	@Test
	void ignorableSpaceSkipsUnescapedSpaceOutsideClasses() {
		NFA nfa = new NFA("a b *\\ [ ]", true);
		assertTrue(matches(nfa, "abbb  "));
		assertFalse(matches(new NFA("a b", false), "ab"));
	}

	@Test
	void unsupportedAndMalformedPatternsThrow() {
		for (String p : new String[] { "^abc", "abc$", "()", "(a)\\1", "a(?=b)", "\\bx", "(?i)a",
				"a*+", "\\p{L}", "(ab", "[ab", "x{2", "[z-a]", "*a", "a**" })
			assertThrows(PatternSyntaxException.class, () -> new NFA(p, false), p);
		PatternSyntaxException e = assertThrows(PatternSyntaxException.class,
				() -> new NFA("ab)", false));
		assertEquals(2, e.getIndex());
	}
}

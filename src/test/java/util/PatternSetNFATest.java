/*
 * Tests that Patterns.getFile turns a rules file into pattern strings, and that PatternSetNFA
 * reports each match with its group spans. The helper rules writes the text to a temp file and
 * parses it, and run renders each Matcher as one line so that the tests can compare whole lists.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatternSetNFATest {
	@TempDir
	Path dir;

	/**
	 * Writes the text into the JUnit temporary directory so that getFile reads a real path;
	 * counterRes is passed through unchanged.
	 */
	String[] rules(String text, boolean counterRes) throws Exception {
		return Patterns.getFile(Files.writeString(dir.resolve("rules.re"), text).toString(), counterRes);
	}

	// One line per match: the pattern, then "group:start-end" for each group that ended.
	static List<String> run(String[] rules, String text) throws Exception {
		List<String> lines = new ArrayList<>();
		for (Matcher m : new PatternSetNFA(rules).matchers(new StringReader(text))) {
			String line = m.pattern();
			// Groups with end -1 are left out. In the expected lines the group indices run on
			// across the rules: abc owns 0, x[0-9]+y owns 1, and (a|b)c owns 2 and 3.
			for (int i = 0; i < m.groupCount(); i++)
				if (m.end(i) != -1)
					line += " " + i + ":" + m.start(i) + "-" + m.end(i);
			lines.add(line);
		}
		return lines;
	}

	@Test
	void getFileWrapsUnanchoredRulesAndDropsCountersOnRequest() throws Exception {
		// The blank line is dropped, the ^ rule is kept bare, the # is stripped and the spaces are
		// trimmed; with counters off, both rules with braces vanish.
		String text = "abc\n\n^GET\n#x{2}\n  a{2,3}b  \n";
		assertArrayEquals(new String[] { ".*(abc)", "GET", ".*(x{2})", ".*(a{2,3}b)" }, rules(text, true));
		assertArrayEquals(new String[] { ".*(abc)", "GET" }, rules(text, false));
	}

	@Test
	void matchesReportPatternsAndGroups() throws Exception {
		List<String> lines = run(rules("abc\nx[0-9]+y\n^GET\n(a|b)c\n", true), "GET zzabczz x12y abc bc");
		// Group 3 is the inner (a|b), so at 7-8 it covers the a inside abc.
		assertEquals(List.of("GET", ".*(abc) 0:6-9", ".*((a|b)c) 2:7-9 3:7-8", ".*(x[0-9]+y) 1:12-16",
				".*((a|b)c) 2:18-20 3:18-19", ".*(abc) 0:17-20", ".*((a|b)c) 2:21-23 3:21-22"), lines);
	}

	@Test
	void nestedGroupsKeepTheirEnds() throws Exception {
		// Group 1 reports only the last repeat, 3-6, and group 2 the r inside it at 4-5.
		List<String> lines = run(rules("(q(r)s)+t\n", true), "qrsqrst");
		assertTrue(lines.contains(".*((q(r)s)+t) 0:0-7 1:3-6 2:4-5"), lines.toString());
	}

	@Test
	void countersBoundTheRepeats() throws Exception {
		// abc has too few b's and abbbbc too many, so only abbc at 4-8 and abbbc at 9-14 match.
		assertEquals(List.of(".*(ab{2,3}c) 0:4-8", ".*(ab{2,3}c) 0:9-14"),
				run(rules("ab{2,3}c\n", true), "abc abbc abbbc abbbbc"));
	}
}

/*
 * Runs the main programs of NFA, DFA and MDFA with System.out captured, and checks DFA building
 * and minimizing on a two-branch pattern; rule files go into the temporary folder dir, one rule
 * per line.
 */
package fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaTest {
	@TempDir
	Path dir;

	@Test
	void nfaMainPrintsTheChainOf12345676() throws Exception {
		String out = TestSupport.out(() -> NFA.main(new String[0]));
		assertTrue(out.startsWith("START 0\r\n"));
		assertTrue(out.contains("STATE 7 1\r\n TRANSITION 7 8 6\r\n"));
		assertTrue(out.contains("*STATE 8 0"));
	}

	@Test
	void dfaIsBuiltAndMinimized() throws Exception {
		NFA[] nfas = { new NFA("ab|cb", false) };
		DFA dfa = new DFA(nfas);
		// Minimizing drops one state, while the accept checks below show that the language is
		// kept.
		assertEquals(4, dfa.size());
		dfa.minimize();
		assertEquals(3, dfa.size());
		assertTrue(TestSupport.accepts(dfa, "ab"));
		assertTrue(TestSupport.accepts(dfa, "cb"));
		assertFalse(TestSupport.accepts(dfa, "bb"));
		// The classes from branches are found by content.
		IntSet b = new IntSet();
		b.add('b');
		// The lookup uses a new copy of b, so IntSet keys match by content, not by identity.
		assertTrue(IntSet.branches(new IntSet[] { b }).containsKey(new IntSet(b)));

		Path rules = Files.writeString(dir.resolve("rules.re"), "ab\ncb\n");
		String out = TestSupport.out(() -> DFA.main(new String[] { rules.toString() }));
		assertTrue(out.contains("size1 = "), out);
	}

	@Test
	void mdfaPrintsTheSizeForEachGroupCount() throws Exception {
		Path rules = Files.writeString(dir.resolve("rules.re"), "abc\nx[0-9]+y\nfoo.*bar\n");
		// The group counts follow the rules file, and each gets an output line "count: size".
		String out = TestSupport.out(() -> MDFA.main(new String[] { rules.toString(), "1", "2" }));
		List<String> lines = Arrays.asList(out.split("[\r\n]+"));
		assertTrue(lines.stream().anyMatch(l -> l.matches("1: [0-9]+")), out);
		assertTrue(lines.stream().anyMatch(l -> l.matches("2: [0-9]+")), out);
	}
}

/*
 * Checks the figures that Figure builds from an NFAS, a DFA and an LNFA made from regex strings,
 * and that a figure survives a write and read of a .fap file and an XFig 3.2 export. nfas turns
 * regexes into NFAs and nfaFigure builds the shared two-rule figure; the file tests write into the
 * per-test temporary folder dir.
 */
package draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fa.DFA;
import fa.IntSet;
import fa.LNFA;
import fa.NFA;
import fa.NFAS;

/**
 * The figures of the File menu, built from the regexes as FileMenu builds them.
 */
class FigureTest {
	/**
	 * JUnit fills this with a fresh temporary folder before each test, so written files never
	 * clash between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * The false argument keeps white space significant, as PatternTest shows with "a b" not
	 * matching "ab".
	 */
	static NFA[] nfas(String... regexes) {
		NFA[] nfas = new NFA[regexes.length];
		for (int i = 0; i < nfas.length; i++)
			nfas[i] = new NFA(regexes[i], false);
		return nfas;
	}

	/**
	 * Only the second rule has a count, {2,4}, so the figure carries a single counter tag.
	 */
	static Figure nfaFigure() {
		Figure figure = new Figure();
		figure.fromNFAS(new NFAS(nfas("a(bc)*d", "x[0-9]{2,4}y")));
		return figure;
	}

	@Test
	void regexToNFADrawsStatesArrowsAndCounterTags() {
		NFAS nfas = new NFAS(nfas("a(bc)*d", "x[0-9]{2,4}y"));
		Figure figure = new Figure();
		figure.fromNFAS(nfas);
		// One node per NFA state.
		assertEquals(nfas.size(), figure.nodes.length);
		assertEquals(1, figure.tags.length);
		assertEquals("C(2,4)", figure.tags[0].labels[0]);
		assertTrue(Arrays.stream(figure.arrows).anyMatch(a -> a.label.equals("[0-9]")));
		assertEquals(4, figure.getNode(nfas.getStart()[0].stateIndex).color);

		// '^' in a set is escaped, so [a^] is not drawn as its complement [^a].
		String caret = new NFA("[a^]b", false).getStart().transitions.getFirst().charSet.toString();
		assertNotEquals(new NFA("[^a]b", false).getStart().transitions.getFirst().charSet.toString(), caret);
		// The printed set must also parse back to exactly the two codes '^' and 'a'.
		IntSet read = new IntSet();
		read.fromString(caret);
		assertEquals(2, read.size());
		assertTrue(read.contains('^') && read.contains('a'));
	}

	@Test
	void regexToDFADrawsEachStateOnceAndRefusesCounters() {
		DFA dfa = new DFA(new NFAS(nfas("ab|ac")));
		Figure figure = new Figure();
		figure.fromDFA(dfa);
		assertEquals(dfa.size(), figure.nodes.length);
		assertEquals(2, figure.arrows.length);
		// A count that stays a counter group is refused by the DFA, and so is the fixed count {2}
		// over a group.
		assertThrows(IllegalArgumentException.class, () -> new DFA(new NFAS(nfas("x[0-9]{2,4}y"))));
		assertThrows(IllegalArgumentException.class, () -> new DFA(new NFAS(nfas("(ab){2}"))));
	}

	@Test
	void regexToLNFADrawsCounterOperations() {
		NFA[] nfas = nfas("[A-Z]{2,5}x");
		Figure figure = new Figure();
		figure.fromLNFA(new LNFA(nfas, LNFA.getKleeneClosures(nfas)));
		assertTrue(Arrays.stream(figure.nodes).anyMatch(n -> n.label.equals("S")));
		// Only the presence of these labels is checked, not where they are drawn.
		assertTrue(Arrays.stream(figure.arrows).anyMatch(a -> a.label.contains("*C")));

		// The counter's exit leads to acceptance, and a start loop with an operation or an epsilon
		// survives the merge of several lines.
		NFA[] counted = nfas("a{2,3}b*");
		LNFA lnfa = new LNFA(counted, LNFA.getKleeneClosures(counted));
		assertEquals("a{2,3}b*", lnfa.getCounterMap().values().iterator().next().acceptPattern);
		// Comparing with a set made from the same array shows that no state is listed twice.
		assertEquals(new HashSet<>(Arrays.asList(lnfa.getAllStates())).size(), lnfa.getAllStates().length);
		NFA[] lines = nfas("a*b", ".*a{2,3}");
		// Two lines that both loop at the start must build a figure without throwing; nothing else
		// is asserted.
		figure.fromLNFA(new LNFA(lines, LNFA.getKleeneClosures(lines)));
	}

	@Test
	void fapFileReadsBackTheFigure() throws Exception {
		Figure figure = nfaFigure();
		// A non-default tag offset must survive the write and the read.
		figure.tags[0].offsetX = 7;
		String file = dir.resolve("a.fap").toString();
		figure.writeToFile(file);
		Figure read = new Figure();
		read.readFromFile(file);
		// The comparison goes through toString, so it covers only what those toString methods
		// print.
		assertEquals(Arrays.toString(figure.nodes), Arrays.toString(read.nodes));
		assertEquals(Arrays.toString(figure.arrows), Arrays.toString(read.arrows));
		assertEquals(Arrays.toString(figure.tags), Arrays.toString(read.tags));
	}

	@Test
	void exportFigWritesXFig32() throws Exception {
		Path file = dir.resolve("a.fig");
		nfaFigure().writeToFigFile(file.toString());
		String fig = Files.readString(file);
		assertTrue(fig.startsWith("#FIG 3.2\r\n"));
		assertTrue(fig.contains("#STATE 0\r\n4 0 "));
		assertTrue(fig.contains("#TRANSITION "));
		assertTrue(fig.contains("#COUNTER "));
		String[] lines = fig.split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].split(" ");
			if (lines[i].equals("#TRANSITION 3 1"))
				assertEquals("1", lines[i + 1].split(" ")[11]);
			// In XFig 3.2 a line starting with 4 is a text object, and its tenth field is the font
			// height, which must be at least 1.
			if (fields[0].equals("4") && fields.length > 9)
				assertTrue(Integer.parseInt(fields[9]) >= 1, lines[i]);
		}
	}
}

/*
 * Tests the table programs, which read and write fixed file names in the working folder.
 * writeTheStateTable runs first and makes snort24.dfa from a six-rule file; the other tests read
 * that table, copy it into ~dfa or ~test, or feed it to the D2FA and ACT programs, so they all
 * depend on it.
 */
package table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fa.D2FA3;
import fa.DFA.State;
import fa.DFA.Transition;
import fa.IntSet;
import fa.TestSupport;

/**
 * Runs the table programs in the working folder, where they find their fixed file names.
 */
class TableTest {
	/**
	 * Matched by the DFA parser: rule 0 "abc" ends at index 4, and the parser prints 5, one past
	 * the last matched code.
	 */
	static final String PACKET = "zzabc x12y GET / foo..bar abc\n";

	@BeforeAll
	static void writeTheStateTable() throws Exception {
		for (String d : new String[] { "ruleset", "~dfa", "~test", "~packets" })
			Files.createDirectories(Path.of(d));
		// Rules 4 and 5 hold counts, so DFA_Table leaves them out and only rules 0 to 3 can be
		// accepted.
		Files.writeString(Path.of("ruleset/snort24.re"), "abc\nx[0-9]+y\nGET /\nfoo.*bar\nz{3,4}\nx{2,}y\n");
		// With no arguments DFA_Table reads ruleset/snort24.re and writes snort24.dfa.
		DFA_Table.main(new String[0]);
	}

	static DFA_Table.DFA_Info read(String file) throws Exception {
		return read(file, new DFA_Table.DFA_Info());
	}

	/**
	 * Generic so that a subclass such as D2FA_Info parses its own format through the same call and
	 * comes back typed.
	 */
	static <T extends DFA_Table.DFA_Info> T read(String file, T info) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		info.read(reader);
		reader.close();
		return info;
	}

	@Test
	void dfaTableWritesWhatReadsBack() throws Exception {
		DFA_Table.DFA_Info info = read("snort24.dfa");
		StringWriter copy = new StringWriter();
		BufferedWriter writer = new BufferedWriter(copy);
		info.write(writer);
		writer.close();
		// Writing what was read must give the file back exactly, with CRLF line ends and merged
		// ranges included.
		assertEquals(Files.readString(Path.of("snort24.dfa")), copy.toString());

		// The rules with a counter are left out: four rules, each accepted somewhere.
		Set<Integer> rules = new HashSet<>();
		for (int[] row : info.acceptIndex)
			for (int r : row)
				rules.add(r);
		assertEquals(Set.of(0, 1, 2, 3), rules);
		for (int i = 0; i < info.states.length; i++)
			assertEquals(i, info.states[i].stateIndex);

		// The start loops on every code up to 65535, each in exactly one transition.
		IntSet all = new IntSet();
		int size = 0;
		for (Transition t : info.states[info.start].transitions) {
			all.addAll(t.charSet);
			// If two transitions shared a code, size would exceed the union's size, so both being
			// 65536 shows that the sets are disjoint and cover every code.
			size += t.charSet.size();
		}
		assertEquals(65536, size);
		assertEquals(65536, all.size());
	}

	@Test
	void dfaTableRefusesAnOutputThatIsNotDfa() throws Exception {
		String out = TestSupport.out(() -> DFA_Table.main("ruleset/snort24.re", "x.txt"));
		assertTrue(out.contains("error output file extension: must be .dfa"));
		// The extension is checked before anything is built, so no file is written.
		assertFalse(Files.exists(Path.of("x.txt")));
	}

	@Test
	void orderStatesPutsTheAcceptingStatesFirst() {
		State a = new State(), b = new State(), c = new State(), d = new State();
		State[] states = { a, b, c, d };
		// b and d move to the front in their old order, then a and c, so the count is 2 and the
		// initial state c lands at position 3.
		assertArrayEquals(new int[] { 2, 3 }, DFA_Table.DFA_Info.orderStates(states, c, new HashSet<>(List.of(d, b))));
		assertArrayEquals(new State[] { b, d, a, c }, states);
		assertEquals(-1, DFA_Table.DFA_Info.orderStates(states, new State(), new HashSet<>())[1]);
	}

	@Test
	void dfaParserPrintsEachMatch() throws Exception {
		Files.copy(Path.of("snort24.dfa"), Path.of("~dfa/snort24.dfa"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(Path.of("~packets/snort24.pck"), PACKET);
		String out = TestSupport.out(() -> DFA_Parser.main(new String[0]));
		// Each line is the end offset and the rule: x12y ends at index 9, GET / at 15, foo..bar at
		// 24 and the last abc at 28, and each is printed one higher.
		assertEquals("5 0\n10 1\n16 2\n25 3\n29 0\n", out.replace("\r", ""));
	}

	@Test
	void d2faAndActProgramsWriteTheirTables() throws Exception {
		// Each program runs twice: first from the .dfa to its own table, then from that table to a
		// .cpp file.
		D2FA_Table.main("snort24.dfa", "t.d2fa");
		D2FA_Table.main("t.d2fa", "t.d2fa.cpp");
		D2FA2_Table.main("snort24.dfa", "t2.d2fa");
		D2FA2_Table.main("t2.d2fa", "t2.d2fa.cpp");
		ACT_DFA_Table.main(8, "snort24.dfa", "t.act.dfa.cpp");
		ACT_D2FA_Table.main(8, "t.d2fa", "t.act.d2fa.cpp");

		DFA_Table.DFA_Info dfa = read("snort24.dfa");
		for (String file : new String[] { "t.d2fa", "t2.d2fa" }) {
			D2FA_Table.D2FA_Info d2fa = read(file, new D2FA_Table.D2FA_Info());
			assertEquals(dfa.states.length, d2fa.states.length);
			assertEquals(dfa.start, d2fa.start);
			// The default-transition tables keep the DFA's state count, start and accept lists,
			// and their defaults must not be empty.
			assertTrue(Arrays.deepEquals(dfa.acceptIndex, d2fa.acceptIndex));
			assertFalse(d2fa.defaults.isEmpty());
		}
		for (String file : new String[] { "t.d2fa.cpp", "t2.d2fa.cpp" })
			assertTrue(Files.readString(Path.of(file)).contains("#define START " + dfa.start + "\r\n"));
		for (String file : new String[] { "t.act.dfa.cpp", "t.act.d2fa.cpp" })
			assertTrue(Files.readString(Path.of(file)).contains("#define INIT \\\r\n"));
	}

	static void dfaTableOf(String rule, String dfa) throws Exception {
		Files.writeString(Path.of("rule.re"), rule + "\n");
		DFA_Table.main("rule.re", dfa);
	}

	@Test
	void d2faTableGivesAStateWithoutACommonTargetNoDefault() throws Exception {
		dfaTableOf("cx.", "cx.dfa");
		D2FA_Table.main("cx.dfa", "cx.d2fa");
		// Only the state count is compared; a state with no shared target must not change it.
		assertEquals(read("cx.dfa").states.length, read("cx.d2fa", new D2FA_Table.D2FA_Info()).states.length);
	}

	@Test
	void actKeepsGroupsWithTheSameCharacterClasses() throws Exception {
		dfaTableOf("c(y[^y].)+", "cy.dfa");
		D2FA2_Table.main("cy.dfa", "cy.d2fa");
		ACT_D2FA_Table.main(8, "cy.d2fa", "cy.act.d2fa.cpp");
		assertTrue(Files.readString(Path.of("cy.act.d2fa.cpp")).contains("#define INIT \\\r\n"));
	}

	@Test
	void d2fa3GroupsEveryState() throws Exception {
		Files.copy(Path.of("snort24.dfa"), Path.of("~test/snort24.dfa"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String out = TestSupport.out(() -> D2FA3.main(new String[0]));
		int states = 0;
		for (String line : out.split("[\r\n]+"))
			if (line.matches("[0-9]+ \\* [0-9]+ = [0-9]+"))
				states += Integer.parseInt(line.split(" ")[2]);
		// The middle numbers of the "a * b = c" lines must add up to the DFA's state count.
		assertEquals(read("snort24.dfa").states.length, states);
		assertTrue(out.contains("total = "));
	}
}

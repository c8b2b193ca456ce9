package fa;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Helpers shared by the tests: the output of a program, and a DFA run over a text.
 */
public final class TestSupport {
	public interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs action and returns what it printed to System.out.
	 */
	public static String out(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		System.setOut(new PrintStream(os, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return os.toString();
	}

	/**
	 * Whether the DFA ends in an accepting state after reading the whole text from its start.
	 */
	public static boolean accepts(DFA dfa, String text) {
		DFA.State state = dfa.getStart();
		for (char c : text.toCharArray()) {
			DFA.State next = null;
			for (DFA.Transition t : state.transitions)
				if (t.charSet.contains(c))
					next = t.to;
			if (next == null)
				return false;
			state = next;
		}
		return dfa.getAccept().containsKey(state);
	}
}

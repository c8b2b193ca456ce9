/*
 * Loads regular expressions from a text file, one per non-blank trimmed line.
 */
package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class Patterns{
	private static Pattern counterPattern=Pattern.compile("\\{[0-9]+(,[0-9]*)?\\}");
	public static String[] getFile(String file, boolean counterRes) throws IOException {
		BufferedReader fin = new BufferedReader(new FileReader(file));
		LinkedList<String> patterns = new LinkedList<String>();
		while (true){
			String line = fin.readLine();
			if (line==null)
				break;
			line = line.trim();
			if (line.length()==0)
				continue;
			// A leading # is dropped, not treated as a comment, so the rest of the line is kept as
			// a pattern.
			if (line.startsWith("#"))
				line = line.substring(1);
			// With counterRes false, lines holding a {n}, {n,} or {n,m} repeat are left out.
			if (!counterRes && counterPattern.matcher(line).find()) 
				continue;
			String regex;
			// A leading ^ is stripped. Other lines get .* in front and are wrapped in a group,
			// letting them match after any prefix.
			if (line.startsWith("^"))
				regex = line.substring(1);
			else
			  regex = ".*("+line+")";
			patterns.addLast(regex);
		}
		fin.close();
		return patterns.toArray(new String[0]);
	}
}

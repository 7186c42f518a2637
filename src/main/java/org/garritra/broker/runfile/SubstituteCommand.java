package org.garritra.broker.runfile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Replaces job variables ("$name") in a text by their values.
 */
public class SubstituteCommand {

	/**
	 * @param values variable name (with its "$") to value; longer names are replaced first, so
	 *            "$XY" is not taken for "$X" followed by "Y".
	 */
	public static String substituteVariables(String text, Hashtable values) {
		if (text == null || values == null || text.indexOf('$') == -1) {
			return text;
		}
		List names = new ArrayList(values.keySet());
		names.sort((a, b) -> ((String) b).length() - ((String) a).length());
		for (Object n : names) {
			text = text.replace((String) n, String.valueOf(values.get(n)));
		}
		return text;
	}
}

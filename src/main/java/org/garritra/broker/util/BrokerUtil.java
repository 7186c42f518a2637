package org.garritra.broker.util;

/**
 * Path and name helpers.
 */
public class BrokerUtil {

	/** Joins a directory and a name with one "/" between them. */
	public static String combinePath(String dir, String name) {
		if (dir == null || dir.length() == 0) {
			return name;
		}
		if (name == null || name.length() == 0) {
			return dir;
		}
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		return dir + "/" + name;
	}

	/** The last part of a path, after its last "/" or "\". */
	public static String getFileName(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}

	/** The simple name of a fully qualified class name. */
	public static String findClassName(String fqcn) {
		return fqcn.substring(fqcn.lastIndexOf('.') + 1);
	}
}

/*
 * Does the dispatcher's staging and commands on this machine: relative paths resolve under the
 * staging directory, copies land through a temporary file moved into place, and commands run under
 * /bin/sh.
 */
package org.garritra.broker.farming.common.dispatchers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A dispatcher for this machine: its file system and its shell.
 */
public class LocalDispatcher extends Dispatcher {

	public LocalDispatcher(String stagingDir, String workDir) {
		super(stagingDir, workDir);
	}

	protected boolean fileExists(String path) {
		// Only regular files count, so detectFile keeps waiting while just a directory of that
		// name exists.
		return new File(path).isFile();
	}

	public void stageIn(String localSrc, String remoteDest) throws IOException {
		copy(localSrc, resolve(remoteDest));
	}

	public void stageOut(String remoteSrc, String localDest) throws IOException {
		copy(resolve(remoteSrc), localDest);
	}

	/** Copies through a temporary file, so no reader sees a half-written file. */
	static void copy(String src, String dest) throws IOException {
		Path d = new File(dest).getAbsoluteFile().toPath();
		Files.createDirectories(d.getParent());
		// The temporary file sits beside the destination, as an atomic move cannot cross file
		// systems.
		Path tmp = Files.createTempFile(d.getParent(), ".stage", null);
		try {
			Files.copy(new File(src).toPath(), tmp, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
			Files.move(tmp, d, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// A successful move has already removed the temporary file; this clears it only when
			// the copy or move threw.
			Files.deleteIfExists(tmp);
		}
	}

	public void executeCmd(String shellCmd) throws IOException {
		new ProcessBuilder("/bin/sh", "-c", shellCmd).redirectInput(new File("/dev/null"))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	public String executeAndGetResult(String shellCmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder("/bin/sh", "-c", shellCmd).redirectInput(new File("/dev/null"))
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// The output is read to its end before waitFor, so a command that prints more than the
		// pipe holds cannot block.
		String out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
		p.waitFor();
		return out;
	}
}

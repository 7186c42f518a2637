package org.garritra.broker.farming.common.dispatchers;

import java.io.InputStream;

import org.garritra.broker.farming.common.security.SimpleCredential;
import org.garritra.broker.util.SSHSession;

/**
 * A dispatcher for a host reached over SSH with a user name and password.
 */
public class SSHDispatcher extends Dispatcher {

	private SSHSession session;

	public SSHDispatcher(String host, String stagingDir, String workDir, SimpleCredential credential) {
		super(stagingDir, workDir);
		session = new SSHSession(host, credential.getUsername(), credential.getPassword());
	}

	private boolean connected = false;

	/** The session, logged in on first use; SSHSession reconnects by itself after that. */
	private synchronized SSHSession session() throws Exception {
		if (!connected) {
			if (!session.connect()) {
				throw new Exception("Cannot log in to " + session.getRemoteHost() + " as " + session.getUsername());
			}
			connected = true;
		}
		return session;
	}

	protected boolean fileExists(String path) throws Exception {
		return session().detectFile(path);
	}

	public void stageIn(String localSrc, String remoteDest) throws Exception {
		if (!session().sFtpTo(localSrc, resolve(remoteDest))) {
			throw new Exception("Cannot copy " + localSrc + " to " + session.getRemoteHost() + ":" + resolve(remoteDest));
		}
	}

	public void stageOut(String remoteSrc, String localDest) throws Exception {
		if (!session().sFtpFrom(resolve(remoteSrc), localDest)) {
			throw new Exception("Cannot copy " + session.getRemoteHost() + ":" + resolve(remoteSrc) + " to " + localDest);
		}
	}

	/** The command runs detached, so closing the channel does not end it. */
	public void executeCmd(String shellCmd) throws Exception {
		session().executeCmd("( " + shellCmd + " ) </dev/null >/dev/null 2>&1 &");
	}

	public String executeAndGetResult(String shellCmd) throws Exception {
		InputStream in = session().executeAndGetResult(shellCmd);
		if (in == null) {
			throw new Exception("Cannot run a command on " + session.getRemoteHost());
		}
		return new String(in.readAllBytes());
	}
}

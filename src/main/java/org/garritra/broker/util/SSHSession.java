/*
 * Keeps one password-authenticated SSH connection to a single host and offers command execution,
 * SCP and SFTP transfers and a remote file check over it. The methods that use the connection,
 * apart from executeAndGetResult, bracket their work with P() and V(), a re-entrant lock: one
 * thread at a time uses the shared client, and methods that call each other on that thread just
 * nest. The open helpers reconnect through connect() when the client is missing or disconnected.
 * The transfer methods call close() after an exception, so the next call starts a fresh
 * connection. Transfers block by polling, once per second, a completion flag set from a library
 * callback.
 */
package org.garritra.broker.util;

import com.sshtools.j2ssh.FileTransferProgress;
import com.sshtools.j2ssh.ScpClient;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.connection.Channel;
import com.sshtools.j2ssh.connection.ChannelEventAdapter;
import com.sshtools.j2ssh.connection.ChannelEventListener;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.sftp.FileAttributes;
import com.sshtools.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SSHSession {
	private final Logger logger = Logger.getLogger(SSHSession.class);

	private String remote = null;

	private String user = null;

	private String pass = null;

	/**
	 * Host, user, password and port are read only by connect(), so changing them affects the next
	 * connection, not the open one.
	 */
	private int port = 22;

	/**
	 * Socket timeout in milliseconds for the SshClient, 25 s by default.
	 */
	private int timeout = 25000;

	/**
	 * Shared client; connect() replaces it with a new instance on every call.
	 */
	private SshClient ssh = null;

	/**
	 * Lock counter: 1 when free, 0 when held with nobody waiting, and each step below zero counts
	 * one waiting thread, so -2 means held with two waiters.
	 */
	private int semaphore = 1;

	/**
	 * Nested P() calls by the owner beyond its first; the owner's V() undoes these before it
	 * releases.
	 */
	private int level = 0;

	/**
	 * Thread holding the lock, or null when free; compared by identity to detect re-entry.
	 */
	private Thread lockingThread = null;

	public SSHSession() {
	}

	/**
	 * Port and timeout keep their defaults of 22 and 25000 ms, and the client stays null until
	 * connect() or an open helper runs.
	 */
	public SSHSession(String host, String user, String pass) {
		this();
		this.setRemoteHost(host);
		this.setUsername(user);
		this.setPassword(pass);
	}

	public String getUsername() {
		return this.user;
	}

	public void setUsername(String user) {
		this.user = user;
	}

	public void setPassword(String pass) {
		this.pass = pass;
	}

	public String getPassword() {
		return this.pass;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}

	public void setRemoteHost(String host) {
		this.remote = host;
	}

	public String getRemoteHost() {
		return this.remote;
	}

	/**
	 * Applied only by the next connect(), which passes it to the new client.
	 */
	public void setTimeout(int time) {
		try {
			this.timeout = time;
		} catch (Exception jex) {
		}
	}

	// Re-entrant acquire: the owning thread only increases the nesting level
	public synchronized void P() {
		if (Thread.currentThread() == lockingThread) {
			level += 1;
			return;
		}

		// Taking a slot first lets semaphore count waiters: thread A takes it to 0 and proceeds,
		// then thread B drops it to -1 and waits until A's V() clears lockingThread.
		semaphore--;

		if (semaphore < 0) {
			// an interrupt or a spurious wake-up must not take the lock from its holder
			while (lockingThread != null) {
				try {
					// wait() gives up this object's monitor even when a synchronized caller such
					// as openChannel already holds it, so the owner can still enter V().
					wait();
				} catch (InterruptedException ie) {
				}
			}
		}

		lockingThread = Thread.currentThread();
	}

	// Re-entrant release: the lock is given up once the nesting level is back at zero
	public synchronized void V() {
		if (lockingThread == Thread.currentThread()) {
			if (level > 0) {
				level -= 1;
				return;
			}
		} else {
			// A V() from a thread that does not own the lock still releases it and drops any
			// nesting the owner had.
			level = 0;
		}

		lockingThread = null;
		semaphore++;

		// Zero or below after the increment means at least one thread is still counted as waiting;
		// notify() wakes one, which finds lockingThread null and takes over.
		if (semaphore <= 0) {
			notify();
		}
	}

	/**
	 * Returns true only when password authentication reports COMPLETE; any exception, including
	 * one from building KnownHostsVerification, gives false with the cause logged only at debug
	 * level.
	 */
	public boolean connect() {
		// Nests when called from an open helper on the same thread, so the helper keeps the lock
		// across the reconnect.
		P();

		boolean ret = false;
		try {
			ConfigurationLoader.initialize(false);
			ssh = new SshClient();
			ssh.setSocketTimeout(this.timeout);

			SshConnectionProperties properties = new SshConnectionProperties();
			properties.setHost(this.remote);
			properties.setPrefPublicKey("ssh-dss");
			properties.setPort(this.port);
			ssh.connect(properties, new KnownHostsVerification());

			PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
			pwd.setUsername(this.user);
			pwd.setPassword(this.pass);

			int result = ssh.authenticate(pwd);
			if (result == AuthenticationProtocolState.COMPLETE) {
				if (logger.isDebugEnabled())
					logger.debug("SSHSession.connect() Connection established.");
				ret = true;
			} else {
				if (logger.isDebugEnabled())
					logger
							.debug("SSHSession.connect() Error connecting to host.");
				ret = false;
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger
						.debug("SSHSession.connect() Error connecting to host. MESSAGE:"
								+ e.getMessage(), e);
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Returns a new session channel on the shared client, reconnecting first if needed, or null if
	 * opening fails; a null type keeps the library's default session type.
	 */
	public synchronized SessionChannelClient openChannel(String type) {
		P();

		SessionChannelClient ret = null;
		// connect()'s result is not checked here; only an exception in the next step makes the
		// method return null.
		if (ssh == null || !ssh.isConnected())
			connect();

		SessionChannelClient channel = null;
		try {
			channel = ssh.openSessionChannel();
			if (type != null)
				channel.setSessionType(type);
			ret = channel;
		} catch (Exception ex) {
			logger.error(" Error: ", ex);
			ret = null;
		}

		V();

		return ret;
	}

	/**
	 * Builds an SCP client whose local side is rooted at the directory path, or returns null when
	 * that path is not an existing directory or building fails. With a listener the client is
	 * constructed directly so the listener receives channel events, which is how the scp methods
	 * learn that a transfer has ended.
	 */
	private synchronized ScpClient openScpClient(String path,
			ChannelEventListener listener) {
		P();

		ScpClient ret = null;
		if (ssh == null || !ssh.isConnected())
			connect();

		ScpClient scp = null;
		try {
			// a bare file name has the empty directory name: the working directory
			File dir = new File(path).getAbsoluteFile();
			// For an existing "/tmp/out" this roots the client there; for a missing directory or a
			// regular file, scp stays null.
			if (dir.isDirectory()) {
				if (listener != null)
					scp = new ScpClient(dir, ssh, false, listener);
				else
					scp = ssh.openScpClient(dir);
			}
			ret = scp;
		} catch (Exception ex) {
			logger.error(" Error: ", ex);
			ret = null;
		}

		V();

		return ret;
	}

	/**
	 * Reuses the client's active SFTP session when there is one, so detectFile and the sFtp
	 * methods share that channel; returns null on failure.
	 */
	public synchronized SftpClient openSftpClient() {
		P();

		SftpClient ret = null;
		if (ssh == null || !ssh.isConnected())
			connect();

		SftpClient sftp = null;
		try {
			if (ssh.hasActiveSftpClient())
				sftp = ssh.getActiveSftpClient();
			else
				sftp = ssh.openSftpClient();
			ret = sftp;
		} catch (Exception ex) {
			logger.error(" Error: ", ex);
			ret = null;
		}

		V();

		return ret;
	}

	/**
	 * Copies a local file to remoteFile by SCP and returns true once the SCP channel closes. It
	 * returns false if no SCP client opens, or on an exception, which also closes the session.
	 */
	public boolean scpTo(String localFile, String remoteFile) {
		P();

		boolean ret = false;
		try {
			// The SCP client is rooted at the file's directory and addressed by bare name:
			// "/tmp/out/a.log" gives localDir "/tmp/out" and name "a.log", while a bare "a.log"
			// has no parent and gives "".
			File f = new File(localFile);
			File parent = f.getParentFile();
			String localDir = "";
			if (parent != null) {
				localDir = parent.getPath();
			}
			localFile = f.getName();
			logger.debug("SSH LocalFile = " + localFile);
			logger.debug("SSH LocalDir = " + localDir);

			ChannelListener progress = new ChannelListener();
			ScpClient scp = this.openScpClient(localDir, progress);
			if (scp == null) {
				ret = false;
			} else {
				scp.put(localFile, remoteFile, true);

				// Waits for the listener's onChannelClose flag, checked every SMALL_SLEEP (1000
				// ms), so a channel closing 2.5 s after put() returns is seen at about 3 s.
				while (!progress.isCompleted()) {
					SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
				}

				ret = true;
			}
		} catch (Exception ex) {
			logger.error(" Error: ", ex);
			this.close();
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Sends size bytes read from stream to remoteFile; localFile contributes only the directory
	 * that roots the SCP client and the name passed to put().
	 */
	public boolean scpTo(InputStream stream, long size, String localFile,
			String remoteFile) {
		P();

		boolean ret = false;
		try {
			File f = new File(localFile);
			File parent = f.getParentFile();
			String localDir = "";
			if (parent != null) {
				localDir = parent.getPath();
			}
			localFile = f.getName();

			ChannelListener progress = new ChannelListener();
			ScpClient scp = this.openScpClient(localDir, progress);
			if (scp == null) {
				ret = false;
			} else {
				scp.put(stream, size, localFile, remoteFile);

				while (!progress.isCompleted()) {
					SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
				}

				ret = true;
			}
		} catch (Exception ex) {
			// Closing the session makes the next open helper reconnect from scratch.
			this.close();
			logger.error(" Error: ", ex);
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Checks up to tries times, one second apart, that a remote ls lists remoteFile, then fetches
	 * it with the two-argument scpFrom. If the file never shows, it returns false; tries of zero
	 * or less always gives false.
	 */
	public boolean scpFrom(String remoteFile, String localFile, int tries) {
		P();

		boolean ret = false;
		boolean fileExist = false;
		for (int i = 0; i < tries; i++) {
			try {
				// quote the path so the remote shell takes it literally
				InputStream in = executeAndGetResult("ls '"
						+ remoteFile.replace("'", "'\\''") + "'");
				if (in != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					String result = reader.readLine();
					if (result != null) {
						// ls of a single file prints the path as given, so a trimmed first line
						// equal to remoteFile means it exists; with tries 3 and no match, this
						// returns false after about 3 s.
						if (result.trim().equals(remoteFile.trim())) {
							fileExist = true;
							break;
						}
					}
				}
				SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
			} catch (Exception tex) {
				// Drops the session so the next attempt's openChannel reconnects.
				this.close();
				if (logger.isDebugEnabled())
					logger
							.debug("SSHSession.scpFrom() Error trying to check if file exists on remote node");
			}
		}

		if (fileExist) {
			// Nested P() on the same thread, so the lock is held from the check through the
			// download.
			ret = this.scpFrom(remoteFile, localFile);
		} else {
			logger.error(" Error: File does not exist on remote host. FILE:"
					+ remoteFile);
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Fetches remoteFile into localFile's directory under its bare name, waiting for the SCP
	 * channel to close as scpTo does. It returns false after closing the session on an exception,
	 * and false without closing when no SCP client opens.
	 */
	public boolean scpFrom(String remoteFile, String localFile) {
		P();

		boolean ret = false;
		try {
			File f = new File(localFile);
			File parent = f.getParentFile();
			String localDir = "";
			if (parent != null) {
				localDir = parent.getPath();
			}
			localFile = f.getName();
			logger.debug("FFFFFFFFFFFFFFFFFFFF:" + localFile + " " + localDir);

			ChannelListener progress = new ChannelListener();
			ScpClient scp = this.openScpClient(localDir, progress);
			if (scp == null) {
				ret = false;
			} else {
				scp.get(localFile, remoteFile, true);

				while (!progress.isCompleted()) {
					SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
				}

				ret = true;
			}
		} catch (Exception ex) {
			logger.error(" Error: ", ex);
			this.close();
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Uploads the local file over the shared SFTP client, then polls each second until the
	 * progress callback's completed() runs; an exception closes the session and gives false.
	 */
	public boolean sFtpTo(String localFile, String remoteFile) {
		P();

		boolean ret = false;
		try {
			SftpClient sftp = this.openSftpClient();
			if (sftp == null) {
				ret = false;
			} else {
				File f = new File(localFile);
				File parent = f.getParentFile();
				String localDir = "";
				if (parent != null) {
					localDir = parent.getPath();
				}
				localFile = f.getName();
				// A missing local file throws here, which lands in the catch and closes the
				// session.
				FileInputStream stream = new FileInputStream(f);
				FtpTransferProgress progress = new FtpTransferProgress();
				sftp.put(stream, remoteFile, progress);

				while (!progress.isCompleted()) {
					SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
				}

				ret = true;
			}
		} catch (Exception ex) {
			this.close();
			logger.error(" Error: " + ex.getMessage(), ex);
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Opens SFTP first and returns false without polling if that fails. Otherwise it calls
	 * detectFile up to tries times, a second apart, and downloads only once a regular file is
	 * reported.
	 */
	public boolean sFtpFrom(String remoteFile, String localFile, int tries) {
		P();

		boolean ret = false;
		boolean fileExist = false;

		SftpClient sftp = this.openSftpClient();
		if (sftp != null) {
			for (int i = 0; i < tries; i++) {
				// detectFile nests the lock and reuses the active SFTP client opened above.
				if (detectFile(remoteFile)) {
					fileExist = true;
					break;
				}
				SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
			}

			if (fileExist) {
				try {
					File f = new File(localFile);
					File parent = f.getParentFile();
					String localDir = "";
					if (parent != null) {
						localDir = parent.getPath();
					}
					localFile = f.getName();
					// FileOutputStream creates or empties the local file before any byte arrives,
					// so a failed get leaves it empty or partial.
					FileOutputStream stream = new FileOutputStream(f);
					FtpTransferProgress progress = new FtpTransferProgress();
					sftp.get(remoteFile, stream, progress);

					while (!progress.isCompleted()) {
						SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
					}

					ret = true;
				} catch (Exception ex) {
					this.close();
					logger.error(" Error: " + ex.getMessage(), ex);
					ret = false;
				}
			} else {
				logger
						.error(" Error: File does not exist on remote host. FILE:"
								+ remoteFile);
				ret = false;
			}
		} else {
			ret = false;
		}

		V();

		return ret;
	}

	/**
	 * Same download as the retrying overload but without an existence check; any exception from
	 * opening the local file or from get() closes the session and gives false.
	 */
	public boolean sFtpFrom(String remoteFile, String localFile) {
		P();

		boolean ret = false;
		SftpClient sftp = this.openSftpClient();
		if (sftp == null) {
			ret = false;
		} else {
			try {
				File f = new File(localFile);
				File parent = f.getParentFile();
				String localDir = "";
				if (parent != null) {
					localDir = parent.getPath();
				}
				localFile = f.getName();
				FileOutputStream stream = new FileOutputStream(f);
				FtpTransferProgress progress = new FtpTransferProgress();
				sftp.get(remoteFile, stream, progress);

				while (!progress.isCompleted()) {
					SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
				}

				ret = true;
			} catch (Exception ex) {
				this.close();
				logger.error(" Error: " + ex.getMessage(), ex);
				ret = false;
			}
		}

		V();

		return ret;
	}

	/**
	 * True only when stat() succeeds and reports a regular file, so a directory gives false. A
	 * null SFTP client or any exception from stat() also gives false, and the session is not
	 * closed.
	 */
	public boolean detectFile(String remoteFile) {
		P();

		boolean fileExist = false;
		SftpClient sftp = this.openSftpClient();

		if (sftp != null) {
			try {
				FileAttributes attrib = sftp.stat(remoteFile);
				if (attrib.isFile())
					fileExist = true;
			} catch (Exception fex) {
				logger.debug("Remote file not found = " + remoteFile + ", "
						+ fex.getMessage());
				fileExist = false;
			}
		}

		V();

		return fileExist;
	}

	/**
	 * Runs one command on a fresh channel, reads the channel's input stream to its end and returns
	 * the text as an in-memory stream, or null if no channel opens or reading fails. The lock is
	 * taken only inside openChannel, not around the command itself.
	 */
	public InputStream executeAndGetResult(String command) {
		InputStream ret = null;
		SessionChannelClient channel = openChannel(null);
		if (channel == null) {
			ret = null;
		} else {
			try {
				channel.executeCommand(command);
				BufferedReader stdout = new BufferedReader(
						new InputStreamReader(channel.getInputStream()));
				String line = stdout.readLine();
				String output = "";

				while (line != null) {
					// readLine() strips line ends and each line is rejoined with a newline, the
					// last one included: output "a", CR LF, "b" comes back as "a", LF, "b", LF,
					// and no output gives an empty stream, not null.
					output = output + line + '\n';
					line = stdout.readLine();
				}

				// getBytes() and the InputStreamReader above both use the platform default
				// charset.
				ret = new ByteArrayInputStream(output.getBytes());
				channel.close();
			} catch (Exception jex) {
				logger.error(" Error: ", jex);
				jex.printStackTrace();
				ret = null;
				try {
					channel.close();
				} catch (Exception cex) {
				}
			}
		}
		return ret;
	}

	/**
	 * Starts command and closes its channel straight away, reading no output and checking no exit
	 * status; errors are logged and not reported to the caller.
	 */
	public void executeCmd(String command) {
		P();

		SessionChannelClient channel = openChannel(null);
		if (channel != null) {
			try {
				channel.executeCommand(command);
				channel.close();
			} catch (Exception jex) {
				logger.error(" Error: ", jex);
				jex.printStackTrace();
				try {
					channel.close();
				} catch (Exception cex) {
				}
			}
		}

		V();
	}

	/**
	 * Disconnects only a live client and keeps the reference, so the next open helper finds it
	 * disconnected and reconnects.
	 */
	public void close() {
		P();

		if (ssh != null && ssh.isConnected()) {
			ssh.disconnect();
		}

		V();
	}

	/**
	 * Manual check: connects, lists the remote working directory, probes two remote paths with
	 * detectFile and prints the listing.
	 */
	public static final void main(String[] args) {
		SSHSession ssh = new SSHSession("remote-node.example", "", "");
		PropertyConfigurator.configure("log4j.properties");

		if (ssh.connect()) {
			try {
				InputStream in = ssh.executeAndGetResult("ls -l");

				System.out.println("GOT THE INPUTSTREAM RETURNED channel count="
						+ ssh.ssh.getActiveChannelCount());

				for (int i = 0; i < 0; i++) {
					ssh.sFtpTo("brokerOutput/rootlogger.log", "rootlogger.log_"
							+ i);
					System.out.println("CNT=" + ssh.ssh.getActiveChannelCount());
				}

				if (ssh.detectFile("rootlogger.log_1")) {
					System.out.println("FILE EXISTS ON THE REMOTE NODE");
				} else {
					System.out
							.println("FILE DOES NOT EXIST ON THE REMOTE NODE");
				}

				if (ssh
						.detectFile("/data/staging.GBB.2.4.1.D5D97EE1-D54A-2AF6-CD79-B6A6EF0184BE/jobhandle.NodeReq-s2")) {
					System.out
							.println("JOB HANDLE FILE EXISTS ON THE REMOTE NODE");
				} else {
					System.out
							.println("FILE DOES NOT EXIST ON THE REMOTE NODE");
				}

				System.out.println("FINISHED COPY ALL FILES");
				// executeAndGetResult read the listing fully into memory, so it can still be
				// printed after its channel closed and other calls ran.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line = reader.readLine();
				while (line != null) {
					System.out.println(line);
					line = reader.readLine();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * SFTP progress callback whose only state is the completed flag polled by sFtpTo and sFtpFrom;
	 * the synchronized accessors make the flag that completed() sets visible to the polling
	 * thread, whichever thread calls it.
	 */
	class FtpTransferProgress implements FileTransferProgress {
		private boolean completed = false;

		public synchronized boolean isCompleted() {
			return this.completed;
		}

		public synchronized void setCompleted(boolean value) {
			this.completed = value;
		}

		public void completed() {
			setCompleted(true);
		}

		/**
		 * Always false, so a transfer is never cancelled from here.
		 */
		public boolean isCancelled() {
			return false;
		}

		public void progressed(long bytesSoFar) {
		}

		public void started(long bytesTotal, String remoteFile) {
		}
	}

	/**
	 * SCP channel listener polled by the scp methods; completion is marked only on channel close,
	 * since onChannelEOF leaves the flag unchanged.
	 */
	class ChannelListener extends ChannelEventAdapter {
		private boolean completed = false;

		public synchronized boolean isCompleted() {
			return this.completed;
		}

		public synchronized void setCompleted(boolean value) {
			this.completed = value;
		}

		public void onChannelClose(Channel channel) {
			setCompleted(true);
			if (logger.isDebugEnabled())
				logger.debug("onChannelClose() Channel has been closed");
		}

		public void onChannelEOF(Channel channel) {

		}
	}

	/** Takes a host only with the key that ~/.ssh/known_hosts holds for it. */
	class KnownHostsVerification extends AbstractKnownHostsKeyVerification {
		/**
		 * The path comes from the user.home system property, e.g. /home/u/.ssh/known_hosts; an
		 * exception here reaches connect(), which returns false.
		 */
		KnownHostsVerification() throws Exception {
			super(new File(System.getProperty("user.home"), ".ssh" + File.separator
					+ "known_hosts").getPath());
		}

		public void onUnknownHost(String host, SshPublicKey key) {
			logger.error("SSHSession.connect() Host " + host
					+ " is not in the known hosts file, refused.");
		}

		public void onHostKeyMismatch(String host, SshPublicKey allowed,
				SshPublicKey actual) {
			logger.error("SSHSession.connect() Host key of " + host
					+ " differs from the known hosts file, refused.");
		}
	}
}

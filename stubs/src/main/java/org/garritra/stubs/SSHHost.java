package org.garritra.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the SSH hosts the broker's SSH dispatcher and SSHSession talk to (cluster-a,
 * cluster-b, remote-node): an SSH server on this machine, built on Apache MINA SSHD, with the
 * old algorithms j2ssh 0.2.9 speaks. It takes password logins for the user:password lines of a
 * file, runs commands with /bin/sh -c and serves SCP and SFTP, all as the OS user that runs it,
 * in its working directory.
 * <p>
 * Usage: SSHHost usersFile [port [address]] (default port 22, address 127.0.0.1).
 */
public class SSHHost {

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		// jglobus brings BouncyCastle 1.50 onto the classpath, whose EC curves SSHD cannot read
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		Map<String, String> users = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			int i = line.indexOf(':');
			if (!line.startsWith("#") && i >= 0) {
				users.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(args.length > 2 ? args[2] : "127.0.0.1");
		sshd.setPort(args.length > 1 ? Integer.parseInt(args[1]) : 22);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("RSA");
		hostKey.setKeySize(2048);
		sshd.setKeyPairProvider(hostKey);
		sshd.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
		sshd.setCipherFactories(List.of(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1, BuiltinMacs.hmacmd5));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((u, p, session) -> p.equals(users.get(u)));
		sshd.setFileSystemFactory(NativeFileSystemFactory.INSTANCE);
		// j2ssh drops output still unread when the channel closes: the exit is reported 100 ms late
		sshd.setCommandFactory(new ScpCommandFactory.Builder()
				.withDelegate((channel, command) -> new InvertedShellWrapper(new ProcessShell("/bin/sh", "-c", command)) {
					@Override
					public void setExitCallback(org.apache.sshd.server.ExitCallback cb) {
						super.setExitCallback((code, msg, now) -> {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							cb.onExit(code, msg, now);
						});
					}
				}).build());
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		CoreModuleProperties.TCP_NODELAY.set(sshd, true);
		sshd.start();
		System.out.println("SSH stand-in on " + sshd.getHost() + ":" + sshd.getPort());
		Thread.currentThread().join();
	}
}

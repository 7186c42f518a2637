package gallelor.org.garritra.broker.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.protocol.ProtocolMethod;

/**
 * Serves the broker's text protocol for an engine on TCP port 45306. Each client gets its own
 * ProtocolMethod; a command line names one of its methods by the line's first words run together
 * ("getkey deadline" is getkeydeadline), and the rest of the line is the method's one String
 * argument where it takes one. Each command is answered with one line.
 */
public class MonitorEngine implements Runnable {

	private static final Logger logger = Logger.getLogger(MonitorEngine.class);

	/** The port the GUI connects to by default. */
	public static final int PORT = 45306;

	private final GarritraFarmingEngine engine;

	private final boolean concurrent;

	private final ServerSocket serverSocket;

	/**
	 * Opens the port.
	 *
	 * @param concurrent true: each client is served in a thread of its own; false: one client
	 *            after the other, in the monitor's thread
	 */
	public MonitorEngine(GarritraFarmingEngine engine, boolean concurrent) throws IOException {
		this.engine = engine;
		this.concurrent = concurrent;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(PORT));
	}

	/** Accepts clients until the port is closed. */
	public void run() {
		logger.info("Monitor engine listening on port " + PORT);
		while (!serverSocket.isClosed()) {
			try {
				final Socket client = serverSocket.accept();
				if (concurrent) {
					new Thread(() -> serve(client), "MonitorEngine client " + client.getRemoteSocketAddress()).start();
				} else {
					serve(client);
				}
			} catch (IOException e) {
				logger.error("run(): " + e.getMessage());
			}
		}
	}

	private void serve(Socket client) {
		ProtocolMethod pm = new ProtocolMethod(engine);
		try (Socket s = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				String reply = String.valueOf(call(pm, line.trim()));
				// one line per reply: trailing line ends dropped, inner ones become spaces
				out.write(reply.replaceAll("[\r\n]+$", "").replaceAll("[\r\n]+", " ") + "\n");
				out.flush();
			}
		} catch (IOException e) {
			logger.info("Client gone: " + e.getMessage());
		}
	}

	/**
	 * @return the reply of the method the line names, or an ERROR line; a method that takes an
	 *         argument gets "" when the line ends with its name
	 */
	static String call(ProtocolMethod pm, String line) {
		String[] words = line.split("\\s+");
		String name = "";
		for (int i = 0; i < words.length; i++) {
			name += words[i].toLowerCase();
			String[] parts = line.split("\\s+", i + 2);
			for (Method m : ProtocolMethod.class.getDeclaredMethods()) {
				int params = m.getParameterCount();
				if (!m.getName().equals(name) || !Modifier.isPublic(m.getModifiers())
						|| (params == 0 ? parts.length > i + 1 : params > 1 || m.getParameterTypes()[0] != String.class)) {
					continue;
				}
				try {
					return (String) (params == 0 ? m.invoke(pm) : m.invoke(pm, parts.length > i + 1 ? parts[i + 1] : ""));
				} catch (InvocationTargetException e) {
					logger.error(line + ": " + e.getCause());
					return "ERROR " + e.getCause();
				} catch (IllegalAccessException e) {
					return "ERROR " + e.getMessage();
				}
			}
		}
		return "ERROR unknown command: " + line;
	}
}

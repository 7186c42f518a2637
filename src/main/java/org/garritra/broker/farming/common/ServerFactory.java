package org.garritra.broker.farming.common;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.alchemi.AlchemiComputeServer;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.condor.CondorComputeServer;
import org.garritra.broker.farming.fork.ForkComputeServer;
import org.garritra.broker.farming.globus.GlobusComputeServer;
import org.garritra.broker.farming.pbs.PBSComputeServer;
import org.garritra.broker.farming.sge.SGEComputeServer;

/**
 * Makes compute servers by middleware code: 1 globus, 3 alchemi, 4 condor, 5 pbs, 8 sge, 9 fork.
 */
public class ServerFactory {

	public static final int GLOBUS = 1;

	public static final int ALCHEMI = 3;

	public static final int CONDOR = 4;

	public static final int PBS = 5;

	public static final int SGE = 8;

	public static final int FORK = 9;

	public ServerFactory() {
	}

	/** @param properties the broker's properties; servers are made without them */
	public ServerFactory(BrokerProperties properties) {
	}

	/** @return the middleware code that makes servers of exactly the server's class, or -1 */
	public static int getCode(ComputeServer server) {
		Class c = server.getClass();
		return c == GlobusComputeServer.class ? GLOBUS : c == AlchemiComputeServer.class ? ALCHEMI
				: c == CondorComputeServer.class ? CONDOR : c == PBSComputeServer.class ? PBS
				: c == SGEComputeServer.class ? SGE : c == ForkComputeServer.class ? FORK : -1;
	}

	/** A server reached through the given dispatcher. */
	public ComputeServer getComputeServer(int type, String name, Dispatcher dispatcher) throws GridBrokerException {
		return create(type, name, dispatcher);
	}

	/** A server by its contact; contact2, a second contact such as a job manager, is not used. */
	public ComputeServer getComputeServer(int type, String contact, String contact2) throws GridBrokerException {
		return create(type, contact, null);
	}

	public ComputeServer getComputeServer(int type, String contact) throws GridBrokerException {
		return create(type, contact, null);
	}

	protected ComputeServer create(int type, String contact, Dispatcher dispatcher) throws GridBrokerException {
		switch (type) {
		case GLOBUS:
			return new GlobusComputeServer(contact, null, null);
		case ALCHEMI:
			return new AlchemiComputeServer(contact);
		case CONDOR:
			return new CondorComputeServer(contact, dispatcher);
		case PBS:
			return new PBSComputeServer(contact, dispatcher);
		case SGE:
			return new SGEComputeServer(contact, dispatcher);
		case FORK:
			return new ForkComputeServer(contact, dispatcher);
		default:
			throw new GridBrokerException("No compute server for middleware code " + type + " (" + contact + ")");
		}
	}
}

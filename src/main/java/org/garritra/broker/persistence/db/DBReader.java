/*
 * Rebuilds the broker's saved state from a JDBC database: the broker row, its servers, jobs, tasks
 * with their commands, variables, events, data files and data hosts. Every query goes through
 * rows, which prepares the statement with the inherited prepare and turns each result row into a
 * map from column label to value. servers and jobs are the shared builders behind the public
 * readers; read loads the servers once and hands them to jobs, so each job points at the same
 * server object. Wherever a status filter applies, the STATUS clause is appended and the status is
 * bound twice.
 */
package org.garritra.broker.persistence.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.persistence.Reader;
import org.garritra.broker.persistence.State;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.NodeRequirement;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.runfile.Variable;

/**
 * Reads the broker's state back from the database DBWriter saves it to (the schema in
 * broker.sql). It connects on first use. Jobs and servers come back in the order they were first
 * saved; a status of -999 means any status.
 */
public class DBReader extends DBConnection implements Reader {

    private static final Logger logger = Logger.getLogger(DBReader.class);

    /** The status value that selects every status. */
    public static final int ANY_STATUS = -999;

    /**
     * Any where text appended to this follows broker_id = ?, so its parameters come after the
     * broker ID that jobs binds first.
     */
    private static final String JOBS = "SELECT job_id, task_id, server_id, handle, status, remote_dir"
        + " FROM job WHERE broker_id = ?";
    /**
     * Callers append the filters and ordering after the broker_id condition.
     */
    private static final String SERVERS = "SELECT server_id, middleware, hostname, price_per_cpu_sec,"
        + " price_per_job, status, dispatcher, staging_dir, work_dir FROM server WHERE broker_id = ?";
    /**
     * Takes the status twice: a status of 2 reads (2 = -999 OR status = 2), and with ANY_STATUS
     * the first test is true for every row.
     */
    private static final String STATUS = " AND (? = " + ANY_STATUS + " OR status = ?)";

    public DBReader(String driver, String url, String user, String password) {
        super(driver, url, user, password);
    }

    /** Runs one parameterised query, connecting first if need be; each row maps column to value. */
    private synchronized Vector rows(String sql, Object[] values) throws Exception {
        // Shares this object's lock with prepare, so queries made through rows on one reader run
        // one at a time.
        PreparedStatement ps = prepare(sql, values);
        try {
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            Vector rows = new Vector();
            while (rs.next()) {
                Map row = new HashMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            // Closing the statement in finally also closes its result set, whether the read
            // succeeded or failed.
            ps.close();
        }
    }

    private static int number(Object o) {
        // Turns a Boolean column into 1 or 0 and cuts any Number to an int; the value must not be
        // null.
        return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Number) o).intValue();
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    private long count(String table, Object brokerID, int status) throws Exception {
        // The table name is joined into the SQL text, while the broker ID and the status are
        // bound. The single result row holds the count under the label n.
        Map row = (Map) rows("SELECT COUNT(*) AS n FROM " + table + " WHERE broker_id = ?" + STATUS,
            new Object[] { text(brokerID), status, status }).get(0);
        return ((Number) row.get("n")).longValue();
    }

    public State readBrokerInstance(Object brokerID) throws Exception {
        Vector r = rows("SELECT status, resource_description_file, app_description_file FROM broker"
            + " WHERE broker_id = ?", new Object[] { text(brokerID) });
        // A missing broker row gives null rather than an exception.
        if (r.isEmpty()) {
            return null;
        }
        Map row = (Map) r.get(0);
        State s = new State(text(brokerID));
        s.setStatus(number(row.get("status")));
        s.setResourceDescriptionFile(text(row.get("resource_description_file")));
        s.setAppDescriptionFile(text(row.get("app_description_file")));
        return s;
    }

    /** The broker instance with its servers, its jobs on those servers, data files and hosts. */
    public State read(Object brokerID) throws Exception {
        State s = readBrokerInstance(brokerID);
        if (s == null) {
            // Unlike readBrokerInstance, a missing broker instance is an error here.
            throw new Exception("No broker instance " + brokerID + " in the persistent store");
        }
        // Keyed by server ID in seq order, so jobs can find their servers.
        Map servers = servers(SERVERS + " ORDER BY seq", new Object[] { text(brokerID) });
        for (Iterator it = servers.values().iterator(); it.hasNext();) {
            s.addServer((ComputeServer) it.next());
        }
        // No extra parameters are given because jobs binds only the broker ID, and it uses the map
        // above instead of loading the servers again.
        for (Iterator it = jobs(brokerID, " ORDER BY seq", new Object[0], servers).iterator(); it.hasNext();) {
            s.addJob((Job) it.next());
        }
        s.getDataFileList().addAll(readDataFiles(brokerID));
        for (Iterator it = readDataHosts(brokerID).iterator(); it.hasNext();) {
            DataHost h = (DataHost) it.next();
            // Hosts are keyed by hostname, so a repeated name keeps the last host read.
            s.getDataHostTable().put(h.getHostname(), h);
        }
        return s;
    }

    /** Rebuilds servers through ServerFactory, by their saved ID; one that cannot be is left out. */
    private Map servers(String sql, Object[] values) throws Exception {
        Map servers = new LinkedHashMap();
        // Each call makes a new factory with fresh BrokerProperties.
        ServerFactory factory = new ServerFactory(new BrokerProperties());
        for (Iterator it = rows(sql, values).iterator(); it.hasNext();) {
            Map row = (Map) it.next();
            String id = text(row.get("server_id"));
            try {
                // Only a dispatcher stored as "local" gets a LocalDispatcher, built from the row's
                // staging and work directories; any other value passes null.
                ComputeServer cs = factory.getComputeServer(number(row.get("middleware")),
                    text(row.get("hostname")), "local".equals(row.get("dispatcher"))
                        ? new LocalDispatcher(text(row.get("staging_dir")), text(row.get("work_dir"))) : null);
                cs.setServerID(id);
                cs.setPricePerCpuSec(number(row.get("price_per_cpu_sec")));
                cs.setPricePerJob(number(row.get("price_per_job")));
                // A stored status of 1 marks the server alive, and any other value marks it not
                // alive.
                cs.setAliveFlag(number(row.get("status")) == 1);
                servers.put(id, cs);
            } catch (Exception e) {
                // The row is logged and skipped, so the result can hold fewer servers than the
                // query returned.
                logger.error("Cannot rebuild server " + id + ": " + e.getMessage());
            }
        }
        return servers;
    }

    /** Jobs of the broker instance (JOBS + where), with their tasks, variables and servers. */
    private Vector jobs(Object brokerID, String where, Object[] values, Map servers) throws Exception {
        // The broker ID goes first to match broker_id = ? in JOBS, and the caller's values follow
        // in their order.
        Object[] all = new Object[values.length + 1];
        all[0] = text(brokerID);
        System.arraycopy(values, 0, all, 1, values.length);
        // Without a map, all of the broker's servers are loaded so that jobs can be linked to
        // them.
        if (servers == null) {
            servers = servers(SERVERS, new Object[] { text(brokerID) });
        }
        // Caches tasks by ID within this call, so each task is read once and jobs that share a
        // task share one Task object.
        Map tasks = new HashMap();
        Vector jobs = new Vector();
        for (Iterator it = rows(JOBS + where, all).iterator(); it.hasNext();) {
            Map row = (Map) it.next();
            Job j = new Job();
            j.setJobID(text(row.get("job_id")));
            String taskID = text(row.get("task_id"));
            // A job with no task ID gets a null task, since nothing is ever cached under a null
            // key.
            if (taskID != null && !tasks.containsKey(taskID)) {
                tasks.put(taskID, readTask(brokerID, taskID));
            }
            j.setTask((Task) tasks.get(taskID));
            // Each job's variables come from a separate query on its job ID.
            for (Iterator v = variables(brokerID, " AND job_id = ?", new Object[] { j.getJobID() }).iterator(); v.hasNext();) {
                j.addVariable((Variable) v.next());
            }
            // A server ID that is not in the map, including one whose server could not be rebuilt,
            // leaves the job's server null.
            j.setServer((ComputeServer) servers.get(row.get("server_id")));
            // The handle is passed on as the driver returned it, with no conversion.
            j.setJobHandle(row.get("handle"));
            j.setJobStatus(number(row.get("status")));
            j.setRemoteDir(text(row.get("remote_dir")));
            jobs.add(j);
        }
        return jobs;
    }

    private Vector variables(Object brokerID, String where, Object[] values) throws Exception {
        // As in jobs, the broker ID is bound first and the where text adds any further conditions;
        // rows come back in id order.
        Object[] all = new Object[values.length + 1];
        all[0] = text(brokerID);
        System.arraycopy(values, 0, all, 1, values.length);
        Vector variables = new Vector();
        for (Iterator it = rows("SELECT name, type, value FROM variable WHERE broker_id = ?" + where + " ORDER BY id",
            all).iterator(); it.hasNext();) {
            Map row = (Map) it.next();
            variables.add(new SingleVariable(text(row.get("name")), text(row.get("type")), text(row.get("value"))));
        }
        return variables;
    }

    public Collection readTasks(Object brokerID) throws Exception {
        Vector tasks = new Vector();
        for (Iterator it = rows("SELECT task_id FROM task WHERE broker_id = ? ORDER BY task_id",
            new Object[] { text(brokerID) }).iterator(); it.hasNext();) {
            // Reads each task in full through readTask, which runs two more queries per task.
            tasks.add(readTask(brokerID, ((Map) it.next()).get("task_id")));
        }
        return tasks;
    }

    public Task readTask(Object brokerID, Object taskID) throws Exception {
        Vector r = rows("SELECT kind FROM task WHERE broker_id = ? AND task_id = ?",
            new Object[] { text(brokerID), text(taskID) });
        if (r.isEmpty()) {
            return null;
        }
        // The kind column picks the class: "NodeRequirement" gives a NodeRequirement, and anything
        // else, null included, gives a plain Task.
        Task t = "NodeRequirement".equals(((Map) r.get(0)).get("kind")) ? new NodeRequirement() : new Task();
        for (Iterator it = rows("SELECT * FROM task_command WHERE broker_id = ? AND task_id = ? ORDER BY position",
            new Object[] { text(brokerID), text(taskID) }).iterator(); it.hasNext();) {
            Map c = (Map) it.next();
            // Commands are added in position order. A type of "copy" makes a CopyCommand, and
            // every other type makes an ExecuteCommand named by that type.
            if ("copy".equals(c.get("type"))) {
                CopyCommand cc = new CopyCommand();
                // The first argument is true when the stored remote flag is 0, while the relative
                // flag is true only when it is 1.
                cc.setSource(number(c.get("source_remote")) == 0, text(c.get("source")),
                    number(c.get("source_relative")) == 1);
                cc.setDestination(number(c.get("destination_remote")) == 0, text(c.get("destination")),
                    number(c.get("destination_relative")) == 1);
                t.addCommand(cc);
            } else {
                ExecuteCommand e = new ExecuteCommand(text(c.get("type")));
                e.setExecutable(text(c.get("executable")));
                String args = text(c.get("arguments"));
                // A null or empty arguments column adds no arguments.
                if (args != null && args.length() > 0) {
                    // Arguments are stored joined by newlines, and the limit of -1 keeps empty
                    // ones: "a\n\nb" gives a, an empty argument and b, and "a\n" gives a and one
                    // empty argument.
                    for (String a : args.split("\n", -1)) {
                        e.addArgument(a);
                    }
                }
                t.addCommand(e);
            }
        }
        return t;
    }

    public Collection readVariables(Object brokerID) throws Exception {
        return variables(brokerID, "", new Object[0]);
    }

    public Variable readVariable(Object brokerID, Object variableID) throws Exception {
        Vector v = variables(brokerID, " AND id = ?", new Object[] { text(variableID) });
        // An ID with no matching row gives null.
        return v.isEmpty() ? null : (Variable) v.get(0);
    }

    /** @param eventID the event's name; its latest value is read */
    public Object readEvent(Object brokerID, Object eventID) throws Exception {
        // Several rows can share an event name; the row with the highest id is taken as the
        // latest.
        Vector r = rows("SELECT value FROM event WHERE broker_id = ? AND name = ? ORDER BY id DESC LIMIT 1",
            new Object[] { text(brokerID), text(eventID) });
        return r.isEmpty() ? null : ((Map) r.get(0)).get("value");
    }

    public Collection readJobs(Object brokerID) throws Exception {
        return readJobs(brokerID, ANY_STATUS);
    }

    public Collection readJobs(Object brokerID, int jobStatus) throws Exception {
        // Binds the status twice for STATUS, after the broker ID that jobs puts first.
        return jobs(brokerID, STATUS + " ORDER BY seq", new Object[] { jobStatus, jobStatus }, null);
    }

    public Vector readJobs(Object brokerID, int offset, int N, int jobStatus) throws Exception {
        // LIMIT ?, ? takes the offset first and then the row count: an offset of 20 with N of 10
        // gives the 21st to 30th matching jobs.
        return jobs(brokerID, STATUS + " ORDER BY seq LIMIT ?, ?", new Object[] { jobStatus, jobStatus, offset, N }, null);
    }

    public Job readJob(Object brokerID, Object jobID) throws Exception {
        Vector j = jobs(brokerID, " AND job_id = ?", new Object[] { text(jobID) }, null);
        return j.isEmpty() ? null : (Job) j.get(0);
    }

    public long readJobCount(Object brokerID) throws Exception {
        return count("job", brokerID, ANY_STATUS);
    }

    public long readJobCount(Object brokerID, int jobStatus) throws Exception {
        return count("job", brokerID, jobStatus);
    }

    public Vector readNextNJobs(Object brokerID, String lastJob, int N) throws Exception {
        return readNextNJobs(brokerID, lastJob, N, ANY_STATUS);
    }

    public Vector readNextNJobs(Object brokerID, String lastJob, int N, int jobStatus) throws Exception {
        // Returns jobs after lastJob in seq order, and a lastJob that is not found counts as seq 0
        // through COALESCE. The binding order is: the broker ID added by jobs, the broker ID and
        // lastJob for the subquery, the status twice, then N.
        return jobs(brokerID, " AND seq > COALESCE((SELECT seq FROM job WHERE broker_id = ? AND job_id = ?), 0)"
            + STATUS + " ORDER BY seq LIMIT ?", new Object[] { text(brokerID), lastJob, jobStatus, jobStatus, N }, null);
    }

    public ComputeServer readServer(Object brokerID, Object serverID) throws Exception {
        Collection s = servers(SERVERS + " AND server_id = ?", new Object[] { text(brokerID), text(serverID) }).values();
        // Returns the first server in the result, or null when none matched or none could be
        // rebuilt.
        return s.isEmpty() ? null : (ComputeServer) s.iterator().next();
    }

    public Collection readServers(Object brokerID) throws Exception {
        return readServers(brokerID, ANY_STATUS);
    }

    public Collection readServers(Object brokerID, int serverStatus) throws Exception {
        // Copies the map's values into a Vector, keeping seq order.
        return new Vector(servers(SERVERS + STATUS + " ORDER BY seq",
            new Object[] { text(brokerID), serverStatus, serverStatus }).values());
    }

    public long readServerCount(Object brokerID) throws Exception {
        return count("server", brokerID, ANY_STATUS);
    }

    public long readServerCount(Object brokerID, int serverStatus) throws Exception {
        return count("server", brokerID, serverStatus);
    }

    public Vector readNextNServers(String brokerID, String lastServer, int N) throws Exception {
        return readNextNServers(brokerID, lastServer, N, ANY_STATUS);
    }

    public Vector readNextNServers(String brokerID, String lastServer, int N, int serverStatus) throws Exception {
        // No broker ID is prepended here, so it is bound once for SERVERS and again for the
        // subquery; a lastServer that is not found counts as seq 0.
        return new Vector(servers(SERVERS + " AND seq > COALESCE((SELECT seq FROM server WHERE broker_id = ?"
            + " AND server_id = ?), 0)" + STATUS + " ORDER BY seq LIMIT ?",
            new Object[] { brokerID, brokerID, lastServer, serverStatus, serverStatus, N }).values());
    }

    public Collection readDataFiles(Object brokerID) throws Exception {
        Vector files = new Vector();
        for (Iterator it = rows("SELECT filename FROM data_file WHERE broker_id = ? ORDER BY filename",
            new Object[] { text(brokerID) }).iterator(); it.hasNext();) {
            files.add(new DataFile(text(((Map) it.next()).get("filename"))));
        }
        return files;
    }

    /** @param fileID the file's name */
    public DataFile readDataFile(Object brokerId, Object fileID) throws Exception {
        // Only checks that the row exists; the DataFile is built from the name that was asked for.
        return rows("SELECT filename FROM data_file WHERE broker_id = ? AND filename = ?",
            new Object[] { text(brokerId), text(fileID) }).isEmpty() ? null : new DataFile(text(fileID));
    }

    public Collection readDataHosts(Object brokerID) throws Exception {
        Vector hosts = new Vector();
        for (Iterator it = rows("SELECT hostname FROM data_host WHERE broker_id = ? ORDER BY hostname",
            new Object[] { text(brokerID) }).iterator(); it.hasNext();) {
            hosts.add(new DataHost(text(((Map) it.next()).get("hostname"))));
        }
        return hosts;
    }

    /** @param hostID the host's name */
    public DataHost readDataHost(Object brokerID, Object hostID) throws Exception {
        // Only checks that the row exists; the DataHost is built from the name that was asked for.
        return rows("SELECT hostname FROM data_host WHERE broker_id = ? AND hostname = ?",
            new Object[] { text(brokerID), text(hostID) }).isEmpty() ? null : new DataHost(text(hostID));
    }
}

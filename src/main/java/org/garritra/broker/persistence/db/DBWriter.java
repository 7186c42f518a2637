/*
 * Writes the broker's state into database tables: one broker row and rows for servers, jobs, tasks
 * with their commands, variables, data files, data hosts and events. save drives a full pass in a
 * fixed order, and each save method sends its parameterised statements through update. Broker,
 * server, job and variable rows are insert-or-update on a duplicate key, so saving again refreshes
 * them in place; tasks are replaced, data files and hosts are inserted once, and events are
 * appended. Across calls the writer remembers which Task objects already have an ID and which jobs
 * had their variables written; a new instance starts with neither.
 */
package org.garritra.broker.persistence.db;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.common.dispatchers.SSHDispatcher;
import org.garritra.broker.farming.globus.GlobusComputeServer;
import org.garritra.broker.persistence.State;
import org.garritra.broker.persistence.Writer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.runfile.TaskCommand;
import org.garritra.broker.runfile.Variable;
import org.garritra.broker.util.BrokerUtil;

/**
 * Saves the broker's state to a database over JDBC (the schema in broker.sql). Saving again what
 * is saved already updates its row.
 */
public class DBWriter extends DBConnection implements Writer {

    /** The tasks saved by this writer, with the ID each was saved under. */
    private IdentityHashMap tasks = new IdentityHashMap();
    /** The jobs whose variables this writer saved. */
    private Set jobsWithVariables = new HashSet();

    public DBWriter(String driver, String url, String user, String password) {
        super(driver, url, user, password);
    }

    /** Runs one parameterised statement, connecting first if need be. */
    private synchronized void update(String sql, Object[] values) throws Exception {
        // The statement is closed in finally, so it is released even when executeUpdate throws.
        PreparedStatement ps = prepare(sql, values);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public void saveBrokerInstance(State state) throws Exception {
        // On a duplicate key the other columns are overwritten with the new values, so resaving a
        // broker refreshes its status and last update instead of failing.
        update("INSERT INTO broker (broker_id, username, start_date, status, last_update,"
            + " resource_description_file, app_description_file) VALUES (?, ?, ?, ?, ?, ?, ?)"
            + " ON DUPLICATE KEY UPDATE username = VALUES(username), start_date = VALUES(start_date),"
            + " status = VALUES(status), last_update = VALUES(last_update),"
            + " resource_description_file = VALUES(resource_description_file),"
            + " app_description_file = VALUES(app_description_file)",
            new Object[] { state.getBrokerID(), state.getUsername(), stamp(state.getStartDateStamp()),
                state.getStatus(), stamp(state.getLastUpdateStamp()),
                state.getResourceDescriptionFile(), state.getAppDescriptionFile() });
    }

    private static Timestamp stamp(java.util.Date d) {
        // Keeps the same millisecond time as a JDBC Timestamp; null stays null, so the column is
        // stored as SQL NULL.
        return d == null ? null : new Timestamp(d.getTime());
    }

    /**
     * The steps run under this writer's lock in this order: broker row, servers, jobs (with their
     * tasks and first-time variables), data files, then data hosts.
     */
    public synchronized void save(State state) throws Exception {
        saveBrokerInstance(state);
        saveServers(state.getServers(), state.getBrokerID());
        saveJobs(state.getJobs(), state.getBrokerID());
        saveDataFiles(state.getDataFileList(), state.getBrokerID());
        saveDataHosts(state.getDataHostTable().values(), state.getBrokerID());
    }

    /** Saves the server; a Globus one under its whole contact, which it is rebuilt from. */
    public void saveServer(ComputeServer server, Object brokerID) throws Exception {
        int middleware = ServerFactory.getCode(server);
        Dispatcher d = server.getDispatcher();
        // Null without a dispatcher, "ssh" for an SSHDispatcher, "local" for any other; the
        // staging and work directories are likewise null without one.
        String kind = d == null ? null : d instanceof SSHDispatcher ? "ssh" : "local";
        // A Globus server's hostname column holds its whole contact; status is stored as 1 when
        // alive and 0 otherwise.
        update("INSERT INTO server (broker_id, server_id, middleware, hostname, os, price_per_cpu_sec,"
            + " price_per_job, status, dispatcher, staging_dir, work_dir)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE"
            + " middleware = VALUES(middleware), hostname = VALUES(hostname), os = VALUES(os),"
            + " price_per_cpu_sec = VALUES(price_per_cpu_sec), price_per_job = VALUES(price_per_job),"
            + " status = VALUES(status), dispatcher = VALUES(dispatcher),"
            + " staging_dir = VALUES(staging_dir), work_dir = VALUES(work_dir)",
            new Object[] { brokerID, server.getServerID(), middleware, server instanceof GlobusComputeServer
                ? ((GlobusComputeServer) server).getContact() : server.getHostname(),
                server.getOS(), server.getPricePerCpuSec(), server.getPricePerJob(),
                server.isAlive() ? 1 : 0, kind, d == null ? null : d.getStagingDir(),
                d == null ? null : d.getWorkDir() });
    }

    public void saveServers(Collection servers, Object brokerID) throws Exception {
        for (Iterator it = servers.iterator(); it.hasNext();) {
            saveServer((ComputeServer) it.next(), brokerID);
        }
    }

    /**
     * Saves the job with its server's ID, handle and status; its task and variables are saved the
     * first time this writer saves the job.
     */
    public synchronized void saveJob(Job job, Object brokerID) throws Exception {
        // Tasks are looked up by object identity, so a Task shared by several jobs is written
        // once, under the ID of the first job saved with it: if j1 and j2 share one, both rows get
        // task_id "j1". A job without a task gets a null task_id.
        String taskID = null;
        if (job.getTask() != null) {
            taskID = (String) tasks.get(job.getTask());
            if (taskID == null) {
                taskID = job.getJobID();
                saveTask(job.getTask(), brokerID, taskID);
            }
        }
        update("INSERT INTO job (broker_id, job_id, task_id, server_id, handle, status, remote_dir,"
            + " submitted, completed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE"
            + " task_id = VALUES(task_id), server_id = VALUES(server_id), handle = VALUES(handle),"
            + " status = VALUES(status), remote_dir = VALUES(remote_dir),"
            + " submitted = VALUES(submitted), completed = VALUES(completed)",
            new Object[] { brokerID, job.getJobID(), taskID,
                job.getServer() == null ? null : job.getServer().getServerID(),
                job.getJobHandle() == null ? null : job.getJobHandle().toString(),
                job.getJobStatus(), job.getRemoteDir(), job.getJobSubmittedTimestamp(),
                job.getJobCompletedTimestamp() });
        // The key joins broker and job ID, e.g. "b1/j3"; add returns false on later saves, so
        // saveJob writes the variables only the first time.
        if (jobsWithVariables.add(brokerID + "/" + job.getJobID())) {
            for (Iterator it = job.getVariableTable().values().iterator(); it.hasNext();) {
                saveVariable((Variable) it.next(), brokerID, job.getJobID());
            }
        }
    }

    public void saveJobs(Collection jobs, Object brokerID) throws Exception {
        // Iterates over a copy made when the loop starts, so jobs added to the collection
        // meanwhile wait for the next pass.
        for (Iterator it = new java.util.Vector(jobs).iterator(); it.hasNext();) {
            saveJob((Job) it.next(), brokerID);
        }
    }

    /** Saves the task under the ID this writer gave it, or under a new one. */
    public synchronized void saveTask(Task task, Object brokerID) throws Exception {
        // An unseen task gets "t" plus one more than the number of tasks recorded, e.g. "t3" when
        // two are recorded.
        String taskID = (String) tasks.get(task);
        saveTask(task, brokerID, taskID != null ? taskID : "t" + (tasks.size() + 1));
    }

    private synchronized void saveTask(Task task, Object brokerID, String taskID) throws Exception {
        // Recorded before its rows are written, so later saves reuse this ID even if a statement
        // below throws.
        tasks.put(task, taskID);
        // REPLACE removes any row with the same key and inserts the new one; kind is the simple
        // class name, such as Task or NodeRequirement.
        update("REPLACE INTO task (broker_id, task_id, kind) VALUES (?, ?, ?)",
            new Object[] { brokerID, taskID, BrokerUtil.findClassName(task.getClass().getName()) });
        // Old commands go first, so a task now holding fewer commands keeps no stale positions.
        update("DELETE FROM task_command WHERE broker_id = ? AND task_id = ?", new Object[] { brokerID, taskID });
        for (int i = 0; i < task.countCommands(); i++) {
            TaskCommand c = (TaskCommand) task.getCommands().get(i);
            // Broker, task, position (from 0) and type are always set; the other columns stay null
            // unless the command is an execute or copy command.
            Object[] v = new Object[] { brokerID, taskID, i, c.getType(), null, null, null,
                null, null, null, null, null };
            if (c instanceof ExecuteCommand) {
                ExecuteCommand e = (ExecuteCommand) c;
                v[4] = e.getExecutable();
                // Arguments are separated by newlines, so "$X" and "$T" are stored as two lines.
                v[5] = String.join("\n", e.getArguments());
            } else if (c instanceof CopyCommand) {
                CopyCommand cc = (CopyCommand) c;
                v[6] = cc.getSource();
                // CopyCommand keeps local flags; these columns hold their inverse, so a source on
                // the broker's side is saved with source_remote false.
                v[7] = Boolean.valueOf(cc.isSourceRemote());
                v[8] = Boolean.valueOf(cc.isSourcePathRelative());
                v[9] = cc.getDestination();
                v[10] = Boolean.valueOf(cc.isDestinationRemote());
                v[11] = Boolean.valueOf(cc.isDestinationPathRelative());
            }
            update("INSERT INTO task_command (broker_id, task_id, position, type, executable, arguments,"
                + " source, source_remote, source_relative, destination, destination_remote,"
                + " destination_relative) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", v);
        }
    }

    public void saveVariable(Variable variable, Object brokerID) throws Exception {
        // A variable saved without a job is stored with job_id set to the empty string.
        saveVariable(variable, brokerID, "");
    }

    private void saveVariable(Variable variable, Object brokerID, String jobID) throws Exception {
        // On a duplicate key only type and value are replaced; the value is stored as its
        // toString, a null value as SQL NULL.
        update("INSERT INTO variable (broker_id, job_id, name, type, value) VALUES (?, ?, ?, ?, ?)"
            + " ON DUPLICATE KEY UPDATE type = VALUES(type), value = VALUES(value)",
            new Object[] { brokerID, jobID, variable.getName(), variable.getType(),
                variable.getValue() == null ? null : variable.getValue().toString() });
    }

    public void saveVariables(Collection variables, Object brokerID) throws Exception {
        for (Iterator it = variables.iterator(); it.hasNext();) {
            saveVariable((Variable) it.next(), brokerID);
        }
    }

    public void saveDataFile(DataFile dataFile, Object brokerID) throws Exception {
        // INSERT IGNORE skips a row whose key already exists, so resaving a file changes nothing.
        update("INSERT IGNORE INTO data_file (broker_id, filename) VALUES (?, ?)",
            new Object[] { brokerID, dataFile.getFilename() });
    }

    public void saveDataFiles(Collection dataFiles, Object brokerID) throws Exception {
        for (Iterator it = dataFiles.iterator(); it.hasNext();) {
            saveDataFile((DataFile) it.next(), brokerID);
        }
    }

    public void saveDataHost(DataHost dataHost, Object brokerID) throws Exception {
        // As for data files, an existing host row is left as it is.
        update("INSERT IGNORE INTO data_host (broker_id, hostname) VALUES (?, ?)",
            new Object[] { brokerID, dataHost.getHostname() });
    }

    public void saveDataHosts(Collection dataHosts, Object brokerID) throws Exception {
        for (Iterator it = dataHosts.iterator(); it.hasNext();) {
            saveDataHost((DataHost) it.next(), brokerID);
        }
    }

    public void saveEvent(State state, Object brokerID, Object eventName, Object eventValue) throws Exception {
        // Each call appends a row stamped with the current time; a null name is stored as the text
        // "null", a null value as SQL NULL.
        update("INSERT INTO event (broker_id, name, value, stamp) VALUES (?, ?, ?, ?)",
            new Object[] { brokerID, String.valueOf(eventName), eventValue == null ? null : eventValue.toString(),
                new Timestamp(System.currentTimeMillis()) });
    }
}

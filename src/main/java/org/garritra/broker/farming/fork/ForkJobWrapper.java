/*
 * Turns a job's task into a Linux shell script, runs it on a remote host through the server's
 * dispatcher, and stages result files back to the local working directory. execute picks a branch
 * by the server's OS name. executeLinux builds the script text, records remote-to-local file pairs
 * in toStageBack, and passes the written file to jobRunLinux. jobRunLinux uploads and starts the
 * script, reads the shell's PID back as the job handle, and uploads a small status query script
 * that uses it. stageBack later drains toStageBack once, and terminate kills the process by that
 * handle and removes the remote directory.
 */
package org.garritra.broker.farming.fork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.JobWrapper;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.NodeRequirement;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.SubstituteCommand;
import org.garritra.broker.runfile.TaskCommand;
import org.garritra.broker.util.BrokerUtil;

public class ForkJobWrapper extends JobWrapper{
    
    private final Logger logger = Logger.getLogger(ForkJobWrapper.class);
    /**
     * Stage-back progress: 0 before any call, 1 while copying, 4 when every copy ran without an
     * exception, 8 when at least one copy threw.
     */
    private int stageStatus = 0;
    /**
     * Each element is a String[2] of {remote source path, local destination path}, filled by
     * addStageBack and read in order by stageBack.
     */
    protected Vector toStageBack = null;
    
    public ForkJobWrapper(Object o){
		super(o);
		toStageBack = new Vector();
	}

    public void addStageBack(String src, String dest){
        // The pair order matters: stageBack reads index 0 as the remote source and index 1 as the
        // local destination.
        String tmp[] = {src, dest};
        toStageBack.add(tmp);
    }

	/** Stage back all files from remote dispatcher to local destination.
	 * @param job
	 */
	public void stageBack(Job job){
		// The lock and the status check together make stage back run at most once per wrapper; any
		// later or concurrent call sees a non-zero status and returns.
		synchronized(this){
			if(stageStatus != 0){
				return;
			}
			stageStatus = 1;

			Dispatcher d = job.getServer().getDispatcher();
			logger.debug("Begin stage back, there are "+toStageBack.size() +" files to be staged back");
			boolean failflag = false;
			for(int i=0;i<toStageBack.size();i++){
				String tmparray[] = (String[]) toStageBack.get(i);
				String src = tmparray[0];
				String dest = tmparray[1];
				logger.debug("--- Staging back --- : "+src+" to "+dest);

				boolean foundFile = false;
				try {
					logger.debug("--- Detecting file --- : "+src);
					// The file is polled with a 10000 limit before the copy; a file that is still
					// absent is only logged and skipped, and it does not count as a failure.
					foundFile = d.detectFile(src, 10000);
					if(foundFile){
						  logger.debug("--- Src file found. Putting to --- : "+dest);
						  d.stageOutData(src, dest);
				    }else{
						  logger.debug("ERROR!!! could not find "+src+" to stage back. Skipping file...");
					}
				} catch (Exception e) {
					// Any exception marks the whole stage back as failed, but the loop goes on
					// with the remaining files.
					logger.debug("Unable to stage file "+src);
					stageStatus = 8;
					failflag = true;
				}
			}
			logger.debug("End of stage back");
			// failflag stops a failure from being overwritten: with three files where the second
			// throws, the status goes 1, then 8, and stays 8 instead of becoming 4.
			if(failflag == false){
				stageStatus = 4;
			}
		}
	}

	public int getStageStatus(){
		return stageStatus;
	}

	//-------------------------------------
	protected void execute(Job job){
		// The match ignores case, so an OS string such as "Windows Server" takes the Windows
		// branch and any other value takes the Linux branch.
		if((job.getServer().getOS()).toLowerCase().indexOf("windows") != -1){
			executeWindows(job);
		}
		else{
			executeLinux(job);
		}
	}

	private void executeWindows(Job job){

	}

	private void executeLinux(Job job){

		try {
			// dispatcher
			Dispatcher dispatcher = job.getServer().getDispatcher();

			/* 1 Setup stage back by adding all STDOUT and STDERR to staging table */
			// stdout
			String localStdout = BrokerUtil.combinePath(localWorkingDir, stdoutFileName);
			// Remote stdout and stderr sit in the dispatcher's staging dir, where
			// returnOutputScript copies them at the end of the script.
			String remoteStdout = BrokerUtil.combinePath(dispatcher.getStagingDir(), stdoutFileName);
            // stderr
			String localStderr = BrokerUtil.combinePath(localWorkingDir, stderrFileName);
			String remoteStderr = BrokerUtil.combinePath(dispatcher.getStagingDir(), stderrFileName);
			// add them to staging table
			addStageBack(remoteStdout, localStdout);
			addStageBack(remoteStderr, localStderr);

			/* 2 Create and send shell file */

			/* 2.1 Create shell file */
			String shellFileName = BrokerUtil.combinePath(localWorkingDir, job.getJobID() + ".sh");
			String srbScript = "";

			// The preamble creates and enters the remote working dir, saves that path as
			// TMPDIRLOCAL, and appends all later stdout and stderr of the script to the job's
			// output files.
			String initScript =  "#!/bin/sh\n";
			// Only tasks that are not NodeRequirement wipe an existing remote working dir first;
			// the link step at 244 uses the same test.
			if(!(job.getTask() instanceof NodeRequirement)){
				initScript = initScript
					+ "rm -rf " + remoteWorkingDir + "\n";
			}
			initScript = initScript
				+ "mkdir -p " + remoteWorkingDir + "\n"
                + "cd " + remoteWorkingDir + "\n"
                + "export TMPDIRLOCAL=`pwd`\n"
				// read environment variables from .bashrc (only needed for remote unix job)
                + "if [ -f ~/.bashrc ]; then\n"
                + "   source ~/.bashrc\n"
                + "fi\n"
				// note TMPDIR is ALWAYS relative to working directory
                + "export TMPDIR=`pwd`\n"
				// STDOUT = 1
                + "exec 6<&1\n"
    			+ "exec 1>>" + stdoutFileName + " \n"
				// STDERR = 2
                + "exec 7<&2\n"
                + "exec 2>>" + stderrFileName + " \n"
                + "echo *This job is running on "+ job.getServer().getHostname() + "\n";

			// $$ is the PID of the running shell; jobRunLinux waits for this "ReportPID:<pid>"
			// line and uses the number as the job handle for status queries and kill.
			String waitScript = "PID=$$\n"+"echo \"ReportPID:$PID\" > " + BrokerUtil.combinePath(dispatcher.getStagingDir(), "jobhandle."+job.getJobID()) + "\n";

			initScript = initScript + waitScript;

            // Hard-links every regular file of the parent directory into the working dir under the
            // same name.
            String linkScript =
                "for file in `ls ..` ; do\n"
                + "   if [ -f ../$file ] ; then\n"
                + "      targetfile=`basename $file`\n"
                + "		ln ../$targetfile $file\n"
                + "	 fi\n"
                + "done\n";

            String stageInCopyCmdScript =
                "echo The desination is $filedest \n"
                + "cp -rf $filesrc $filedest \n";

            // A remote source is moved rather than copied, so it no longer exists at its old path
            // after this step.
            String stageOutCopyCmdScript =
                "echo The desination is $filedest \n"
                + "mv $filesrc $filedest \n";

            String copyMsgScript =
                "echo *Copying $filesrc to $filedest \n";

            String copyErrMsgScript =
                "echo \"ERROR copying $filesrc to $filedest \" >>" + stderrFileName + " \n";

            String execMsgScript =
                "echo *Executing command: $executable \n";

            String execErrMsgScript =
                "echo \"ERROR executing command $executable \" >>" + stderrFileName + " \n";

			logger.debug("Dispatcher is NULL?"+(dispatcher == null));

			/** Copy all output files to working directory and changes to #localWorkingDir
			* in order for GarriTra to send them back to the filesystem. */
			String returnOutputScript =
				// Return STDOUT to its original
                  	"exec 1<&6 6<&- \n"
                  // Return STDERR to its original
            		+ "exec 2<&7 7<&- \n"
				   // copy all stdout and stderr files to work dir
            		+ "cp $TMPDIR/" + stdoutFileName + " " + BrokerUtil.combinePath(dispatcher.getStagingDir(),stdoutFileName) + " \n"
            		+ "cp $TMPDIR/" + stderrFileName + " " + BrokerUtil.combinePath(dispatcher.getStagingDir(),stderrFileName) + " \n";

            // These three pieces must be appended in this order: GBX holds the last exit code,
            // errorCheckScript opens an if block, and errorActionScript logs the code, restores
            // stdout and stderr, exits with it, and closes the block with fi.
            String errorCodeScript =
                "GBX=`echo $?` \n"
                + "echo \"GBX:$GBX\" \n";

            // For example, a cp that exits with 1 sets GBX=1, the test is true, and the script
            // exits with status 1 after restoring its output streams.
            String errorCheckScript =
                "if [ $GBX -ne 0 ]; then \n";

            // An error occur
            String errorActionScript =
                "echo \"GARRITRA_BROKER_ERROR: $GBX\" >> " + stderrFileName + " \n"
				+ returnOutputScript
                + "\texit $GBX \n"
                + "fi\n"
                + "echo *Command done \n";

			// cleanup
            String cleanUPScript = "cd .. \nrm -rf " + thisJobDir;

            String createExecuteShellFile =
               	"echo > exec" + job.getJobID() + ".sh\n"
               	+ "chmod u+x exec" + job.getJobID() + ".sh\n"
               	+ "echo '#!/bin/sh' >> exec" + job.getJobID() + ".sh\n"
               	+ "echo 'cd " + remoteWorkingDir + "' >> exec" + job.getJobID() + ".sh\n"
               	+ "echo 'source ~/.bashrc' >> exec" + job.getJobID() + ".sh\n"
               	// STDOUT = 6
               	+ "echo 'exec 6<&1' >> exec" + job.getJobID() + ".sh\n"
               	+ "echo 'exec 1>>" + stdoutFileName + "' >> exec" + job.getJobID() + ".sh\n"
               	// STDERR = 7
               	+ "echo 'exec 7<&2' >> exec" + job.getJobID() + ".sh\n"
               	+ "echo 'exec 2>>" + stderrFileName + "' >> exec" + job.getJobID() + ".sh\n";

			String createExecuteShellFileFinish =
               	"while [ $? -eq 0 ]\n"
               	+ "do\n"
               	+ "  sleep 5\n"
               	+ "  qstat -f $JOB_ID &> /dev/null\n"
               	+ "done\n"
               	+ "echo\n";

			// substitute computeserver information to job
		    ForkComputeServer cs = (ForkComputeServer)job.getServer();

			// create $OS variable
			job.addVariable(new SingleVariable("$OS","string",cs.getOS()));

		    // The job keeps the remote working dir, which terminateLinux also removes.
		    job.setRemoteDir(remoteWorkingDir);

	    	File shellFile = new File(shellFileName);
			FileWriter out = null;

			StringBuffer fileOutputBuf = new StringBuffer();

			fileOutputBuf.append(initScript);

            // Skipped for NodeRequirement tasks, matching the dir wipe at 123.
            if (!(job.getTask() instanceof NodeRequirement)){
                fileOutputBuf.append(linkScript);
            }

			// if there are srb protocol stuff, add the get script
            srbScript = genSRBInitScript(job);
            if (srbScript.length()>0) {
                fileOutputBuf.append(srbScript);
                srbScript = "";
            }

            // The loop works on a clone of the task's command list.
            Vector commands = (Vector) job.getTask().getCommands().clone();
            // The variable table drives all $-substitution of paths, executables and arguments
            // below.
            Hashtable variables = job.getVariableValueTable();

            for(int i=0;i<commands.size();i++){
                String source = null;
                String destination = null;
                TaskCommand tc = (TaskCommand) commands.elementAt(i);
                String commandType = tc.getType();

                if(commandType.equalsIgnoreCase("copy")){
                    source = ((CopyCommand) tc).getSource();
                    destination = ((CopyCommand) tc).getDestination();
                    source = SubstituteCommand.substituteVariables(source,variables);
                    destination = SubstituteCommand.substituteVariables(destination,variables);

                    // A local source is uploaded now, before the script runs: a relative path is
                    // resolved against localInputDir, then staged to the dispatcher's input path
                    // under its bare file name, which the script then uses as filesrc.
                    if(!((CopyCommand)tc).isSourceRemote()) {
                        if(((CopyCommand)tc).isSourcePathRelative()){
                            source = BrokerUtil.combinePath(localInputDir, source);
                        }
						// Localfile:
						// full path in remote indicate localfile
						String srcfile = BrokerUtil.combinePath(dispatcher.getInputPath(),BrokerUtil.getFileName(source));	
                        dispatcher.stageInData(source, srcfile);
                        fileOutputBuf.append("filesrc=\"" + srcfile + "\" \n");
                    }else{
                        // Relative remote paths are made absolute against TMPDIRLOCAL, the remote
                        // working dir saved by the preamble.
                        String tmpsrc = source;
						// convert relative remote path to full path
                        if(((CopyCommand)tc).isSourcePathRelative()){
                            tmpsrc = BrokerUtil.combinePath("$TMPDIRLOCAL",tmpsrc);
                        }
                        fileOutputBuf.append("filesrc=\"" + tmpsrc + "\" \n");
                    }

                    if(!((CopyCommand)tc).isDestinationRemote()){
                        String tmpdest = destination;
                        // A relative local destination becomes the staging dir plus its file name
                        // on the remote side, and localWorkingDir plus the original path locally;
                        // for example "out/r.dat" is written remotely as <staging>/r.dat and
                        // fetched back to <localWorkingDir>/out/r.dat.
                        if(((CopyCommand)tc).isDestinationPathRelative()){
							// staging dir equivalent to the working dir of the machine
                            tmpdest = BrokerUtil.combinePath(dispatcher.getStagingDir(),BrokerUtil.getFileName(tmpdest));
                            logger.debug("tmpworking path of the dispatcher: "+dispatcher.getStagingDir());
							logger.debug("tmpdest: "+tmpdest);
                            destination = BrokerUtil.combinePath(localWorkingDir, destination);
                        }
                        // An absolute local destination is left unchanged, so the same path serves
                        // as the remote write target and as both ends of the stage-back pair.
                        source = tmpdest;
						// the full path in remote indicate it the destination is local
                        fileOutputBuf.append("filedest=\"" + tmpdest + "\"\n");
                        addStageBack(source, destination);
                    }else{
                        if(((CopyCommand)tc).isDestinationPathRelative()){
							// convert relative remote path to full path
                            destination = BrokerUtil.combinePath("$TMPDIRLOCAL",destination);
                        }
                        fileOutputBuf.append("filedest=\"" + destination + "\"\n");
                    }
                    // A local source was already uploaded, so it is copied with cp -rf; a remote
                    // source is moved with mv.
                    if(!((CopyCommand)tc).isSourceRemote()){
                        fileOutputBuf.append(stageInCopyCmdScript);
                    }else{
                        fileOutputBuf.append(stageOutCopyCmdScript);
                   }
				   fileOutputBuf.append(errorCodeScript + errorCheckScript
                        + copyErrMsgScript
						+ errorActionScript);
                } else if(commandType.equalsIgnoreCase("execute")){
                    String ex = ((ExecuteCommand) tc).getExecutable();
                    ex = SubstituteCommand.substituteVariables(ex,variables);

					// Build the command line
                    String tempCLI = "";
                    String tempArg = "";
					
					// obtain executable name
					tempCLI = ex;
                    Vector args = ((ExecuteCommand) tc).getArguments();
					// for each parameters
                    for(int ai=0;ai<args.size();ai++){
                        // An argument naming a known job variable is replaced by that variable's
                        // value; any other argument has its embedded variables substituted
                        // instead.
                        String argName = (String) args.get(ai);
                        String value = job.getVariableValue(argName);

                        if(value == null){
							// not variable
                            argName = SubstituteCommand.substituteVariables(argName,variables);
							tempArg = argName;
                        }else{
							// variable
							tempArg = value;
                        }

                        // An argument beginning with "srb" adds a fetch snippet ahead of the
                        // command and is reduced to its last path segment, e.g.
                        // "srb:/zone/home/data.txt" becomes "data.txt" on the command line.
                        if(tempArg.startsWith("srb")) {
                            srbScript = srbScript + genSRBGetScript(tempArg,
                                errorCodeScript + errorCheckScript + "echo SRB Sget error\n" + errorActionScript);
                            tempArg = tempArg.substring(tempArg.lastIndexOf('/')+1);
                        }
						tempCLI = tempCLI + " " + tempArg;
                    }

                    // The fetch snippets are flushed before the command line, so the fetched files
                    // exist when the command runs.
                    if (srbScript.length()>0) {
                        fileOutputBuf.append(srbScript);
                        srbScript = "";
                    }

					// Executables given relative to the current or parent dir are made executable
					// first, since uploaded or linked files may lack the execute bit.
					if (ex.startsWith("./") || ex.startsWith("../")) {
	                    fileOutputBuf.append("echo *Setting permissions for executable \n");
						fileOutputBuf.append("chmod u+x " + ex + "\n");
					}

                    fileOutputBuf.append("executable=\"" + ex + "\" \n");
                    fileOutputBuf.append(execMsgScript);
					// The full command line is the executable followed by each resolved argument,
					// separated by single spaces.
					fileOutputBuf.append(tempCLI + "\n");

                    fileOutputBuf.append(
                        errorCodeScript
                        + errorCheckScript
                        + execErrMsgScript
                        + errorActionScript);
                }
            }

			// The streams are restored and stdout and stderr are copied to the staging dir only
			// once, after all commands have succeeded; a failing step does the same through
			// errorActionScript.
			fileOutputBuf.append(returnOutputScript);
			// With the broker logger at debug level, the job dir is left on the remote host for
			// inspection.
			if (! Logger.getLogger("org.garritra.broker").isDebugEnabled()) {
				fileOutputBuf.append(cleanUPScript);
			}

			// opened only now, so a failure while building the script leaves no writer open
			out = new FileWriter(shellFile);
			out.write(fileOutputBuf.toString());
			out.close();

			// outputFile is built here as remoteWorkingDir, then thisJobDir, then the stdout file
			// name, and is passed to jobRunLinux.
			String outputFile = BrokerUtil.combinePath(remoteWorkingDir,BrokerUtil.combinePath(thisJobDir,stdoutFileName));

			// finally run
			jobRunLinux(shellFileName, job,outputFile);

		} catch (Exception e) {
			// run job failed handler
			handleFailedJobSubmission(job,e);
		}


	}

    public void terminate()
    {
        // Uses the same OS test as execute, so termination follows the branch that started the
        // job.
        if((job.getServer().getOS()).toLowerCase().indexOf("windows") != -1){
			terminateWindows();
		}
		else{
			terminateLinux();
		}
    }

    private void terminateWindows(){

    }

    private void terminateLinux()
    {
        try
        {
			// Cleanup
			if (! Logger.getLogger("org.garritra.broker").isDebugEnabled()) {
				// Clean up temporary shell file
				File shellFile = new File(BrokerUtil.combinePath(localWorkingDir, job.getJobID() + ".sh"));
				shellFile.delete();
			}

			// Send the kill remote command
			Dispatcher dispatcher = job.getServer().getDispatcher();
			// The handle is the PID parsed in jobRunLinux; kill -9 ends the shell without letting
			// it run its own cleanup.
			dispatcher.executeCmd("kill -9 " + (String)job.getJobHandle());

			// delete remote folder
			dispatcher.executeCmd( "rm -rf " + remoteWorkingDir);

		}
        catch(Exception e)
        {
            // Errors are only logged, so terminate never throws to its caller.
            if(logger.isDebugEnabled()){
                logger.debug("terminate() - cancelJob exception: " + e.getMessage());
            }
            else{
                logger.error("terminate() - cancelJob error:" + e.getMessage());
            }
        }
    }

    private void jobRunWindows(Job j)
    {

    }

	private void jobRunLinux(String shellFileName, Job j, String outputFile) {

		try {
			Dispatcher dispatcher = j.getServer().getDispatcher();

			logger.info("jobRun(String, Job) - Submitting job " + j.getJobID() + " to " + j.getServer().getHostname());
			// stage shell file to fork
			// the working directory is fork's initial path
			dispatcher.stageIn(shellFileName, BrokerUtil.getFileName(shellFileName));

			// Run the job

			logger.debug("execute: bash " + BrokerUtil.combinePath(dispatcher.getStagingDir(),BrokerUtil.getFileName(shellFileName)));
			// The script is uploaded under its bare file name and then run from the staging dir,
			// which the inline comment above treats as the dispatcher's initial working dir.
			dispatcher.executeCmd("bash " +  BrokerUtil.combinePath(dispatcher.getStagingDir(),BrokerUtil.getFileName(shellFileName)));

			/* Update PID */
			String jobHandleFile = "jobhandle." + j.getJobID();
			String localJobHandleFile = BrokerUtil.combinePath(localWorkingDir,jobHandleFile);
			// The job handle file appears only after the script has reached its waitScript line,
			// so its absence within the 30000 limit is treated as a failed submission.
			boolean submitSuccess = dispatcher.detectFile(jobHandleFile, 30000);
			if (!submitSuccess) {
				throw new Exception ("Could not detect job handle.");
			}
			dispatcher.stageOut(jobHandleFile, localJobHandleFile);
			BufferedReader br = new BufferedReader(new FileReader(localJobHandleFile));
			String ss = br.readLine();
			// The first line must exist and contain "ReportPID:"; otherwise submission fails.
			if (ss == null || ss.indexOf("ReportPID:") == -1) {
				submitSuccess = false;
			}
			br.close();

			if (!submitSuccess) {
	        	throw new Exception ("Could not get job handle. PID not found in the pid file!");
	        }
			// For example "ReportPID:4312" splits into ["ReportPID", "4312"]; only a purely
			// numeric second part is accepted as the handle.
			String[] pidParts = ss.split(":");
			if (pidParts.length < 2 || !pidParts[1].matches("\\d+")) {
				throw new Exception ("Could not get job handle. Invalid PID in the pid file!");
			}
			j.setJobHandle(pidParts[1]);
			logger.info("Job: " + j.getJobID() + " - handle:" + j.getJobHandle());
			/*system also need to know where's the status file at remote*/
			String queryScriptFile = "queryJobStatus.sh." + j.getJobID();
			String localQueryScriptFile = BrokerUtil.combinePath(localWorkingDir,queryScriptFile);
			String remoteQueryScriptFile = BrokerUtil.combinePath(dispatcher.getStagingDir(),queryScriptFile);
			String remoteQueryStatusFile = BrokerUtil.combinePath(dispatcher.getStagingDir(),"queryJobStatus-Result." + j.getJobID());
			FileWriter ps = new FileWriter(localQueryScriptFile);
			// The query script writes the matching ps line to the result file while the process
			// lives; once the PID has gone, grep matches nothing and the file is left empty.
			String queryScriptContent = "ps -p " +j.getJobHandle()+ "|grep " +j.getJobHandle()+ " > " + remoteQueryStatusFile;
			ps.write(queryScriptContent);
			ps.close();

			// The query script is uploaded to the staging dir beside its result file; any
			// exception in this method goes to the failed-submission handler.
			dispatcher.stageIn(localQueryScriptFile, remoteQueryScriptFile);
        }
        catch (Exception e) {
			// run job failed handler
			handleFailedJobSubmission(job,e);
		}
	}

}

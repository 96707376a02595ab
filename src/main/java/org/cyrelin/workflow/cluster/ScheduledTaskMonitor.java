package org.cyrelin.workflow.cluster;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.ExternalTaskMonitor;
import org.cyrelin.workflow.execution.InsufficientMemoryException;
import org.cyrelin.workflow.execution.JobKilledException;
import org.cyrelin.workflow.execution.ProcessFailureException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.tasks.ProgramType;

/**
 * Parent object for monitors of cluster jobs that are submitted to
 * a queuing system (SGE, LSF, Slurm, etc).
 */
public abstract class ScheduledTaskMonitor extends ExternalTaskMonitor
{
    /** Canonical name of the out of memory error class. */
    protected final static String OUT_OF_MEMORY_CLASS_NAME = OutOfMemoryError.class.getCanonicalName();
    
    /** Conventional exit code indicating the job script was not found. */
    protected final static int JOB_SCRIPT_NOT_FOUND = 127;    
    
    /** Conventional exit code indicating the job script was not executable. */
    protected final static int JOB_SCRIPT_BUSY = 126;
    
    /** Flag indicating success, where null means unknown. */
    protected Boolean successful;
    
    /** Flag indicating if the job has been run before. */
    protected boolean runAttempted;
    
    /** 
     * Number of iterations to allow absence of output files before 
     * assuming failure.
     */
    protected int totalOutputFileGraceIterations = 3;
    
    /** The number of iterations left before we give up waiting for files. */
    protected int outputFileGraceIteration;
    
    
    //-------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public ScheduledTaskMonitor()
    {
    }
    
    
    //-------------------------------------------------------------------------
    public void setNumberOfGraceIterations( Integer iterations )
    {
        // A null argument leaves the current count unchanged, which is 3 unless set earlier.
        if ( iterations != null )
        {
            if ( iterations < 0 )
            {
                logger.warn( "Grace iterations must be positive. Defaulting to 1." );
                totalOutputFileGraceIterations = 0;
            }
            
            else if ( iterations > 30 )
            {
                logger.warn( "An grace iteration count of " + iterations + " is not sensible. Defaulting to 30." );
                totalOutputFileGraceIterations = 30;
            }
            
            else
                totalOutputFileGraceIterations = iterations;
        }
    }
    
    
    //-------------------------------------------------------------------------
    @Override
    public boolean failedBecauseOfMemory()
    {
        // A memory failure is recognised only by the type of the recorded failure.
        return (getFailure() instanceof InsufficientMemoryException);
    }
    
    
    //-------------------------------------------------------------------------
    @Override
    public long getMemoryToReserve()
    {
        long memory = currentMemoryKilobytes;
        // The reservation always covers the heap that setJvmMemoryRequirements gives the JVM plus
        // the JVM overhead. With an overhead of 100000 KB on a first attempt at 250000 KB, 350000
        // is reserved and the heap is 250000. On a later attempt at 250000, 350000 is reserved and
        // the heap stays 250000. At 400000, only 400000 is reserved and the heap drops to 300000.
        if ( task.getDescriptor().getProgram().getType() == ProgramType.EXTERNAL_JAVA &&
             (
                // Always request more RAM on the first attempt at running the job.
                !memoryIncreased ||

                 // On later attempts, if the memory needed is greater than three times the JVM
                 // overhead, the original request will have included the JVM overhead.
                 // Add it again on to make sure the process isn't too small. 
                 // Late additions of JVM overhead can happen if memory increases are faster
                 // than the disparity between the JVM overhead and the original request.
                 // This means memoryIncreased got set to true but the overhead wasn't added.
                 memory < ( 3 * jvmOverheadKilobytes ) 
             ) ) 
            memory += jvmOverheadKilobytes;
        return memory;
    }
    
    
    //-------------------------------------------------------------------------
    @Override
    protected void setJvmMemoryRequirements()
    {
    	// This subtracts the JVM overhead if the task has increased its memory allocation.
        long currentMemory = currentMemoryKilobytes;
        // This uses the same three-times-overhead threshold as getMemoryToReserve, and the two
        // must change together so the heap plus overhead never exceeds the reservation.
        if ( memoryIncreased && currentMemory >= ( 3 * jvmOverheadKilobytes ) )
            currentMemory -= jvmOverheadKilobytes;
    	
        // Construction as below rounds the values up to whole units.
    	
        long currentMemoryMb = ( currentMemory + (1024L - 1L) ) / 1024L;
        String currentMemoryString = currentMemoryMb + "m";
        // The argument is already a String, so MessageFormat inserts it unchanged. Passing the
        // long itself would apply locale number formatting, such as "2,048". The single {0} makes
        // -Xms equal -Xmx.
        String memoryArgs = MessageFormat.format( "-Xms{0} -Xmx{0}", currentMemoryString );
        
        pipelineConfig.setVariable( "jvmMemoryArguments", memoryArgs );
        pipelineConfig.setVariable( "task.javamemory.kb", currentMemory );
        pipelineConfig.setVariable( "task.javamemory.mb", currentMemoryMb );
        pipelineConfig.setVariable( "task.javamemory.gb", (currentMemory + (1024L * 1024L - 1L)) / (1024L * 1024L) );
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * Return a reference to the shell file built for submitting the job.
     */
    public File getShellFile()
    {
        return shellFile;
    }
    
    
    //-------------------------------------------------------------------------
    public void setErrorOutput( String out )
    {
        errorOut = out;
    }
    
    
    //-------------------------------------------------------------------------
    @Override
    public void fail( Throwable cause )
    {
        super.fail( cause );
    }
    
    
    //-------------------------------------------------------------------------
    @Override
    protected void reset() throws ExecutionException
    {
        super.reset();
        successful = null;
        exitCode = null;
        setJobId( null );
    }
    
    
    //-------------------------------------------------------------------------
    @Override
    protected synchronized TaskMonitor.TestForSuccessResult testForSuccess()
    {
        TaskMonitor.TestForSuccessResult result;
        
        // A known outcome takes precedence over examining the output files.
        if ( successful != null )
        {
            // The outcome is decided here only once successful has been set. While it is null, the
            // subclass examines the output files.
            result = successful
                   ? TaskMonitor.TestForSuccessResult.SUCCESS
                   : TaskMonitor.TestForSuccessResult.FAILURE;
        }
        else
        {
            if ( isExternalJavaProgram() )
                result = testForSuccessExternalJavaTask();
            else
                result = testForSuccessRegularTask();
        }
        
        return result;
    }
    
    
    /**
     * The test for success method implemented by subclasses when
     * the running task is not declared to be a Java program.
     */
    protected abstract TaskMonitor.TestForSuccessResult testForSuccessRegularTask();
    
    
    /**
     * The test for success method implemented by subclasses when
     * the running task is declared to be an external Java program.
     */
    protected abstract TaskMonitor.TestForSuccessResult testForSuccessExternalJavaTask();
    
    
    //-------------------------------------------------------------------------
    @Override
    public void run()
    {
        // Start the task executing on the cluster, but finish as soon as possible.
        
        switch( getStatus() )
        {
            // Only these states block a run. Any other status, such as one before the first run,
            // goes ahead.
            case RUNNING:
            case COMPLETE:
            case FINALISED:
                logger.error( "Cannot re-run an external process monitor. State is " + getStatus() );
                return;
                
            default:
                break;
        }
        
        // This runs before the job name check, so even a rejected run clears the old failure and
        // restores the full grace allowance.
        initialiseForRun();
        
        String program = task.getDescriptor().getProgram().getExecutable();
        try
        {
            // The job name must be set before the job can be submitted.
            if ( getJobName() == null )
                throw new ExecutionException( task, "jobName has not been set. Cannot start the job until it is." );
            
            createCommandLine();

            if ( logger.isInfoEnabled() )
            {
                logger.info( "Submitting task to cluster:\n"+ commandLineString );
            }

            submit();
            
            // RUNNING is set only after submit returns. Every exception path instead records a
            // failure and sets COMPLETE.
            setStatus( ExecutionStatus.RUNNING );
        }
        catch ( InterruptedException e )
        {
            logger.error( "Job submission interrupted for " + task );
            fail( e );
            setStatus( ExecutionStatus.COMPLETE );
        }
        catch ( IOException e )
        {
            fail( e );
            setStatus( ExecutionStatus.COMPLETE );
        }
        catch ( ExecutionException e )
        {
            fail( e );
            setStatus( ExecutionStatus.COMPLETE );
        }
        catch ( Throwable e )
        {
            logger.error( "An exception occurred while submitting job for {}: ", program, e );
            fail( e );
            setStatus( ExecutionStatus.COMPLETE );
        }
    }
    
    
    //-------------------------------------------------------------------------
    protected void initialiseForRun()
    {
        clearFailure();
        successful = null;
        runAttempted = true;
        
        // Restoring the counter on every run gives each retry the full number of grace polls.
        outputFileGraceIteration = totalOutputFileGraceIterations;
    }
    
    
    //-------------------------------------------------------------------------
    protected void submit() throws IOException, ExecutionException, InterruptedException
    {
        try
        {
            writeShellFile();
            
            // Output and error files already set are kept across submissions. Only missing ones
            // are created.
            if ( outputFile == null )
                resetOutputFile();
            if ( errorFile == null )
                resetErrorFile();
        }
        catch ( IOException e )
        {
            String program = task.getDescriptor().getProgram().getExecutable();
            logger.error( "Failed to write shell script file for " + program, e );
            throw e;
        }
        
        // This is outside the try, so its IOExceptions are not logged as shell script write
        // failures.
        submitToJobTracker();
    }
    
    
    //-------------------------------------------------------------------------
    protected abstract void submitToJobTracker() throws IOException, ExecutionException, InterruptedException;
    
    
    //-------------------------------------------------------------------------
    /**
     * Test if the given exit code indicates the job failed because it tried to 
     * execute on the node before the file system could show it.
     * 
     * @param exitCode Integer exit code from the job.
     * 
     * @return true if the exit code indicate the file system was too slow 
     *         and the job should be run again, false if the exit code is
     *         something else.
     */
    protected boolean failedBecauseOfSlowFileSystem( int exitCode )
    {
        // Exit code 126 happens when the compute node tried to execute the job
        // script while the shared file system on which it lives still had it tied up.
        // The job should simply be run again.
        if ( exitCode == JOB_SCRIPT_BUSY )
        {
            logger.warn( "Job {} tried to execute while file system tied up the command script on the compute node.", jobId );
            return true;
        }
        
        if ( exitCode == JOB_SCRIPT_NOT_FOUND )
        {
            logger.debug( "Have exit code {}, indicating file not found.", JOB_SCRIPT_NOT_FOUND );
            
            // Exit code 127 is file not found, but this can mean a command is legitimately missing
            // from the user's own code.
            // So examine the error file to see if it is the pipeline script file that is missing.
            
            if ( errorFile != null )
            {
                // A missing error file leaves the cause in doubt, so a retry is preferred over
                // reporting a script error.
                if ( ! errorFile.exists() )
                {
                    logger.debug( "Error file {} not found. Cannot check if it's a missing pipeline file or an actual error from the script.", errorFile.getAbsolutePath() );
                    logger.debug( "Will indicate a missing pipeline script file so things are retried, given the doubt." );
                    return true;
                }
                else
                {
                    // The script path is quoted, so characters such as dots in it match literally.
                    // Only the first line of the error file is examined.
                    Pattern missingPipelineScriptPattern = Pattern.compile( "^.*\\Q" + shellFile.getAbsolutePath() + ": No such file or directory\\E$" );
                    LineNumberReader reader = null;
                    try
                    {
                        reader = new LineNumberReader( new FileReader( errorFile ) );
                        
                        // The message may have a prefix before the script path,
                        // so anything is allowed at the start of the line.
                        
                        String line = reader.readLine();
                        if ( line == null )
                            return false; // shouldn't happen
                        
                        if ( ! missingPipelineScriptPattern.matcher( line ).matches() )
                        {
                            logger.debug( "Looks like job {} failed because of a command not found error from within the script {}, not a missing pipeline script file.", jobId, shellFile.getName() );
                            logger.debug( line );
                            return false;
                        }
                        
                        logger.warn( "Job {} tried to execute before the file system made the command script visible on the compute node.", jobId );
                        return true;
                    }
                    catch ( IOException e )
                    {
                        // A read failure is also resolved in favour of a retry.
                        logger.warn( "Could not read error file {} to check for missing pipeline script. Will suggest a retry.", errorFile.getAbsolutePath() );
                        return true;
                    }
                    finally
                    {
                        IOUtils.closeQuietly( reader );
                    }
                }
            }
            
            // This is also reached when errorFile is null, and it falls through to return false.
            logger.debug( "There is no error file set. Assuming the error is an error in the script rather than a missing script file." );
        }
        
        return false;
    }
    

    //-------------------------------------------------------------------------
    /**
     * Resubmit a task when the file system was too slow to see the script when
     * the job got to execute.
     */
    protected void resubmitOnSlowFileSystem()
    {
        try
        {
            // Reset the task so it's ready to be submitted again.
            reset();
        }
        catch (ExecutionException e)
        {
            logger.error( "Have an error when preparing task {} for another go after slow file system failure:", getName(), e );
            logger.error( "{} will not be submitted again.", getName() );
            successful = false;
            fail( e );
            return;
        }

        try
        {
            // The shell file probably exists if the job ran, so try again with that.
            if ( ! shellFile.exists() )
                writeShellFile();
            
            submitToJobTracker();    
        }
        catch ( InterruptedException e )
        {
            successful = false;
            fail( e );
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return;
        }
        catch (Exception e)
        {
            logger.error( "Have an error when submitting task {} for another go after slow file system failure:", getName(), e );
            logger.error( "{} will not be submitted again.", getName() );
            successful = false;
            fail( e );
            return;
        }
    }
    

    //-------------------------------------------------------------------------
    /**
     * Method called whenever the job monitor determines the job has completed
     * for any reason, public or internal.
     * 
     * @return true if the job actually completed, false if not decided either way yet.
     */
    public abstract boolean jobCompleted( JobResult result );
    
    
    //-------------------------------------------------------------------------
    protected boolean handleJobCompletedResult( TaskMonitor.TestForSuccessResult testResult )
    {
        switch ( testResult )
        {
            case UNKNOWN:
                // The counter is decremented before the test, so with the default of 3 the first
                // three UNKNOWN results wait another cycle (counter 2, 1, 0) and the fourth gives
                // -1 and forces failure. That makes totalOutputFileGraceIterations + 1 polls in
                // all, which the message below reports.
                if ( --outputFileGraceIteration >= 0 )
                {
                    logger.warn( "Job " + jobId + " completed, but the final outcome cannot be determined from the output files. Wait for another checking cycle." );
                    return false;
                }
                
                // Otherwise, we're out of chances, leave this fall through in the FAILURE case below.
                logger.error( "The final state of job " + jobId 
                            + " cannot be determined, as its output files still do not exist after " 
                            + (totalOutputFileGraceIterations + 1) + " polls. Failure must be assumed." );
                logger.error( "The error file was expected to be " + errorFile.getAbsolutePath() );
                
            // UNKNOWN reaches here only after the grace polls are spent. The testResult check
            // below tells the two cases apart.
            case FAILURE:
                // Default failure message.
                // This is designed to make it clear to the user the task has failed and what is the default
                // error message. It gets wrapped into the exception.
                StringBuilder message = new StringBuilder();
                message.append( "Task " ).append( task.getName() ).append( " failed. " );
                message.append( "Exit code = " ).append( (exitCode == null ? "unknown" : exitCode) ).append( "." );
                
                if ( testResult == TaskMonitor.TestForSuccessResult.UNKNOWN )
                {
                    message.append( '\n' );
                    message.append( "No output files exist, so cannot determine the final job state. Forced to assume failure.\n" );
                    message.append( "Information should have been found in " + outputFile.getAbsolutePath() + "\n" );
                    message.append( "or " + errorFile.getAbsolutePath() );
                }
                else
                {
                    StringBuilder processErrorOut = null;
                    LineNumberReader reader = null;
                    
                    try
                    {
                        if ( ! errorFile.exists() )
                        {
                            message.append( "\nNo error output (" ).append( errorFile.getAbsolutePath() ).append( ")." );
                        }
                        else if ( errorFile.length() != 0 )
                        {
                            reader = new LineNumberReader( new FileReader( errorFile ) );
                            processErrorOut = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null)
                            {
                                // The following is to prevent monster error messages from filling everything up. 
                                if (reader.getLineNumber() == 300)
                                {
                                    message.append("<truncated>\n");
                                    break;
                                }
                                processErrorOut.append(line).append('\n');
                            }
                        }
                        else
                        {
                            message.append( "\nNo additional information - error output file is empty." );
                        }
                    }
                    catch (IOException ex)
                    {
                        // If there is a problem reading the errors, there's not much we can do to recover,
                        // so just ignore it.
                    }
                    finally
                    {
                        IOUtils.closeQuietly( reader );
                    }

                    // Blank error output is stored as null. processErrorOut stays null when the
                    // error file is missing or empty, or when reading fails before it is created.
                    errorOut = processErrorOut == null ? null : StringUtils.trimToNull( processErrorOut.toString() );
                }

                // Record a process failure unless an execution failure is already recorded.
                if ( hasFailure() )
                {
                    try
                    {
                        // Rethrow to dispatch on the type of the existing failure.
                        throw getFailure();
                    }
                    catch ( ExecutionException e )
                    {
                        // Ignore this. We already know there was a failure.
                    }
                    catch ( Throwable t )
                    {
                        // A failure that is not an ExecutionException is kept as the cause of the
                        // new process failure, so it is not lost.
                        Exception newFailure = new ProcessFailureException( task, message.toString(), null, errorOut );
                        newFailure.initCause( t );
                        fail( newFailure, true );
                    }
                }
                else
                {
                    Exception newFailure = new ProcessFailureException( task, message.toString(), null, errorOut );
                    fail( newFailure, true );
                }
                break;
                
            case SUCCESS:
                break;
        }
        
        // This check runs whatever the test result was, including SUCCESS. When a resubmission
        // happens, the status is left as it is rather than COMPLETE, yet the method still returns
        // true.
        if ( exitCode != null && failedBecauseOfSlowFileSystem( exitCode ) )
        {
            resubmitOnSlowFileSystem();
        }
        else
        {
            setStatus( ExecutionStatus.COMPLETE );
        }
        return true;
    }
    
    
    //-------------------------------------------------------------------------
    public void killed()
    {
        successful = Boolean.FALSE;

        fail( new JobKilledException( task, "Job killed" ) );
        
        // A killed job ends COMPLETE with a JobKilledException recorded as its failure.
        setStatus( ExecutionStatus.COMPLETE );
    }

}

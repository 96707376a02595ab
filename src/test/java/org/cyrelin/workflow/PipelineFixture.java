package org.cyrelin.workflow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Writes pipeline and task descriptor files into a temporary folder and runs
 * them as a user does, through {@link PipelineRunner#run(String[])}, keeping
 * what the run prints.
 */
public abstract class PipelineFixture
{
    /**
     * Removed after each test, along with the scripts written into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The folder, given to every run as ${dir}. */
    protected String dir;

    /** What the last run printed to System.out. */
    protected String printed;

    /**
     * The tmpdir from before this test, put back after it.
     */
    private String tmpdir;

    /**
     * Sends the shell scripts the runs write into the folder, so they go with it.
     */
    @Before
    public void keepScriptsInFolder() throws IOException
    {
        dir = folder.getRoot().getPath();
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", folder.newFolder("scripts").getPath());
    }

    @After
    public void restoreTmpdir()
    {
        // Without this, later tests in the same JVM would write their scripts into a deleted
        // folder.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    protected void write(String name, String text) throws IOException
    {
        FileUtils.writeStringToFile(new File(dir, name), text, StandardCharsets.UTF_8);
    }

    protected String read(String name) throws IOException
    {
        // Trimmed, so the newline that echo writes does not count in comparisons.
        return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8).trim();
    }

    /**
     * Writes NAME.xml, the descriptor of a bash command line with the given
     * argument, input and output declarations.
     */
    protected void commandLine(String name, String executable, String declarations) throws IOException
    {
        // The text goes into the XML unescaped, so names, commands and declarations must not break
        // the markup with '<', '&' or '"'.
        write(name + ".xml", "<taskDescriptor name=\"" + name + "\"><program type=\"commandLine\" shell=\"bash\">" +
                             "<executable>" + executable + "</executable></program>" + declarations + "</taskDescriptor>");
    }

    protected static String task(String name, String type, String body)
    {
        return "<task name=\"" + name + "\" type=\"" + type + "\">" + body + "</task>";
    }

    /** An output "out" written to the file of that name in the folder. */
    protected static String out(String file)
    {
        return "<output name=\"out\"><file>${dir}/" + file + "</file></output>";
    }

    /**
     * Writes pipeline.xml, a pipeline "p" of the given tasks, and runs it with
     * dir and the given variables.
     * @return the exit code.
     */
    protected int run(String tasks, String... variables) throws IOException
    {
        write("pipeline.xml", "<pipeline name=\"p\">" + tasks + "</pipeline>");
        // The pipeline file comes first, then variables as name=value. dir is always given.
        return start(ArrayUtils.addAll(new String[] {dir + "/pipeline.xml", "dir=" + dir}, variables));
    }

    /**
     * Starts the program with the arguments, capturing what it prints.
     * @return the exit code.
     */
    protected int start(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so output is in the buffer even when the run throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try
        {
            return PipelineRunner.run(args);
        }
        finally
        {
            // Restored and read in finally, so a run that throws still leaves System.out as it was
            // and printed set.
            System.setOut(out);
            printed = buffer.toString(StandardCharsets.UTF_8);
        }
    }
}

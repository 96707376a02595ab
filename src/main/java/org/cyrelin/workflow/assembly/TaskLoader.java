package org.cyrelin.workflow.assembly;

import java.io.File;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * Reads task descriptor files.
 */
public class TaskLoader
{
    /**
     * A variable reference: ${name}, or ${@name} for an environment variable or
     * system property. Group 1 is the qualifier ("@" or empty), group 2 the name.
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(@?)([\\w.\\-]+)\\}");

    /**
     * Built once and shared by every load.
     */
    private final JAXBContext context;

    public TaskLoader() throws JAXBException
    {
        context = JAXBContext.newInstance(TaskDescriptor.class);
    }

    /**
     * @param directory the folder that holds the pipeline file.
     * @param type the task type.
     * @return the descriptor read from TYPE.xml in the folder, or null when there is no such file.
     */
    public TaskDescriptor loadTaskDescriptor(File directory, String type) throws JAXBException
    {
        File file = new File(directory, type + ".xml");
        // A missing file or a folder of that name gives null. A file that exists but does not
        // parse throws JAXBException.
        if (!file.isFile())
        {
            return null;
        }
        return (TaskDescriptor) context.createUnmarshaller().unmarshal(file);
    }
}

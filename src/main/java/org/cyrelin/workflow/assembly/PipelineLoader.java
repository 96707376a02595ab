/*
 * Unmarshals a pipeline file with JAXB and links each task, and every task nested in it, to a
 * TaskDescriptor. It then links each argument, input and output to the descriptor entry of the
 * same name. foreach, argumentLoop and innerPipeline tasks get descriptors built here. Other tasks
 * get TYPE.xml from TaskLoader, read from the pipeline file's folder. A task whose descriptor file
 * is missing is logged and given MisconfiguredTask's descriptor, and loading goes on.
 */
package org.cyrelin.workflow.assembly;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.tasks.ArgumentLoopTask;
import org.cyrelin.workflow.tasks.ForEachTask;
import org.cyrelin.workflow.tasks.InnerPipelineTask;
import org.cyrelin.workflow.tasks.MisconfiguredTask;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.ArgumentLoop;
import org.cyrelin.workflow.xml2.pipeline.ForEach;
import org.cyrelin.workflow.xml2.pipeline.InnerPipeline;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;
import org.cyrelin.workflow.xml2.tasks.Descriptor;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.InputDescriptor;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads a pipeline file and joins each of its tasks, arguments, inputs and
 * outputs to its descriptor.
 */
public class PipelineLoader
{
    private final Logger logger = LoggerFactory.getLogger(PipelineLoader.class);

    /**
     * Built once for the Pipeline class; each load makes its own unmarshaller from it.
     */
    private final JAXBContext context;

    @Autowired
    private TaskLoader taskLoader;

    public PipelineLoader() throws JAXBException
    {
        context = JAXBContext.newInstance(Pipeline.class);
    }

    /**
     * Loads the configuration's pipeline file and makes its specialisation set
     * the configuration's current one.
     */
    public Pipeline loadPipeline(PipelineConfig config) throws JAXBException
    {
        // The path may hold variable references, so it is expanded first. Making it absolute
        // ensures getParentFile gives the folder even for a bare name such as "p.xml".
        File file = new File(config.formatString(config.getPipelineFile())).getAbsoluteFile();
        Pipeline pipeline = (Pipeline) context.createUnmarshaller().unmarshal(file);
        config.setCurrentSpecialisationSet(pipeline.getSpecialisationSet());
        // Nested tasks at every depth look up descriptors in this same folder.
        assignDescriptors(pipeline, file.getParentFile());
        return pipeline;
    }

    private void assignDescriptors(TaskContainer container, File directory) throws JAXBException
    {
        for (Task task : container.getTasks())
        {
            TaskDescriptor descriptor;
            if (task instanceof ForEach)
            {
                descriptor = makeInbuiltDescriptor("foreach", ForEachTask.class);
                Input loopInput = ((ForEach) task).findLoopInput();
                if (loopInput != null)
                {
                    // The loop input is declared as MULTIPLE only when the foreach names one, so a
                    // foreach without it gets no such input.
                    descriptor.getInputs().add(new InputDescriptor(loopInput.getName(), Fileset.MULTIPLE));
                }
            }
            else if (task instanceof ArgumentLoop)
            {
                descriptor = makeInbuiltDescriptor("argumentLoop", ArgumentLoopTask.class);
                // The loop argument is added as STRING_LIST under the name the task gives it.
                descriptor.getArguments().add(new ArgumentDescriptor(((ArgumentLoop) task).getLoopArgumentName(),
                                                                     ArgumentType.STRING_LIST));
            }
            else if (task instanceof InnerPipeline)
            {
                descriptor = makeInbuiltDescriptor("innerPipeline", InnerPipelineTask.class);
            }
            else
            {
                descriptor = taskLoader.loadTaskDescriptor(directory, task.getType());
                if (descriptor == null)
                {
                    logger.error("There is no task descriptor " + task.getType() + ".xml in " + directory +
                                 " for task " + task.getName() + ".");
                    // Loading continues: the task keeps a descriptor, and its arguments, inputs
                    // and outputs are matched against this one.
                    descriptor = MisconfiguredTask.makeDescriptor();
                }
            }
            if (task.getType() == null)
            {
                // A task with no type takes its descriptor's name, such as "foreach" for a
                // ForEach.
                task.setType(descriptor.getName());
            }
            task.setDescriptor(descriptor);
            for (Argument a : task.getArguments())
            {
                // A name the descriptor does not declare gets a null descriptor.
                a.setDescriptor(find(descriptor.getArguments(), a.getName()));
            }
            for (Input i : task.getInputs())
            {
                i.setDescriptor(find(descriptor.getInputs(), i.getName()));
            }
            for (Output o : task.getOutputs())
            {
                o.setDescriptor(find(descriptor.getOutputs(), o.getName()));
            }
            // Recurses so that tasks inside this task get their descriptors too.
            assignDescriptors(task, directory);
        }
    }

    private TaskDescriptor makeInbuiltDescriptor(String name, Class<?> taskClass)
    {
        TaskDescriptor td = new TaskDescriptor(name, ProgramType.INBUILT);
        // Built-in descriptors name the task class as their executable.
        td.getProgram().setExecutable(taskClass.getName());
        return td;
    }

    private static <D extends Descriptor> D find(List<D> descriptors, String name)
    {
        for (D d : descriptors)
        {
            // The first entry with the name wins; a null name matches nothing and gives null.
            if (d.getName().equals(name))
            {
                return d;
            }
        }
        return null;
    }
}

/*
 * Checks that loading a pipeline gives every task a descriptor and every argument, input and
 * output the descriptor of its own name. The test writes one task descriptor and a pipeline into a
 * temporary folder, then loads it through the PipelineLoader bean of a startup Spring context. The
 * pipeline mixes a plain task, a foreach, an argumentLoop, an innerPipeline and a task of unknown
 * type. The test then walks the nested tasks. Inbuilt container tasks are expected to get
 * descriptors naming their implementing class. A task of unknown type is expected to get one
 * naming MisconfiguredTask instead of making the load fail.
 */
package org.cyrelin.workflow.assembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.tasks.ArgumentLoopTask;
import org.cyrelin.workflow.tasks.ForEachTask;
import org.cyrelin.workflow.tasks.InnerPipelineTask;
import org.cyrelin.workflow.tasks.MisconfiguredTask;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskContainer;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.AbstractApplicationContext;

public class PipelineLoaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void givesEveryTaskAndVariableItsDescriptor() throws Exception
    {
        File dir = tmp.newFolder("p");
        // Only this one descriptor file exists, so every task type other than copy must be either
        // inbuilt or, like nosuch, unknown.
        FileUtils.writeStringToFile(new File(dir, "copy.xml"),
            "<taskDescriptor name='copy'><program type='commandLine'><executable>cp</executable></program>"
            + "<argument name='mode'/><input name='src'/><output name='dst'/></taskDescriptor>",
            StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "pipeline.xml"),
            "<pipeline name='demo'><specialisationSet name='s'><specialisation name='a'/></specialisationSet>"
            + "<task name='t1' type='copy'><arg name='mode'>-p</arg><input name='src'><file>a</file></input>"
            + "<output name='dst'><file>b</file></output></task>"
            + "<foreach name='each'><input name='text'><file pattern='regex'>d/(\\w+)\\.txt</file></input>"
            + "<task name='t2' type='copy'><input name='src'><file>c</file></input></task></foreach>"
            + "<argumentLoop name='loop' loopArgument='n'><arg name='n'>1,2</arg>"
            + "<task name='t3' type='copy'><output name='dst'><file>e</file></output></task></argumentLoop>"
            + "<innerPipeline name='inner' configuration='inner.xml'/>"
            + "<task name='bad' type='nosuch'/></pipeline>",
            StandardCharsets.UTF_8);
        PipelineConfig config = new PipelineConfig();
        config.setVariable("dir", dir.getPath());
        // The path holds ${dir}, so loading depends on the variable set just above being expanded
        // in the pipeline file name.
        config.setPipelineFile("${dir}/pipeline.xml");

        Pipeline pipeline;
        // The context is closed as soon as loading ends; the assertions below only read the
        // returned Pipeline objects.
        try (AbstractApplicationContext context = ApplicationContextFactory.createStartupApplicationContext())
        {
            pipeline = context.getBean(PipelineLoader.class).loadPipeline(config);
        }

        // Loading puts the pipeline's own specialisation set on the config: assertSame requires
        // the same object, not an equal copy.
        assertSame(pipeline.getSpecialisationSet(), config.getCurrentSpecialisationSet());
        assertEquals("a", config.getCurrentSpecialisationSet().getSpecialisations().get(0).getName());
        Map<String, Task> tasks = new HashMap<>();
        collect(pipeline, tasks);
        // Seven because collect recurses: t1, each, t2 inside each, loop, t3 inside loop, inner
        // and bad.
        assertEquals(7, tasks.size());
        for (String name : new String[] { "t1", "t2", "t3" })
        {
            assertEquals("copy", tasks.get(name).getDescriptor().getName());
            assertEquals(ProgramType.COMMAND_LINE, tasks.get(name).getDescriptor().getProgram().getType());
        }
        assertInbuilt(ForEachTask.class, tasks.get("each"));
        assertEquals("foreach", tasks.get("each").getType());
        // The foreach input text gets a descriptor of plurality MULTIPLE, to go with its regex
        // file pattern.
        assertEquals(Fileset.MULTIPLE, tasks.get("each").getInputs().get(0).getDescriptor().getPlurality());
        assertInbuilt(ArgumentLoopTask.class, tasks.get("loop"));
        // The loop argument n, given as 1,2, is typed as a string list.
        assertEquals(ArgumentType.STRING_LIST, tasks.get("loop").getArgument("n").getDescriptor().getType());
        assertInbuilt(InnerPipelineTask.class, tasks.get("inner"));
        // A type with no descriptor does not stop loading; the task gets a descriptor whose
        // executable names MisconfiguredTask.
        assertEquals(MisconfiguredTask.class.getName(), tasks.get("bad").getDescriptor().getProgram().getExecutable());
    }

    /**
     * Inbuilt tasks are told apart by program type INBUILT and identified by the fully qualified
     * class name held as the executable.
     */
    private static void assertInbuilt(Class<?> taskClass, Task task)
    {
        assertEquals(ProgramType.INBUILT, task.getDescriptor().getProgram().getType());
        assertEquals(taskClass.getName(), task.getDescriptor().getProgram().getExecutable());
    }

    /** Maps every task by name, checking that each variable has the descriptor of its own name. */
    private static void collect(TaskContainer container, Map<String, Task> tasks)
    {
        for (Task task : container.getTasks())
        {
            // Names are unique in this pipeline, so put never overwrites and the map size counts
            // every task reached.
            tasks.put(task.getName(), task);
            for (Argument a : task.getArguments())
                assertEquals(a.getName(), a.getDescriptor().getName());
            for (Input i : task.getInputs())
                assertEquals(i.getName(), i.getDescriptor().getName());
            for (Output o : task.getOutputs())
                assertEquals(o.getName(), o.getDescriptor().getName());
            // Each Task is passed on as a TaskContainer, so the children of foreach and
            // argumentLoop are reached at any depth.
            collect(task, tasks);
        }
    }
}

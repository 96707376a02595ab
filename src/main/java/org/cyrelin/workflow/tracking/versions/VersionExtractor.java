package org.cyrelin.workflow.tracking.versions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.execution.ArgumentConversionException;
import org.cyrelin.workflow.execution.ExpressionExpansionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.UndefinedTaskVariableException;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for classes that extract version information from an
 * external step of a task.
 */
public abstract class VersionExtractor
{
    /** Pattern to match variables in the executable lines. */
    protected static final Pattern VARIABLE_PATTERN = TaskLoader.VARIABLE_PATTERN;

    /** Character set UTF-8. */
    protected static final Charset UTF8 = Charset.forName("UTF-8");

    /** Logger. */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Constructs a new abstract version extractor.
     */
    protected VersionExtractor()
    {
    }

    /**
     * Extracts version information for a task.
     * @param task  The task specified in the pipeline.
     * @param version  Details of how to get some information.
     * @param config  The pipeline configuration.
     * @return Version information.
     */
    public abstract Versions extractVersion(Task task, ProgramVersion version, PipelineConfig config);

    /**
     * Expands an expression. This is generally used for expanding an executable path that
     * contains variables.
     * @param task  The task being worked out,
     * @param expression  The expression to expand.
     * @param pipelineConfig  Pipeline configuration object.
     * @return The command line to use to fetch version information.
     * @throws UndefinedTaskVariableException  If a variable is used in an expressions
     *                         that has not been declared in the task and the descriptor
     *                         indicates that the variable must be defined.
     * @throws ArgumentConversionException  If an argument cannot be converted to the
     *                         type specified in the descriptor file.
     * @throws ExpressionExpansionException  If any errors occurred when expanding strings
     *                         using their expressions.
     */
    protected String expandExpression(Task task, String expression, PipelineConfig pipelineConfig)
    throws UndefinedTaskVariableException, ArgumentConversionException, ExpressionExpansionException
    {
        Map<String,Object> arguments = new HashMap<>();
        // Missing variables only produce warnings here; undefined ones are handled per descriptor
        // below.
        TaskMonitor.extractArgumentValues(pipelineConfig, task, arguments, logger, MissingVariableBehaviour.WARNING);

        Map<String,ArgumentDescriptor> variableDescs = new HashMap<>();
        Map<String,Argument> variableDefs = new HashMap<>();
        Map<String,Object> variableValues = new HashMap<>();
        Set<String> knownArguments = new HashSet<>();

        // If the task lists an argument name more than once, only the first Argument is kept as
        // its definition. The value comes from the map filled above.
        for (Argument arg : task.getArguments()) {
            if (!knownArguments.contains(arg.getName())) {
                variableValues.put(arg.getName(), arguments.get(arg.getName()));
                variableDefs.put(arg.getName(), arg);
                knownArguments.add(arg.getName());
            }
        }

        for (ArgumentDescriptor desc : task.getDescriptor().getArguments()) {
            variableDescs.put(desc.getName(), desc);
        }

        // Matcher.appendReplacement writes into a StringBuffer. 4096 is only an initial capacity.
        StringBuffer commandLineWriter = new StringBuffer(4096);
        StringBuilder valueBuilder = new StringBuilder();
        Matcher matcher = VARIABLE_PATTERN.matcher(expression);
        while (matcher.find()) {
            // Group 1 is the qualifier and group 2 the variable name.
            String qualifier = matcher.group(1);
            String variable = matcher.group(2);
            // A qualifier of @ means this should read an environment variable.
            if ("@".equals(qualifier)) {
                // An environment variable takes precedence over a system property of the same
                // name. With neither, expansion fails.
                String value = System.getenv(variable);
                if (value == null) {
                    value = System.getProperty(variable);
                }
                if (value == null) {
                    throw new UndefinedTaskVariableException(
                            task, "There is no environment variable or system property \"" + variable + "\" defined.", null);
                }
                // quoteReplacement stops $ and \ in the value from being read as group references
                // or escapes.
                matcher.appendReplacement(commandLineWriter, Matcher.quoteReplacement(value));
            }
            else {
                ArgumentDescriptor descriptor = variableDescs.get(variable);
                TaskVariable var = variableDefs.get(variable);

                // An undeclared name fails, as does a required one with no definition. An
                // optional, undefined one goes on with its descriptor's default, or with a null
                // value that expands to an empty string.
                if (var == null) {
                    if (descriptor == null) {
                        throw new UndefinedTaskVariableException(
                                task, "The argument \"" + variable + "\" is not declared in the '" + task.getType() +
                                "' task descriptor.", null);
                    }

                    if (descriptor.mustBeDefined()) {
                        throw new UndefinedTaskVariableException(
                                task, "The required argument \"" + variable + "\" has not been defined.", descriptor);
                    }

                    // This variable is declared in the task descriptor
                    // but it has not been defined in the configuration.
                    // The descriptor is not null as if it was null the
                    // previous if would have been true.
                }

                assert descriptor != null;

                Object value = var == null ? arguments.get(variable) : variableValues.get(variable);

                // valueBuilder is reused across variables and must be emptied each time.
                valueBuilder.setLength(0);

                boolean hasFlag = descriptor.hasFlag();

                boolean flagOnly = descriptor.hasNoValue();

                boolean useEmptyValue = descriptor.useEmptyValue();

                String listDelimiter = descriptor.getListDelimiter();

                // Values are not quoted.
                String quote = "";

                // Flag-only arguments need a Boolean value. True writes just the flag; false or
                // null writes nothing.
                if (flagOnly) {
                    // If this is a null value, there is no point in using the flag on the command line.
                    // A boolean value of false should not use any flag either.
                    boolean present = value != null && ((Boolean) value);
                    if (present) {
                        // No quoting of boolean values.
                        valueBuilder.append(descriptor.getFlag());
                    }
                }
                else if (value != null) {
                    // Arrays are returned if the variable is specified multiple times.
                    if (value.getClass().isArray()) {
                        int length = Array.getLength(value);

                        // With repeatFlag each element gets its own flag, e.g. flag "-I",
                        // separator "" and values [a, b] give "-Ia -Ib".
                        if (descriptor.repeatFlag()) {
                            boolean first = true;
                            for (int i = 0; i < length; ++i) {
                                // Pick the i-th element from the array.
                                Object element = Array.get(value, i);
                                // Null or blank elements are dropped unless useEmptyValue is set.
                                if (useEmptyValue || (element != null && StringUtils.isNotBlank(element.toString()))) {
                                    if (!first) {
                                        valueBuilder.append(' ');
                                    }
                                    if (hasFlag) {
                                        valueBuilder.append(descriptor.getFlag());
                                        valueBuilder.append(descriptor.getFlagSeparator());
                                    }
                                    valueBuilder.append(quote).append(element).append(quote);
                                    first = false;
                                }
                            }
                        }
                        else {
                            // Without repeatFlag the flag appears once before the joined list,
                            // e.g. flag "--in", separator "=", delimiter "," and values [a, b]
                            // give "--in=a,b".
                            if (hasFlag) {
                                valueBuilder.append(descriptor.getFlag());
                                valueBuilder.append(descriptor.getFlagSeparator());
                            }
                            valueBuilder.append(quote);
                            boolean first = true;
                            for (int i = 0; i < length; ++i) {
                                // Pick the i-th element from the array.
                                Object element = Array.get(value, i);
                                if (useEmptyValue || (element != null && StringUtils.isNotBlank(element.toString()))) {
                                    if (!first) {
                                        valueBuilder.append(listDelimiter);
                                    }
                                    valueBuilder.append(element);
                                    first = false;
                                }
                            }
                            valueBuilder.append(quote);
                        }
                    }
                    else {
                        // Blank values are left off the command line unless empty values are to be used.
                        if (useEmptyValue || StringUtils.isNotBlank(value.toString())) {
                            if (hasFlag) {
                                valueBuilder.append(descriptor.getFlag());
                                valueBuilder.append(descriptor.getFlagSeparator());
                            }
                            valueBuilder.append(quote).append(value).append(quote);
                        }
                    }
                }

                matcher.appendReplacement(commandLineWriter, Matcher.quoteReplacement(valueBuilder.toString()));
            }
        }

        // Copies the text after the last variable, so an expression with no variables comes back
        // unchanged.
        matcher.appendTail(commandLineWriter);
        return commandLineWriter.toString();
    }

    /**
     * Reads output from two streams and returns the results separately.
     * @param outStream  The standard output stream for the process.
     * @param stdout  A string builder for the output from standard output.
     * @param errStream  The standard error stream for the process.
     * @param stderr  A string builder for the output from standard error.
     * @throws IOException
     */
    protected void readStreams(InputStream outStream, StringBuilder stdout,
                               InputStream errStream, StringBuilder stderr) throws IOException
    {
        // Only bytes already available are read, so this never blocks waiting for output. A call
        // may return while more output is still to come.
        byte[] buffer = new byte[4096];
        int count;

        // Read either or both of output and/or error.
        while (outStream.available() > 0) {
            // available() > 0 means read returns at least one byte, so count is never -1 here.
            count = outStream.read(buffer);
            stdout.append(new String(buffer, 0, count, UTF8));
        }
        while (errStream.available() > 0) {
            count = errStream.read(buffer);
            stderr.append(new String(buffer, 0, count, UTF8));
        }
    }
}

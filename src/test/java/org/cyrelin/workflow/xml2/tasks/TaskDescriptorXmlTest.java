/*
 * load writes <type>.xml into the temporary folder with a taskDescriptor root named after the
 * type, and TaskLoader reads it back from the folder and type name alone. One descriptor gives
 * only names, and the other sets every attribute, including spellings such as novalue, plurality,
 * integerList and externalJava.
 */
package org.cyrelin.workflow.xml2.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Task descriptors as TaskLoader reads them: defaults for what a file leaves out, and the
 * XML names of what it gives.
 */
public class TaskDescriptorXmlTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TaskDescriptor load(String type, String body) throws Exception
    {
        // The file name and the name attribute both come from type, because loadTaskDescriptor is
        // given only the folder and the type.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), type + ".xml"),
                                    "<taskDescriptor name='" + type + "'>" + body + "</taskDescriptor>",
                                    StandardCharsets.UTF_8);
        return new TaskLoader().loadTaskDescriptor(tmp.getRoot(), type);
    }

    @Test
    public void leftOutAttributesReadAsTheirDefaults() throws Exception
    {
        TaskDescriptor td = load("bare", "<program type='commandLine'><executable>x</executable></program>"
                                 + "<argument name='a'/><input name='i'/><output name='o'/>");
        // With no shell attribute the program uses Shell.STANDARD, whose path is /bin/sh, and it
        // is not quick.
        assertEquals(Shell.STANDARD, td.getProgram().getShell());
        assertEquals("/bin/sh", td.getProgram().getShell().getPath());
        assertFalse(td.getProgram().isQuick());
        ArgumentDescriptor a = td.getArguments().get(0);
        // An argument with only a name is required, must be defined and is quoted. It has no flag,
        // no repeated flag, and a value; empty values are not used and it is not literal.
        assertTrue(a.isRequired() && a.mustBeDefined() && a.isQuoted());
        assertFalse(a.hasFlag() || a.repeatFlag() || a.hasNoValue() || a.useEmptyValue() || a.isLiteral());
        assertEquals(ArgumentType.STRING, a.getType());
        // The list delimiter defaults to a comma, the flag separator to a space, and there is no
        // default value.
        assertEquals(",", a.getListDelimiter());
        assertEquals(" ", a.getFlagSeparator());
        assertNull(a.getDefault());
        InputDescriptor i = td.getInputs().get(0);
        // By default an input is MUST, holds a single file, uses a space between files and must be
        // defined.
        assertEquals(IORequired.MUST, i.getRequired());
        assertEquals(Fileset.SINGLE, i.getPlurality());
        assertEquals(" ", i.getFileSeparator());
        assertTrue(i.mustBeDefined());
        OutputDescriptor o = td.getOutputs().get(0);
        // By default an output uses safe naming, holds one file and has no working suffix.
        assertTrue(o.isSafeNaming());
        assertEquals(Fileset.SINGLE, o.getPlurality());
        assertNull(o.getWorkingSuffix());
    }

    @Test
    public void givenAttributesReadByTheirXmlNames() throws Exception
    {
        // Some XML values differ from the enum names: externalJava maps to EXTERNAL_JAVA,
        // integerList to INTEGER_LIST, optional to OPTIONAL and multiple to MULTIPLE.
        TaskDescriptor td = load("full", "<program type='externalJava' shell='bash' quick='true'>"
            + "<executable>java</executable></program>"
            + "<argument name='a' required='false' type='integerList' default='1,2' flag='-a' quoted='false'"
            + " listDelimiter=';' novalue='true'/>"
            + "<input name='i' required='optional' plurality='multiple' fileSeparator=','/>"
            + "<output name='o' safeNaming='false' workingSuffix='.w'/>"
            + "<externalProgramVersion name='wc' stderr='true'><executable>wc --version</executable>"
            + "<extraction line='2' group='1'>(\\S+)$</extraction></externalProgramVersion>");
        assertEquals(ProgramType.EXTERNAL_JAVA, td.getProgram().getType());
        assertEquals(Shell.BASH, td.getProgram().getShell());
        assertTrue(td.getProgram().isQuick());
        ArgumentDescriptor a = td.getArguments().get(0);
        // No mustBeDefined attribute is given, so required='false' alone turns it off, and
        // quoted='false' turns quoting off.
        assertFalse(a.isRequired() || a.mustBeDefined() || a.isQuoted());
        // flag='-a' gives hasFlag and novalue='true' gives hasNoValue.
        assertTrue(a.hasFlag() && a.hasNoValue());
        assertEquals(ArgumentType.INTEGER_LIST, a.getType());
        // The default stays as the text "1,2" and is not converted to an integer list.
        assertEquals("1,2", a.getDefault());
        assertEquals(";", a.getListDelimiter());
        InputDescriptor i = td.getInputs().get(0);
        assertEquals(IORequired.OPTIONAL, i.getRequired());
        // required='optional' on the input likewise leaves mustBeDefined false.
        assertFalse(i.mustBeDefined());
        assertEquals(Fileset.MULTIPLE, i.getPlurality());
        assertEquals(",", i.getFileSeparator());
        assertFalse(td.getOutputs().get(0).isSafeNaming());
        assertEquals(".w", td.getOutputs().get(0).getWorkingSuffix());
        // The first version entry must be an ExternalProgramVersion. Its extraction keeps line,
        // group and pattern as written, with line and group read as the ints 2 and 1.
        ExternalProgramVersion v = (ExternalProgramVersion) td.getVersions().get(0);
        assertEquals("wc", v.getName());
        assertTrue(v.isStderr());
        assertEquals("wc --version", v.getExecutable());
        assertEquals(2, v.getExtraction().getLine());
        assertEquals(1, v.getExtraction().getGroup());
        assertEquals("(\\S+)$", v.getExtraction().getPattern());
    }
}

/*
 * Unmarshals pipeline XML straight through JAXB and checks the Java model it produces. One test
 * covers the defaults of left-out attributes on specialisations, inputs, files and outputs. The
 * other covers how a foreach treats its loop input compared with other inputs, and how it builds
 * its file pattern and extra loop variables from the config.
 */
package org.cyrelin.workflow.xml2.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.junit.Test;

/**
 * The rules of the pipeline models as read from a pipeline file.
 */
public class PipelineModelTest
{
    private static Pipeline read(String xml) throws Exception
    {
        // A new JAXBContext is made on each call. The cast requires the XML's root element to be
        // pipeline.
        return (Pipeline) JAXBContext.newInstance(Pipeline.class).createUnmarshaller()
                                     .unmarshal(new StringReader(xml));
    }

    @Test
    public void optionalAttributesHaveTheirDefaults() throws Exception
    {
        // Specialisation b and input all set their attributes, while a and in leave them out, so
        // each pair shows a default beside a set value.
        Pipeline p = read("<pipeline name='p'><specialisationSet><specialisation name='a'/>"
            + "<specialisation name='b' active='false'/></specialisationSet>"
            + "<task name='t' type='x'><input name='in'><file>plain</file></input>"
            + "<input name='all' ordered='true' anyFileOk='true'>"
            + "<file pattern='wildcard' delimiter=';' ordered='true'>*.txt</file></input>"
            + "<output name='out'><file pattern='regex'>o\\d</file></output></task></pipeline>");
        List<Specialisation> specialisations = p.getSpecialisationSet().getSpecialisations();
        assertTrue(specialisations.get(0).isActive());
        assertFalse(specialisations.get(1).isActive());
        Task t = p.getTasks().get(0);
        Input plain = t.getInputs().get(0);
        AcquiredVariableDefinition plainFile = plain.getAcquiredDefinitions().get(0);
        // When left out, ordered and anyFileOk are false, the pattern is EXACT and the delimiter
        // is null.
        assertFalse(plain.isOrdered() || plain.isAnyFileOk() || plainFile.isOrdered());
        assertEquals(FilenamePattern.EXACT, plainFile.getPatternType());
        assertNull(plainFile.getMultipleDelimiter());
        Input all = t.getInputs().get(1);
        AcquiredVariableDefinition allFile = all.getAcquiredDefinitions().get(0);
        assertTrue(all.isOrdered() && all.isAnyFileOk() && allFile.isOrdered());
        assertEquals(FilenamePattern.WILDCARD, allFile.getPatternType());
        // The XML attribute delimiter is read through getMultipleDelimiter.
        assertEquals(";", allFile.getMultipleDelimiter());
        assertEquals(FilenamePattern.REGEX, t.getOutputs().get(0).getPatternType());
    }

    @Test
    public void forEachFindsItsLoopInputItself() throws Exception
    {
        ForEach each = (ForEach) read("<pipeline name='p'><foreach name='f'>"
            + "<input name='loop'><file pattern='regex'>${dir}/${stem}_(\\d+)\\.txt</file></input>"
            + "<input name='other'><file>x</file></input><variable name='n' group='1'/>"
            + "<setVariable name='UP' value='${n}' fileSystemFriendly='upper'/>"
            + "<setVariable name='SAME' value='${n}'/></foreach></pipeline>").getTasks().get(0);
        // The input named loop is not checked as an ordinary input but is still checked as an
        // output, while input other is checked as usual.
        assertFalse(each.shouldCheckInput("loop"));
        assertTrue(each.shouldCheckInput("other"));
        assertTrue(each.shouldCheckOutput("loop"));
        PipelineConfig config = new PipelineConfig();
        config.setVariable("stem", "ab");
        // The pattern keeps only the part after the last folder, with ${stem} filled from the
        // config: ${dir}/${stem}_(\d+)\.txt gives ab_(\d+)\.txt.
        assertEquals("ab_(\\d+)\\.txt", each.createPattern(config).pattern());
        assertEquals(Integer.valueOf(1), each.getVariableSpecifications().get(0).getGroup());
        // fileSystemFriendly='upper' escapes and upper-cases, so "a b.c" becomes A_BC. Without it
        // the value passes through unchanged.
        assertEquals("A_BC", each.getExtraLoopVariables().get(0).formatString("a b.c"));
        assertEquals("a b.c", each.getExtraLoopVariables().get(1).formatString("a b.c"));
    }
}

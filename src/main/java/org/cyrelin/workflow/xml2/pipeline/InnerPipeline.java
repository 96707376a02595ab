package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Runs the pipeline in another file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "innerPipeline")
public class InnerPipeline extends Task
{
    /**
     * Required in the XML. It is returned unformatted, so callers must substitute configuration
     * variables themselves.
     */
    @XmlAttribute(required = true)
    protected String configuration;

    /**
     * @return the inner pipeline file, which may hold configuration variables.
     */
    public String getConfiguration()
    {
        return configuration;
    }
}

/*
 * Root element of a pipeline file: the name and tasks mapped by the task container, plus an
 * optional specialisationSet child.
 */
package org.cyrelin.workflow.xml2.pipeline;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;

/**
 * A pipeline file: its tasks and an optional specialisation set.
 */
@XmlRootElement(name = "pipeline")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pipeline")
public class Pipeline extends TaskContainer
{
    @XmlElement
    protected SpecialisationSet specialisationSet;

    public SpecialisationSet getSpecialisationSet()
    {
        // Null when the file has no specialisationSet element; unlike the list getters, this
        // creates nothing.
        return specialisationSet;
    }
}

/*
 * JAXB-mapped set of specialisation elements under an optional name attribute; getSpecialisations
 * never returns null and hands back the stored list itself.
 */
package org.cyrelin.workflow.xml2.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The specialisations a pipeline runs its tasks for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specialisationSet")
public class SpecialisationSet
{
    @XmlAttribute
    protected String name;

    @XmlElement(name = "specialisation")
    protected List<Specialisation> specialisations;

    public String getName()
    {
        return name;
    }

    public List<Specialisation> getSpecialisations()
    {
        // The field may be null, for example when no specialisation element was read, so an empty
        // list is created on first access and kept, and later additions stay on this object.
        if (specialisations == null)
        {
            specialisations = new ArrayList<>();
        }
        return specialisations;
    }
}

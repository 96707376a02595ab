/*
 * Describes a program output as an IODescriptor reporting DescriptorType.OUTPUT, adding two
 * optional file name suffixes and a safe-naming flag. The suffixes have leading and trailing
 * whitespace removed and inner runs collapsed when read from XML, and stay null when absent.
 * safeNaming reads as true unless it is set to false. The constructors forward to the matching
 * IODescriptor constructors.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "outputDescriptor")
public class OutputDescriptor extends IODescriptor
{
	/**
	 * CollapsedStringAdapter trims the attribute and collapses inner whitespace, so " .tmp " is
	 * stored as ".tmp".
	 */
	@XmlAttribute
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String additionalSuffix;

	@XmlAttribute
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String workingSuffix;

	/**
	 * Boxed so that an absent attribute can be told apart from an explicit false.
	 */
	@XmlAttribute
	protected Boolean safeNaming;


	public OutputDescriptor()
	{
		super();
	}


	/**
	 * Convenience constructor matching that in the superclass.
	 * 
	 * @param name
	 * @param plurality
	 */
	public OutputDescriptor(String name, Fileset plurality)
	{
		super(name, plurality);
	}

	public OutputDescriptor(String name, String flag, Fileset plurality)
	{
		super(name, flag, plurality);
	}

	public OutputDescriptor(String name, String flag)
	{
		super(name, flag);
	}

	public OutputDescriptor(String name)
	{
		super(name);
	}

	@Override
	public DescriptorType getDescriptorType()
	{
		return DescriptorType.OUTPUT;
	}

	public String getAdditionalSuffix()
	{
		return additionalSuffix;
	}
	public void setAdditionalSuffix(String additionalSuffix)
	{
		this.additionalSuffix = additionalSuffix;
	}

	public String getWorkingSuffix()
	{
		return workingSuffix;
	}
	public void setWorkingSuffix(String workingSuffix)
	{
		this.workingSuffix = workingSuffix;
	}

	/**
	 * Defaults to true when the attribute is absent, so safe naming is on unless explicitly turned
	 * off.
	 */
	public boolean isSafeNaming()
	{
		return safeNaming == null ? true : safeNaming;
	}
	public void setSafeNaming(Boolean safeNaming)
	{
		this.safeNaming = safeNaming;
	}
}

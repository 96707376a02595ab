/*
 * Marks a descriptor as a program input: it reports DescriptorType.INPUT and adds nothing else to
 * IODescriptor. Each constructor forwards to the matching superclass constructor, so the defaults
 * for required, plurality and file separator come from there.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * describes a program input.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inputDescriptor")
public class InputDescriptor extends IODescriptor
{

	public InputDescriptor()
	{
		super();
	}


	public InputDescriptor(String name, String flag, Fileset plurality)
	{
		super(name, flag, plurality);
	}


	public InputDescriptor(String name, Fileset plurality)
	{
		super(name, plurality);
	}


	public InputDescriptor(String name, String flag)
	{
		super(name, flag);
	}


	public InputDescriptor(String name)
	{
		super(name);
	}


	/**
	 * Lets callers tell inputs from outputs and arguments without an instanceof test.
	 */
	@Override
	public DescriptorType getDescriptorType()
	{
		return DescriptorType.INPUT;
	}


}

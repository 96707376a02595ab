package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.xml2.enumerations.IORequired;

/**
 * A generic descriptor that is true of all IO descriptors.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ioDescriptor")
public abstract class IODescriptor extends Descriptor
{
	/**
	 * Default text put between file names when fileSeparator is unset.
	 */
	public static final String DEFAULT_FILE_SEPARATOR = " ";

	@XmlAttribute
	protected IORequired required;

	@XmlAttribute
	protected String fileSeparator;

	@XmlAttribute
	protected Fileset plurality;


	public IODescriptor()
	{
		super();
	}

	public IODescriptor(String name)
	{
		this(name, null, null);
	}

	public IODescriptor(String name, String flag)
	{
		this(name, flag, null);
	}

	public IODescriptor(String name, Fileset plurality)
	{
		this(name, null, plurality);
	}

	public IODescriptor(String name, String flag, Fileset plurality)
	{
		super(name, flag);
		// Stored as given. A null plurality reads back as SINGLE through getPlurality.
		this.plurality = plurality;
	}

	public IORequired getRequired()
	{
		// An IO descriptor with no required attribute is treated as MUST.
		return required == null ? IORequired.MUST : required;
	}

	public void setRequired(IORequired required)
	{
		this.required = required;
	}

	/**
	 * See if the the argument is required, but doesn't have to be defined.
	 * <tt>MUST</tt> implies not optional.
	 * 
	 * @param minimumRequired value to test against
	 */
	public boolean isRequired(IORequired minimumRequired)
	{
		return getRequired().isRequired(minimumRequired);
	}

	@Override
	public boolean mustBeDefined()
	{
		// Every level except OPTIONAL needs a value, not only MUST.
		return getRequired() != IORequired.OPTIONAL;
	}

	/**
	 * Get the separator to put between each input file name.
	 * <em>Do not create an attribute if you only have one input file.
	 * This should be always be used to separate input files, or not
	 * present at all.</em> 
	 */
	public String getFileSeparator()
	{
		return fileSeparator == null ? DEFAULT_FILE_SEPARATOR : fileSeparator;
	}

	/**
	 * Set the separator to put between each input file name.
	 * 
	 * @param value the fileSeparator to set
	 */
	public void setFileSeparator(String value)
	{
		fileSeparator = value;
	}

	public Fileset getPlurality()
	{
		// With no plurality attribute, the descriptor is treated as a single file.
		return plurality == null ? Fileset.SINGLE : plurality;
	}

	public void setPlurality(Fileset value)
	{
		plurality = value;
	}

}

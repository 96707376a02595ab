package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A Descriptor
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "descriptor")
public abstract class Descriptor
{
	/**
	 * Text placed between the flag and its value when flagSeparator is unset.
	 */
	public static final String DEFAULT_SEPARATOR = " ";

	/**
	 * JAXB sets this field directly on unmarshalling, so setName's empty check only applies to
	 * values set in code.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String name;

	@XmlAttribute
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String flag;

	@XmlAttribute
	protected String flagSeparator;

	@XmlAttribute
	protected Boolean repeatFlag;

	@XmlAttribute
	protected Boolean quoted;

	@XmlAttribute
	protected String description;

	/**
	 * Never read from or written to XML, so it is only true if code sets it.
	 */
	@XmlTransient
	protected boolean generated;


	public Descriptor()
	{
		super();
	}


	public Descriptor(String name)
	{
		this(name, null);
	}


	public Descriptor(String name, String flag)
	{
		this();
		setName(name);
		setFlag(flag);
	}


	/**
	 * This method is used to determine whether the program must have
	 * a value assigned to this descriptor. For example an argument
	 * must have a value if it is a required argument. But an input
	 * which may be of plurality ? (an optional fileset) doesn't
	 * have to be used and therefore need not have a value.
	 * 
	 * @return true if the value for this descriptor must be set.
	 */
	public abstract boolean mustBeDefined();


	/**
	 * For documentation only. No function.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * For documentation only. No function.
	 */
	public void setDescription(String value)
	{
		description = value;
	}

	public String getFlag()
	{
		return flag;
	}

	public void setFlag(String value)
	{
		flag = value;
	}

	public boolean hasFlag()
	{
		// An empty flag string counts as no flag.
		return StringUtils.isNotEmpty(flag);
	}

	public String getFlagSeparator()
	{
		return flagSeparator == null ? DEFAULT_SEPARATOR : flagSeparator;
	}

	public void setFlagSeparator(String value)
	{
		flagSeparator = value;
	}

	public boolean repeatFlag()
	{
		// With no repeatFlag attribute, this is false.
		return repeatFlag == null ? false : repeatFlag;
	}

	public void setRepeatFlag(Boolean repeatFlag)
	{
		this.repeatFlag = repeatFlag;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		// Rejects null and "" but accepts whitespace-only names.
		if (StringUtils.isEmpty(value))
		{
			throw new IllegalArgumentException("name cannot be null or empty");
		}
		name = value;
	}

	public boolean isQuoted()
	{
		// Descriptors are quoted unless the attribute explicitly says false.
		return quoted == null ? true : quoted;
	}

	public void setQuoted(Boolean quote)
	{
		quoted = quote;
	}

	/**
	 * @return true if this descriptor was created programmatically.
	 */
	public boolean isGenerated()
	{
	    return generated;
	}
	
	/**
	 * Tag this descriptor as having been generated programmatically.
	 * 
	 * @param generated
	 */
	public void setGenerated(boolean generated)
	{
	    this.generated = generated;
	}

	public abstract DescriptorType getDescriptorType();

	@Override
	public String toString() {
    	ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("name", name);
		return builder.toString();
	}

}

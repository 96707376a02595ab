package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes a program argument.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "argumentDescriptor")
public class ArgumentDescriptor extends Descriptor
{
	/**
	 * Used by ArgumentType.convert when no separator is given, and by getListDelimiter when no
	 * listDelimiter is set.
	 */
	public static final String DEFAULT_DELIMITER = ",";

	@XmlAttribute
	protected Boolean required;

	@XmlAttribute
	protected ArgumentType type;

	@XmlAttribute(name = "novalue")
	protected Boolean noValue;

	@XmlAttribute(name = "useEmpty")
	protected Boolean useEmptyValue;

	@XmlAttribute
	protected String listDelimiter;

	@XmlAttribute(name = "literal")
	protected Boolean literal;

	@XmlAttribute(name = "default")
	protected String defaultValue;


	public ArgumentDescriptor()
	{
		super();
	}

	public ArgumentDescriptor(String name)
	{
		super(name);
	}

	public ArgumentDescriptor(String name, ArgumentType argType)
	{
		this(name, null, argType);
	}

	/**
	 * Convenient constructor for a no-list argument.
	 *
	 * @param name name of the argument. Be careful when using single letter
	 * names as flags take precedent over these.
	 * @param flag flag character. Use null for no flag at all.
	 */
	public ArgumentDescriptor(String name, String flag)
	{
		super(name, flag);
	}


	/**
	 * @param name name of the argument. Be careful when using single letter
	 * names as flags take precedent over these.
	 * @param flag flag character. Use null for no flag at all.
	 * @param argType argument type.
	 */
	public ArgumentDescriptor(String name, String flag, ArgumentType argType)
	{
		super(name, flag);
		setType(argType);
	}


	public boolean isRequired()
	{
		// An argument with no required attribute is treated as mandatory.
		return required == null ? true : required;
	}

	public void setRequired(Boolean value)
	{
		required = value;
	}

	/**
	 * This method is used to determine whether the program must have
	 * a value assigned to this descriptor. 
	 *  
	 * @return true if the value for this descriptor must be set.
	 */
	@Override
	public boolean mustBeDefined()
	{
		// Depends only on the required flag. Having a default value does not make the argument
		// optional.
		return isRequired();
	}

	public ArgumentType getType()
	{
		// With no type attribute, the text is treated as a string and passed through unconverted.
		return type == null ? ArgumentType.STRING : type;
	}

	public void setType(ArgumentType type)
	{
		this.type = type;
	}

	/**
	 * @return true if this argument is just a flag and has no value.
	 * The argument information is now just the flag. If a flag has no
	 * value, it must be optional.
	 */
	public boolean hasNoValue()
	{
		// With no novalue attribute, the argument is assumed to take a value.
		return noValue == null ? false : noValue;
	}

	public void setNoValue(Boolean noValue)
	{
		this.noValue = noValue;
	}

	/**
	 * @return true if this argument can still be used when it has
	 * no value. Used to catch cases where arguments can either be
	 * specified with no value or just included with no value.
	 * The constructed command-line will have rogue flags in it
	 * so only use this feature when you are using unquoted strings.
	 */
	public boolean useEmptyValue()
	{
		return useEmptyValue == null ? false : useEmptyValue;
	}

	public void setUseEmptyValue(Boolean useEmptyValue)
	{
		this.useEmptyValue = useEmptyValue;
	}

	@Override
	public DescriptorType getDescriptorType()
	{
		return DescriptorType.ARGUMENT;
	}

	public String getListDelimiter()
	{
		return listDelimiter == null ? DEFAULT_DELIMITER : listDelimiter;
	}

	public void setListDelimiter(String listDelimiter)
	{
		this.listDelimiter = listDelimiter;
	}

	public boolean isLiteral()
	{
		return literal == null ? false : literal;
	}

	public void setLiteral(Boolean literal)
	{
		this.literal = literal;
	}

	public String getDefault()
	{
		// No fallback is applied, so this is null when the attribute is absent.
		return defaultValue; 
	}
	
	public void setDefault(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
}

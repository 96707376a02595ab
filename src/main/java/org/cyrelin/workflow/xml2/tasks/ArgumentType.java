/*
 * Maps the XML names of argument types to Commons BeanUtils converters and target classes, and
 * turns argument text into typed values. Scalar numeric and boolean constants carry a converter
 * and a boxed class. List constants carry an element converter and a primitive array class, which
 * the two-argument convert wraps in an ArrayConverter using the chosen delimiter. String constants
 * carry neither and are handled directly in that method. fromValue does the reverse lookup from
 * XML name to constant.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.ArrayConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.lang3.StringUtils;

@XmlEnum
public enum ArgumentType
{
	/**
	 * Integers convert through LongConverter to Long, so whole-number arguments hold 64-bit
	 * values.
	 */
	@XmlEnumValue("integer") INTEGER   ("integer", new LongConverter(), Long.class            ),
	@XmlEnumValue("integerList")
	INTEGER_LIST("integerList", long[].class,    new LongConverter()   ),
	@XmlEnumValue("float")   FLOAT	   ("float"  , new DoubleConverter(), Double.class        ),
	@XmlEnumValue("floatList")
	FLOAT_LIST  ("floatList"  , double[].class,  new DoubleConverter() ),
	@XmlEnumValue("boolean") BOOLEAN   ("boolean", new BooleanConverter(), Boolean.class       ),
	@XmlEnumValue("booleanList")
	BOOLEAN_LIST("booleanList", boolean[].class, new BooleanConverter()),
	/**
	 * STRING and STRING_LIST set no converter or class; only the switch in convert(String, String)
	 * gives them a value.
	 */
	@XmlEnumValue("string")  STRING    ("string"  ),
	@XmlEnumValue("stringList")
	STRING_LIST ("stringList"); 


	private final String value;
	private final Converter converter;
	private final Class<?> targetClass;
	private final Converter elementConverter;

	/**
	 * The shorter constructors all end here, passing null for whatever a constant does not supply.
	 */
	private ArgumentType(String xmlValue, Converter conv, Class<?> valueClass, Converter elementConv)
	{
		value = xmlValue;
		converter = conv;
		targetClass = valueClass;
		elementConverter = elementConv;
	}

	private ArgumentType(String xmlValue, Class<?> valueClass, Converter elementConv)
	{
		this(xmlValue, null, valueClass, elementConv);
	}

	private ArgumentType(String xmlValue, Converter conv, Class<?> valueClass)
	{
		this(xmlValue, conv, valueClass, null);
	}

	private ArgumentType(String xmlValue)
	{
		this(xmlValue, null, null, null);
	}

	public boolean isList()
	{
		switch (this)
		{
		case BOOLEAN_LIST:
		case FLOAT_LIST:
		case INTEGER_LIST:
		case STRING_LIST:
			return true;
		default:
			return false;
		}
	}
	
	public String value() {
		return value;
	}

	/**
	 * Converts a value of some kind into the appropriate object
	 * for this ArgumentType. 
	 * 
	 * @param thing the thing to convert, normally a String.
	 * 
	 * @return converted object
	 * @throws ConversionException
	 */
	public Object convert(Object thing) throws ConversionException
	{
		// Only INTEGER, FLOAT and BOOLEAN set the scalar converter; list and string types go
		// through convert(String, String).
		return converter.convert(targetClass, thing);
	}

	/**
	 * Converts string concatenated list into the appropriate array object
	 * for this ArgumentType.
	 *
	 * @param text the value to convert.
	 * @param separator the separator to use for lists. The first character
	 * is used as a delimiter or list elements.
	 *
	 * @return converted object
	 * @throws ConversionException
	 */
	public Object convert(String text, String separator) throws ConversionException
	{
		// Both a null and an empty separator fall back to the comma default.
		if (StringUtils.isEmpty(separator)) {
			separator = ArgumentDescriptor.DEFAULT_DELIMITER;
		}
		// The assertion runs only when assertions are enabled; if it is skipped, array types use
		// just the first character while STRING_LIST splits on the whole string.
		assert separator.length() == 1 : "separator string is '" + separator + "'. Must be length 1";

		Object value;
		switch (this)
		{
		case BOOLEAN_LIST:
		case FLOAT_LIST:
		case INTEGER_LIST:
			// A new ArrayConverter is built on each call because the delimiter can differ between
			// calls.
			ArrayConverter conv = new ArrayConverter(targetClass, elementConverter);
			conv.setDelimiter(separator.charAt(0));
			value = conv.convert(targetClass, text);
			break;
		case STRING_LIST:
			// Empty tokens are kept, so "a,,b" with "," gives ["a", "", "b"]; null text yields
			// null rather than an empty array.
			value = text == null ? null : StringUtils.splitByWholeSeparatorPreserveAllTokens(text, separator);
			break;

		case INTEGER:
		case FLOAT:
		case BOOLEAN:
			assert converter != null : "No converter set on ArgumentType " + this;
			value = converter.convert(targetClass, text);
			break;
		case STRING:
			value = text;
			break;
		default:
			// No current constant reaches this branch; a newly added constant without a case
			// would.
			throw new IllegalArgumentException("ArgumentType " + this + " is not set up to do conversion yet.");
		}
		return value;
	}


	/**
	 * Scans the constants in declaration order and compares each one's XML name exactly, with case
	 * counting; an unmatched name throws IllegalArgumentException carrying that name.
	 */
	public static ArgumentType fromValue(String xmlValue)
	{
		for (ArgumentType c: ArgumentType.values())
		{
			if (c.value.equals(xmlValue))
			{
				return c;
			}
		}
		throw new IllegalArgumentException(xmlValue.toString());
	}

}

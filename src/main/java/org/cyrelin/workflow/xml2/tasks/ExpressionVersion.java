/*
 * Holds a named program version given by an expression string, which JAXB reads from a child
 * element called value. The name goes to ProgramVersion, and the expression can be set through the
 * constructor or the setter.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "expressionVersion")
public class ExpressionVersion extends ProgramVersion
{

	@XmlElement(name = "value")
	protected String expression;

	public ExpressionVersion()
	{
		super();
	}

	public ExpressionVersion(String name)
	{
		super(name);
	}

	public ExpressionVersion(String name, String expression)
	{
		super(name);
		this.expression = expression;
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

}

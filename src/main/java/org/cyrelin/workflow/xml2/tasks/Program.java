/*
 * Describes how a task is run: a program type, which must be present, an optional executable, a
 * shell and a quick flag. Every argument constructor passes through setType, so it rejects a null
 * type, while shell and quick stay null when not given and read back as their defaults. toString
 * shows the executable in a form that depends on the type.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "program", propOrder = { "type", "shell", "executable" })
public class Program
{

	@XmlElement
	protected String executable;

	@XmlAttribute(name = "type", required = true)
	protected ProgramType type;

	@XmlAttribute
	protected Shell shell;

	@XmlAttribute
	protected Boolean quick;


	public Program()
	{
		super();
	}

	// Passes nulls for executable, shell and quick; the type still goes through setType's null
	// check.
	public Program(ProgramType type)
	{
		this(type, null, null, null);
	}


	public Program(ProgramType type, String executable)
	{
		this(type, executable, null);
	}
	
	public Program(ProgramType type, String executable, Shell shell)
	{
		this(type, executable, shell, null);
	}

	// Uses the setters rather than field assignment so the null-type check in setType applies to
	// every constructor path.
	public Program(ProgramType type, String executable, Shell shell, Boolean quick)
	{
		this();
		setType(type);
		setExecutable(executable);
		setShell(shell);
		setQuick(quick);
	}

	public String getExecutable()
	{
		return executable;
	}

	public void setExecutable(String value)
	{
		executable = value;
	}

	public ProgramType getType() {
		return type;
	}

	public void setType(ProgramType value) {

		// Rejecting null here keeps the type set once a program is built through a constructor or
		// this setter.
		if (value == null)
		{
			throw new IllegalArgumentException("program type cannot be set to null.");
		}
		this.type = value;
	}

	/**
	 * The shell to use for a command line program.
	 *
	 * @return shell
	 */
	public Shell getShell()
	{
		// A program with no shell attribute runs under Shell.STANDARD.
		return shell == null ? Shell.STANDARD : shell;
	}

	public void setShell(Shell shell)
	{
		this.shell = shell;
	}

	public boolean isQuick()
	{
		return quick == null ? false : quick;
	}

	public void setQuick(Boolean quick)
	{
		this.quick = quick;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("type", type);
		switch (type)
		{
		// INBUILT shows its class only when one is set; JAVA_CLASS always shows it, even when
		// null.
		case INBUILT:
			if (StringUtils.isNotEmpty(executable))
			{
				builder.append("class", executable);
			}
			break;
		case JAVA_CLASS:
			builder.append("class", executable);
			break;
		case COMMAND_LINE:
			// The executable is wrapped in double quotes, so type COMMAND_LINE with executable ls
			// prints as Program[type=COMMAND_LINE,executable="ls"].
			builder.append("executable", '"' + executable + '"');
			break;
		default:
			break;
		}
		return builder.toString();
	}

}

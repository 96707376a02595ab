/*
 * Holds the settings for getting a version by running an executable: the required executable
 * element, an optional extraction rule and a stderr flag. JAXB writes executable before
 * extraction. The constructors pass the name to ProgramVersion and may set the executable
 * directly.
 */
package org.cyrelin.workflow.xml2.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * Describes a program that extracts version information from
 * a running an external program.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "externalProgramVersion", propOrder = { "executable", "extraction" })
public class ExternalProgramVersion extends ProgramVersion
{

	// Null when the attribute is absent; isStderr then reports false.
	@XmlAttribute
	protected Boolean stderr;

	@XmlElement(required = true)
	protected String executable;

	// May stay null; no default extraction is created here.
	@XmlElement
	protected ProgramVersionExtraction extraction;


	public ExternalProgramVersion()
	{
		super();
	}

	public ExternalProgramVersion(String name)
	{
		super(name);
	}

	public ExternalProgramVersion(String name, String executable)
	{
		super(name);
		this.executable = executable;
	}

	public boolean isStderr()
	{
		return stderr == null ? false : stderr;
	}

	public void setStderr(Boolean stderr)
	{
		this.stderr = stderr;
	}

	public String getExecutable()
	{
		return executable;
	}

	public void setExecutable(String executable)
	{
		this.executable = executable;
	}

	public ProgramVersionExtraction getExtraction()
	{
		return extraction;
	}

	public void setExtraction(ProgramVersionExtraction extraction)
	{
		this.extraction = extraction;
	}

}

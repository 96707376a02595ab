package org.cyrelin.workflow.xml2.tasks;

/**
 * Descriptor types.
 *
 *
 */
public enum DescriptorType
{
	/**
	 * Input descriptor.
	 */
	INPUT,
	/**
	 * Output Descriptor.
	 */
	OUTPUT,

	/**
	 * Argument descriptor.
	 */
	ARGUMENT;
}

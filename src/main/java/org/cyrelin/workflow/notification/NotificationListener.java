package org.cyrelin.workflow.notification;

/**
 * Marks a component that takes notifications of pipeline events.
 */
public interface NotificationListener
{
}

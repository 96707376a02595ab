package org.cyrelin.workflow.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * Constructs the workflow application context for a given mode of operation,
 * adding extra sources of configuration and behaviour if the optional
 * components that provide them are present on the classpath.
 */
public class ApplicationContextFactory
{
    /**
     * Shorthand for the "startup" mode, so the last file loaded is
     * "/org/cyrelin/workflow/workflow-startup-context.xml".
     */
    @SuppressWarnings("all")
    public static AbstractApplicationContext createStartupApplicationContext()
    throws BeansException
    {
        return createApplicationContext("startup");
    }
    
    @SuppressWarnings("all")
    public static AbstractApplicationContext createApplicationContext(String mode)
    throws BeansException
    {
        String coreConfig         = "/org/cyrelin/workflow/workflow-core-context.xml";
        String groovyConfig       = "/org/cyrelin/workflow/workflow-groovy-context.xml";
        String notificationConfig = "/org/cyrelin/workflow/workflow-notification-context.xml";
        String workflowSpecificConfig = "/org/cyrelin/workflow/workflow-specific-context.xml";
        String modeSpecificConfig    = "/org/cyrelin/workflow/workflow-" + mode + "-context.xml";
        // Capacity 5 is the most files that can be added: core, groovy, notification, specific and
        // mode.
        final List<String> resources = new ArrayList<String>(5);
        // Core comes first so that the optional files loaded after it can build on its bean
        // definitions and, where Spring allows overriding, replace them.
        resources.add(coreConfig);
        // Groovy support is optional.
        try
        {
            (new ClassPathResource(groovyConfig)).getURL();
            // Reached only when getURL found the file, because a missing resource throws
            // IOException instead.
            resources.add(groovyConfig);
        }
        catch (IOException ioe)
        {
            // The groovy configuration is not on the classpath.  Just
            // continue on and don't read the configuration in this case.
        }
        // Notification support is optional.
        try
        {
            (new ClassPathResource(notificationConfig)).getURL();
            resources.add(notificationConfig);
        }
        catch (IOException ioe)
        {
            // The notification configuration is not on the classpath.
        }
        try
        {
            (new ClassPathResource(workflowSpecificConfig)).getURL();
            resources.add(workflowSpecificConfig);
        }
        catch (IOException ioe)
        {
            // We will always get this error if there is no file called
            // /org/cyrelin/workflow/workflow-specific-context.xml in the classpath.  
            // We can safely ignore.
        }
        // The mode file is always added, with no presence check, so an unknown mode fails when the
        // context loads rather than being skipped.
        resources.add(modeSpecificConfig);
        
        final String[] xmls = new String[resources.size()];
        resources.toArray(xmls);
        
        return new ClassPathXmlApplicationContext(xmls);
    }
}

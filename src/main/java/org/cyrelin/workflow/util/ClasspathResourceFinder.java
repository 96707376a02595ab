package org.cyrelin.workflow.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Finds arbitrary resources on the classpath based on directory and file
 * name.
 */
public class ClasspathResourceFinder
{
    /** This is used to split the incoming pathName */
    protected static final Pattern PATH_SPLITTER = Pattern.compile("/+");
    private Logger logger = LoggerFactory.getLogger(ClasspathResourceFinder.class);
    /** 
     * A map of lists of JAR entries keyed by their absolute file path (which
     * is the JAR file) 
     */
    private Map<String, List<JarEntry>> jarFileEntries;
    
    /**
     * Simple constructor.
     */
    public ClasspathResourceFinder()
    {
        // Jar listings are shared by every search through this instance, so each jar is read at
        // most once.
        jarFileEntries = new HashMap<String, List<JarEntry>>();
    }
    
    /**
     * Locates and returns the location of the references resources with 
     * the classpath directories and jar-files.
     * 
     * This is a wrapper around <tt>runFind</tt> that uses a wildcard
     * filename pattern.
     * 
     * @param pathName the filesystem-like path to the directory within
     * a classpath element (directory or jar-file) where each forward-slash
     * indicates the separation of directories.  Relative paths 
     * such as ./, ../ etc are not acceptable.
     * @param fileNamePattern the filename pattern to match against; special
     * characters '*' and '?' denote wildcard matches.
     * @return the list of resources that this method has resolved.  This list
     * will be empty if nothing matching the pattern was found on any classpath
     * element.
     */
    public List<Resource> findResources(String pathName, String fileNamePattern)
    {
        // The wildcard is matched against file names only, never against the directory part, and
        // the match is case-sensitive.
        return runFind(pathName, new WildcardFileFilter(fileNamePattern));
    }

    /**
     * Locates and returns the location of the references resources with 
     * the classpath directories and jar-files.
     * 
     * This is a wrapper around <tt>runFind</tt> that uses a regex
     * filename pattern.
     * 
     * @param pathname the filesystem-like path to the directory within
     * a classpath element (directory or jar-file) where each forward-slash
     * indicates the separation of directories.  Relative paths 
     * such as ./, ../ etc are not acceptable.
     * @param pattern the regular expression filenames are matched against.
     * @return the list of resources that this method has resolved.  This list
     * will be empty if nothing matching the pattern was found on any classpath
     * element.
     */
    public List<Resource> findResources(String pathname, Pattern pattern)
    {
        // The regex must match the whole file name, not just part of it.
        return runFind(pathname, new RegexFileFilter(pattern)); 
    }

    /**
     * Internal method to deal with both wildcards and regexes. 
     * 
     * @param pathname the filesystem-like path to the directory within
     * a classpath element (directory or jar-file) where each forward-slash
     * indicates the separation of directories.  Relative paths 
     * such as ./, ../ etc are not acceptable.
     * @param fileNamePattern the filename filter to match against; this should 
     * either be a {@link WildcardFileFilter wildcard filter} or a
     * {@link RegexFileFilter regex filter}, depending on the type of name
     * pattern you wish to use when searching through a filesystem based
     * classpath directory.  In a jar, the pattern is evaluated on the
     * filenames using {@link FilenameFilter#accept(File, String)} with
     * a <tt>dir</tt> argument of <tt>null</tt>.
     * @return the list of resources that this method has resolved.  This list
     * will be empty if nothing matching the pattern was found on any classpath
     * element.
     */
    protected List<Resource> runFind(String pathname,
                                     FilenameFilter fileNamePattern)
    {
        // Results from every classpath element are appended in classpath order, so a name found in
        // two elements appears twice.
        List<Resource> resources = new LinkedList<Resource>();
        
        // Leading and trailing slashes are dropped here and runs of slashes collapse in the split,
        // so "/org//cyrelin/" gives ["org", "cyrelin"].
        pathname = StringUtils.stripStart(pathname, "/");
        pathname = StringUtils.stripEnd(pathname, "/");
        pathname = StringUtils.trim(pathname);
        String[] pathElements = PATH_SPLITTER.split(pathname);
        // get rid of any complete empty path elements.
        if (pathElements.length == 1 && pathElements[0].length() == 0)
        {
            // An empty path splits to one empty string. Turning that into zero elements makes the
            // search look at the top level of each classpath element.
            pathElements = new String[0];
        }
        // Falls back to "." when the property is unset. Only the system class path property is
        // searched.
        String[] classpath = System.getProperty("java.class.path", ".").
                                split(File.pathSeparator);
        for(String element : classpath)
        {
            File cpentry = new File(element);
            // Entries that do not exist are skipped. Any existing non-directory is treated as a
            // jar, and one that cannot be opened is logged and ignored in findInJar.
            if (cpentry.exists())
            {
                if (cpentry.isDirectory())
                {
                    findInDirectory(cpentry, pathElements, 0, 
                                    fileNamePattern, resources);
                }
                else
                {
                    findInJar(cpentry, pathElements, fileNamePattern,
                              resources);
                }
            }
        }
        
        return resources;
    }
    
    /**
     * Find resources that match a given pattern in a filesystem based directory
     * on the classpath.  This method is called recursively as the path is worked
     * through.
     * 
     * @param directory the filesystem based directory to examine; i.e. with
     * the same semantics as {@link File#listFiles(FileFilter)}.
     * @param path the pathname that we are looking for a matching resource
     * file in; will never change once this method has been called.
     * @param depth the current level of recursion in <tt>path</tt>.
     * @param filenamePattern the filename filter used to test the current 
     * candidates
     * @param resources the list of resources that have been identified
     * in the classpath so far, this list will be modified by this method.
     */
    protected void findInDirectory(File directory,
                                   String[] path,
                                   int depth,
                                   FilenameFilter filenamePattern,
                                   List<Resource> resources)
    {
        // The path has been fully descended, so the entries here are the candidates. Matching
        // directories are returned as well as files.
        if (depth == path.length)
        {
            // Pick up the whole list of files in this directory
            File[] files = directory.listFiles(filenamePattern);
            // Bit of a safety net
            if (files != null)
            {
                for(File f : files)
                {
                    String resourceName = f.getName();
                    // Build the name with the "/" separator used in classpath
                    // resource names rather than the platform file separator.
                    if (path.length > 0)
                    {
                        // Names are relative to the classpath root and always use '/', e.g. path
                        // ["org", "cyrelin"] and a.xml give "org/cyrelin/a.xml".
                        resourceName = StringUtils.join(path, "/") + "/" + f.getName();
                    }
                    // Only the name is kept; ClassPathResource resolves it later through the class
                    // loader.
                    resources.add(new ClassPathResource(resourceName));
                }
            }
        }
        else
        {
            // One directory level is entered per remaining path element, until depth reaches
            // path.length.
            File[] subdirs = directory.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY);
            for(File d : subdirs)
            {
                // Only the directory that the path names at this level is entered.
                if (d.getName().equals(path[depth]))
                {
                    findInDirectory(d, path, depth+1, filenamePattern, resources);
                }
            }
        }
    }
    
    /**
     * Find resources that match a given pattern in a jar file.
     * 
     * @param file the jar file to examine; if it cannot be read, a warning
     * is logged and nothing is found in it.
     * @param path the hierarchy of path elements that make up the path expected 
     * to be found in <tt>file</tt>; e.g. if <tt>[ "foo", "bar" ]</tt> is 
     * passed here then we are looking for resources that match 
     * <tt>filenamePattern</tt> in the directory "foo/bar" within <tt>file</tt>.
     * @param filenamePattern the filename filter used to test the current 
     * candidates
     * @param resources the list of resources that have been identified
     * in the classpath so far, this list will be modified by this method.
     */
    protected void findInJar(File file,
                             String[] path,
                             FilenameFilter filenamePattern,
                             List<Resource> resources)
    {
        List<JarEntry> entries = null;
        String jarPath = file.getAbsolutePath();
        // The map stays locked for the whole read, so concurrent searches on this instance never
        // read the same jar twice.
        synchronized(jarFileEntries)
        {
            if (jarFileEntries.containsKey(jarPath))
            {
                entries = jarFileEntries.get(jarPath);
            }
            else
            {
                try
                {
                    entries = new LinkedList<JarEntry>();
                    JarFile jar = new JarFile(file);
                    for(Enumeration<JarEntry> iter = jar.entries();
                            iter.hasMoreElements(); )
                    {
                        JarEntry entry = iter.nextElement();
                        entries.add(entry);
                    }
                    jar.close();
                    // The listing is a snapshot taken at first read; later changes to the jar are
                    // not seen by this instance.
                    jarFileEntries.put(jarPath, entries);
                }
                catch (IOException ioe)
                {
                    // It's okay to not have an element here.
                    logger.warn("Cannot read from jar " + jarPath, ioe);
                    // A failed read is cached as null, so the jar is not retried and the warning
                    // is logged only once per instance.
                    jarFileEntries.put(jarPath, null);
                    entries = null;
                }
            }
        }
        
        if (entries != null)
        {
            for(JarEntry entry : entries)
            {
                // We split up the entry path as this makes it MUCH easier to 
                // compare and pick out mismatched elements later.
                String[] entryPath = PATH_SPLITTER.split(entry.getName());
                // An entry matches when:
                // (1) it's at the right level in the directory structure
                // (2) all the directory names within it match
                // (3) the filename matches with the filename pattern
                boolean match = path.length == entryPath.length - 1;
                // Example: path ["org", "cyrelin"] and entry "org/cyrelin/a.xml" give 3 parts, so the
                // level test 2 == 3 - 1 holds and both directory names are compared here.
                for(int i = 0; match && i < Math.min(path.length, entryPath.length); i++)
                {
                    match = match && path[i].equals(entryPath[i]);
                }
                // Directory entries end in '/', which the split drops, so "org/cyrelin/sub/" becomes
                // ["org", "cyrelin", "sub"] and can match as a file named sub.
                match = match && filenamePattern.accept(null, entryPath[entryPath.length-1]);
                if (match)
                {
                    // Jar entry names carry no leading slash, so they are already valid classpath
                    // resource names.
                    resources.add(new ClassPathResource(entry.getName()));
                }
            }
        }
    }
}

package org.cyrelin.workflow.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;

/**
 * Simple file finder class for doing basic wildcard and regex searches
 * for files on a filesystem.  This can be used for either the input
 * variable set or the output variable set only.
 */
public class FileFinder
{
    /** This regex is used to identify when windows drive letters are specified */
    protected static final Pattern WINDOWS_DRIVE_PATTERN = Pattern.compile("^([A-Za-z]:)/.*");
    
    /**
     * Find a file or files matching a given pattern.  This is the same as calling 
     * <pre>findFiles(<i>pathname</i>, <i>filenamePattern</i>, {@link TaskVariableSet#OUTPUT})</pre>
     * 
     * @param path the path to the file or set of files to search for; this should
     * not contain any characters such as '.' and '..' that would particularly mess
     * up the locating of files.
     * @param filenamePattern the type of filename matching to perform
     * @return the list of files that have been found that match the given path and
     * filename pattern.
     * @deprecated This is set to {@link TaskVariableSet#OUTPUT} as default; use {@link FileFinder#findFiles(String, org.cyrelin.workflow.xml2.pipeline.FilenamePattern, TaskVariableSet)}
     * instead.
     */
    @Deprecated
    public List<File> findFiles(String path, FilenamePattern filenamePattern)
    {
        // Because OUTPUT is the default, an EXACT path is returned even when no such file exists.
        return findFiles(path, filenamePattern, TaskVariableSet.OUTPUT);
    }

    
    /**
     * Find a file or files matching a given pattern.
     * 
     * <p>Relative paths are resolved against the current working
     * directory.
     * 
     * <p>If the pattern is {@link FilenamePattern#EXACT} and the variable set
     * is {@link TaskVariableSet#INPUT} then the file is only returned if it
     * physically exists on the filesystem.
     * 
     * @param pathname the path to the file or set of files to search for; this should
     * not contain any characters such as '.' and '..' that would particularly mess
     * up the locating of files.
     * @param filenamePattern the type of filename matching to perform
     * @param variableType whether an exactly named file should be returned if it
     * does not physically exist.  Set to {@link TaskVariableSet#OUTPUT} if it should,
     * set to {@link TaskVariableSet#INPUT} if only existing files are wanted.
     * @return the list of files that have been found that match the given path and
     * filename pattern; this may be an empty list if no files were found.
     * If <tt>variableType</tt> was {@link TaskVariableSet#OUTPUT} and the pattern
     * was {@link FilenamePattern#EXACT}, then this list contains exactly one element.
     * @throws IllegalArgumentException if <tt>variableType</tt> is given any value
     * other than {@link TaskVariableSet#INPUT} or {@link TaskVariableSet#OUTPUT}.
     */
    public List<File> findFiles(String pathname, FilenamePattern filenamePattern,
                                TaskVariableSet variableType)
    {
        if (pathname == null) throw new IllegalArgumentException("path cannot be null");
        if (filenamePattern == null) throw new IllegalArgumentException("pattern cannot be null");
        if (variableType == null) throw new IllegalArgumentException("variableType cannot be null");

        // Any other task variable set is rejected before the filesystem is touched.
        switch(variableType)
        {
            // these two compatible.
            case INPUT:
            case OUTPUT:
                // do nothing.
                break;
            default:
                throw new IllegalArgumentException("variableType of INPUT or OUTPUT only is sensible for this method.");
        }
        
        ArrayList<File> files = new ArrayList<File>();
        // No globbing or regex checks required.
        if (filenamePattern == FilenamePattern.EXACT)
        {
            File f = new File(pathname);
            // OUTPUT names may be files that are yet to be written, so only INPUT requires the
            // file to exist now.
            if (variableType == TaskVariableSet.OUTPUT || f.exists())
            {
                // Just put it straight in (making it absolute also).
                files.add(f.getAbsoluteFile());
            }
        }
        else
        {
            File root;
            // Index of the first path part below the root: absolute paths
            // (and Windows drive paths) have the root as their first part,
            // relative paths start at 0.
            int startDepth = 1;
            // Then work out what path we start the traversal from.
            Matcher m = WINDOWS_DRIVE_PATTERN.matcher(pathname);
            if (m.matches())
            {
                // Actually a Windows drive: its root, not the drive's current directory.
                root = new File(m.group(1) + "/");
            }
            // Unix style absolute path.
            else if (pathname.charAt(0) == '/')
            {
                root = File.listRoots()[0];
            }
            else
            {
                // Relative paths are resolved against the current
                // working directory.
                root = new File(System.getProperty("user.dir"));
                startDepth = 0;
            }
            // Okay, lets find the files already...
            String[] pathParts = pathname.split("/+");
            // This is a size hint only; the list still grows past 200.
            files.ensureCapacity(200);
            findFiles(pathParts, startDepth, root, filenamePattern, files);
        }
        return files;
    }
    
    /**
     * Internal recursive method to actually search through the path 
     * elements working from the <tt>parentDir</tt> directory.
     * 
     * @param path the path elements, turned into an array, that specify
     * the full path to a file that may or may not actually exist.
     * @param depth what level of <tt>path</tt> is being read at.
     * @param parentDir the directory to read at the given path element.
     * @param filenamePattern the type of pattern to use in filename matching.
     * @param files the output file list to store matching files in
     */
    protected void findFiles(String[] path, int depth, File parentDir,
                             FilenamePattern filenamePattern, List<File> files)
    {
        // The part at depth is matched as a pattern inside parentDir, so depth must be below
        // path.length.
        String currentPathPart = path[depth];
        // Every part but the last must name a directory to descend into. The last part matches
        // files and directories alike.
        boolean directoriesOnly = depth < path.length - 1;
        
        IOFileFilter filter;
        
        switch (filenamePattern)
        {
            case WILDCARD:
                filter = new WildcardFileFilter(currentPathPart);
                break;
                
            case REGEX:
                // RegexFileFilter matches the whole name, so the part "run" does not match "run1".
                filter = new RegexFileFilter(currentPathPart);
                break;
                
            default:
                // EXACT is answered in the public findFiles without recursion, so it never reaches
                // this switch.
                throw new AssertionError("Should never be able to get into this switch block with an EXACT filename pattern.");
        }
        if (directoriesOnly)
        {
            // Restricting intermediate levels to directories stops them collecting files whose
            // names happen to match the part.
            filter = new AndFileFilter(
                            Arrays.asList(
                                new IOFileFilter[] {DirectoryFileFilter.DIRECTORY, filter}
                                         )
                                      );
        }
        
        File[] foundFiles = parentDir.listFiles((FileFilter) filter);
        // safety net
        if (foundFiles != null)
        {
            for (File found : foundFiles)
            {
                // With directoriesOnly set, every entry found is a directory, so the else branch
                // is taken only at the last part.
                if (found.isDirectory() && directoriesOnly)
                {
                    findFiles(path, depth+1, found, filenamePattern, files);
                }
                else
                {
                    // Results are made absolute so they do not depend on the working directory
                    // that relative paths were resolved against.
                    files.add(found.getAbsoluteFile());
                }
            }
        }
    }
}

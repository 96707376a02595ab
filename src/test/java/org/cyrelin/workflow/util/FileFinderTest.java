/*
 * Checks FileFinder.findFiles, which turns a path into files using an exact, wildcard or regex
 * pattern. Whether a missing exact file is returned depends on whether it is looked for as an
 * input or an output. make creates a file and its parent folders in the temporary folder. find
 * searches under that folder and sorts the result into a set, so tests compare contents only.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileFinderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FileFinder finder = new FileFinder();

    private File make(String path) throws Exception
    {
        // The parent folders are created first because createNewFile needs them to exist.
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    private Set<File> find(String path, FilenamePattern pattern)
    {
        return new TreeSet<>(finder.findFiles(tmp.getRoot() + "/" + path, pattern, TaskVariableSet.INPUT));
    }

    @Test
    public void findsExactWildcardAndRegexPaths() throws Exception
    {
        File here = make("here.txt");
        File missing = new File(tmp.getRoot(), "missing.txt");
        assertEquals(Collections.singletonList(here),
                     finder.findFiles(here.getPath(), FilenamePattern.EXACT, TaskVariableSet.INPUT));
        // An exact input that does not exist gives an empty list, but the same path asked for as
        // an output is returned.
        assertTrue(finder.findFiles(missing.getPath(), FilenamePattern.EXACT, TaskVariableSet.INPUT).isEmpty());
        assertEquals(Collections.singletonList(missing),
                     finder.findFiles(missing.getPath(), FilenamePattern.EXACT, TaskVariableSet.OUTPUT));

        File a1 = make("d/a/s1/x1.txt");
        File b2 = make("d/b/s2/x2.txt");
        make("d/b/s2/y.txt");
        make("d/b/x3.txt");
        // s3 is a plain file, not a folder.
        make("d/s3");
        // Each * matches within one path segment. x3.txt is one level too high and y.txt does not
        // fit x*.txt, which leaves a1 and b2.
        assertEquals(set(a1, b2), find("d/*/s*/x*.txt", FilenamePattern.WILDCARD));
        // The regex is also matched segment by segment: (b|c) rules out folder a, and s\d and
        // x\d\.txt leave only b2.
        assertEquals(set(b2), find("d/(b|c)/s\\d/x\\d\\.txt", FilenamePattern.REGEX));
        // The only d/s* entry is the file s3, which has nothing below it, so nothing is found.
        assertTrue(find("d/s*/x*.txt", FilenamePattern.WILDCARD).isEmpty());
    }

    @Test
    public void rejectsMissingArguments()
    {
        // Each of path, pattern and variable set must be non-null.
        assertThrows(IllegalArgumentException.class,
                     () -> finder.findFiles(null, FilenamePattern.EXACT, TaskVariableSet.OUTPUT));
        assertThrows(IllegalArgumentException.class,
                     () -> finder.findFiles("x", null, TaskVariableSet.OUTPUT));
        assertThrows(IllegalArgumentException.class,
                     () -> finder.findFiles("x", FilenamePattern.EXACT, null));
    }

    private static Set<File> set(File... files)
    {
        return new TreeSet<>(Arrays.asList(files));
    }
}

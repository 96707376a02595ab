/*
 * Builds a class path out of a temporary folder and jar, then checks which resources
 * ClasspathResourceFinder returns for a folder name and a wildcard or regex name pattern.
 * makeClassPath replaces the java.class.path property before each test and restoreClassPath resets
 * it after. The finder must therefore take its entries from that property, and it must skip
 * entries that are not jars or do not exist.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class ClasspathResourceFinderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String classPath;

    /** The class path: a folder, a jar, a file that is no jar and an entry that does not exist. */
    @Before
    public void makeClassPath() throws Exception
    {
        File folder = tmp.newFolder("cp");
        for (String name : new String[] { "conf/a/f.xml", "conf/a/f.txt", "conf/b/g.xml", "other/a/h.xml",
                                          "conf/a/sub/deep.xml", "top.xml" })
        {
            File f = new File(folder, name);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        File jar = tmp.newFile("r.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            // Directory entries end in "/". The jar mirrors the folder's layout, so each search
            // can match in both, and the files under sub show whether a search goes deeper than
            // the named folder.
            for (String name : new String[] { "conf/", "conf/a/", "conf/a/j1.xml", "conf/a/j.txt", "conf/b/k.xml",
                                              "other/a/l.xml", "conf/a/sub/deep2.xml", "jtop.xml" })
            {
                out.putNextEntry(new JarEntry(name));
                out.closeEntry();
            }
        }
        // Saved so that restoreClassPath can reset it. Without this, later tests in the same JVM
        // would keep this class path.
        classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", String.join(File.pathSeparator, folder.getPath(), jar.getPath(),
                                                          tmp.newFile("notajar").getPath(), "/no/such/entry"));
    }

    @After
    public void restoreClassPath()
    {
        System.setProperty("java.class.path", classPath);
    }

    /**
     * Reduces the results to their class-path paths in a sorted set, so result order and
     * duplicates do not affect the comparisons.
     */
    private static Set<String> paths(List<Resource> resources)
    {
        Set<String> paths = new TreeSet<>();
        for (Resource r : resources)
            paths.add(((ClassPathResource) r).getPath());
        return paths;
    }

    @Test
    public void findsMatchesInTheNamedFolderOfFoldersAndJars()
    {
        ClasspathResourceFinder finder = new ClasspathResourceFinder();
        // "/conf//a/" is read as conf/a. *.xml matches f.xml and j1.xml but not the .txt files,
        // and not deep.xml or deep2.xml under sub, so the search stays at one level.
        assertEquals(Set.of("conf/a/f.xml", "conf/a/j1.xml"), paths(finder.findResources("/conf//a/", "*.xml")));
        // The Pattern overload matches names by regex, and only j1.xml fits j\d\.xml.
        assertEquals(Set.of("conf/a/j1.xml"), paths(finder.findResources("conf/a", Pattern.compile("j\\d\\.xml"))));
        // An empty folder name means the class-path root, where the only .xml files are top.xml
        // and jtop.xml.
        assertEquals(Set.of("top.xml", "jtop.xml"), paths(finder.findResources("", "*.xml")));
    }
}

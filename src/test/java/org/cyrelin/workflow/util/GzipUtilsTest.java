/*
 * Checks GzipUtils, which writes a file gzipped or plain depending on a compression name and reads
 * either kind back through one call by looking at the file's first bytes. An optional
 * MessageDigest is expected to see the bytes as stored on disk. The tests also cover emptiness of
 * compressed files, an unknown compression name, and streams that cannot be marked.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GzipUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * "gz" gzips the text and null writes it plain. Closing the stream in try-with-resources makes
     * sure all bytes are on disk before they are read back.
     */
    private static void write(File file, String compression, String text) throws IOException
    {
        try (OutputStream out = GzipUtils.openOutputStream(file, compression))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException
    {
        try (InputStream in = GzipUtils.openInputStream(file))
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readsGzipAndPlainFilesThroughOneCall() throws Exception
    {
        File gz = tmp.newFile("a.gz");
        File plain = tmp.newFile("a.txt");
        write(gz, "gz", "hello\n");
        write(plain, null, "hello\n");
        // 0x1f is the first byte of a gzip header, so the file really was compressed.
        assertEquals(0x1f, FileUtils.readFileToByteArray(gz)[0]);
        assertTrue(GzipUtils.isCompressed(gz));
        assertFalse(GzipUtils.isCompressed(plain));
        // Checking a stream leaves it where it was.
        try (InputStream in = new BufferedInputStream(new FileInputStream(gz)))
        {
            assertTrue(GzipUtils.isCompressed(in));
            // isCompressed had to reset the buffered stream after peeking, or this read would
            // return a later byte.
            assertEquals(0x1f, in.read());
        }
        assertEquals("hello\n", read(gz));
        assertEquals("hello\n", read(plain));
    }

    @Test
    public void digestsSeeTheBytesAsStored() throws Exception
    {
        File gz = tmp.newFile("d.gz");
        File plain = tmp.newFile("d.txt");
        MessageDigest written = MessageDigest.getInstance("MD5");
        try (OutputStream out = GzipUtils.openOutputStream(gz, "gz", written))
        {
            out.write("some text".getBytes(StandardCharsets.UTF_8));
        }
        // The write digest equals the MD5 of the compressed file on disk, not of the text "some
        // text".
        assertArrayEquals(md5(gz), written.digest());
        // The text is longer than the bytes read ahead for format detection, so a digest that
        // skipped or doubled those bytes would not match.
        write(plain, null, "plain text, longer than the format detection reads");
        for (File f : new File[] { gz, plain })
        {
            MessageDigest read = MessageDigest.getInstance("MD5");
            // Each file is read to the end through a digesting stream, and the digest must match
            // the MD5 of its bytes on disk.
            try (InputStream in = GzipUtils.openInputStream(f, read))
            {
                IOUtils.toByteArray(in);
            }
            assertArrayEquals(f.getName(), md5(f), read.digest());
        }
    }

    private static byte[] md5(File f) throws Exception
    {
        return MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(f));
    }

    @Test
    public void emptinessUnknownCompressionAndStreamsWithoutMark() throws Exception
    {
        File emptyGz = tmp.newFile("e.gz");
        write(emptyGz, "gz", "");
        // An empty gzip stream still has header bytes, yet isEmpty reports it empty, so emptiness
        // is judged by content, not file length.
        assertTrue(emptyGz.length() > 0);
        assertTrue(GzipUtils.isEmpty(emptyGz));
        // A file that does not exist also counts as empty.
        assertTrue(GzipUtils.isEmpty(new File(tmp.getRoot(), "missing")));
        File odd = tmp.newFile("odd");
        // An unknown compression name writes the text plain instead of failing.
        write(odd, "nosuch", "kept plain");
        assertFalse(GzipUtils.isEmpty(odd));
        assertEquals("kept plain", FileUtils.readFileToString(odd, StandardCharsets.UTF_8));
        try (InputStream unmarkable = new FileInputStream(emptyGz))
        {
            // A bare FileInputStream supports no mark, so isCompressed cannot peek and throws
            // IOException. The buffered stream above is the way to check a stream.
            assertThrows(IOException.class, () -> GzipUtils.isCompressed(unmarkable));
        }
    }
}

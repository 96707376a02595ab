package org.cyrelin.workflow.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for working with compressed files transparently; e.g. open 
 * a file, and if it is compressed, the stream will automatically be wrapped 
 * in a decompressing stream.
 */
public abstract class GzipUtils 
{
    /** Default buffer size of 32K. */
    private static final int DEFAULT_BUFFER = 32 * 1024;
    
    /**
     * Shared by every call. Passing true makes decompressing streams read on past the first member
     * of concatenated input, such as several gzip files joined together.
     */
    private static CompressorStreamFactory streamFactory = 
        new CompressorStreamFactory(true);
    
    private static Logger logger = LoggerFactory.getLogger(GzipUtils.class);
    
    /**
     * Is the given file a gzipped file?  Opens an input stream.
     * 
     * @param file the file to check
     * @return <tt>true</tt> if the file is compressed using the gzip
     * algorithm, <tt>false</tt> otherwise or if the file does not exist.
     * @throws IOException
     * @throws IllegalArgumentException if <tt>file</tt> is <tt>null</tt>.
     * @deprecated Use {@link #isCompressed(File)} instead.
     */
    @Deprecated
    public static boolean isGzip(File file)
    throws IOException
    {
        // Only a file that cannot be opened is reported as false; other IOExceptions from reading
        // propagate.
        if(file == null) throw new IllegalArgumentException("file cannot be null");
        boolean zipped = false;
        try
        {
            // Buffering gives the stream the mark/reset support that isGzip(InputStream) requires.
            // 256 bytes is ample for a two-byte header.
            InputStream in = new BufferedInputStream(
                    new FileInputStream(file), 256);
            try
            {
                zipped = isGzip(in);
            }
            finally
            {
                // Closed even when the check throws.
                in.close();
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // FileInputStream reports a missing, unreadable or directory path this way, and all of
            // these count as not gzipped.
            zipped = false;
        }
        return zipped;
    }
    
    /**
     * Is the given stream gzipped?  Note that the given stream <strong>must
     * support mark/reset</strong> so that we can wind it back to whatever
     * it was before we read from it.
     * 
     * @param stream the stream to check for compression using the Gzip
     * algorithm.
     * @return <tt>true</tt> if the stream is compressed using the gzip
     * algorithm.
     * @throws IllegalArgumentException if <tt>stream</tt> is <tt>null</tt>.
     * @throws IOException if <tt>stream</tt> does not support mark/reset.
     * @deprecated Use {@link #isCompressed(InputStream)} instead.
     */
    @Deprecated
    public static boolean isGzip(InputStream stream)
    throws IOException
    {
        if (stream == null) throw new IllegalArgumentException("stream cannot be null");
        // Checked up front, because reading the header without mark/reset would consume bytes the
        // caller still needs.
        if (!stream.markSupported())
        {
            throw new IOException("mark/reset not supported on input stream of type "
                                  + stream.getClass().getName());
        }
        byte[] header = new byte[2];
        // The read limit equals the header size, so the mark stays valid across the read.
        stream.mark(header.length);
        // read may return fewer than two bytes, or -1 at end of stream. The actual count is passed
        // on, so short input is judged only on what was read.
        int bytes = stream.read(header);
        // Resetting before the check returns the stream to where the caller left it.
        stream.reset();
        return GzipCompressorInputStream.matches(header, bytes);
    }
    
    /**
     * Is the given file compressed?  Opens an input stream.
     * 
     * @param file the file to check
     * @return <tt>true</tt> if the stream is compressed using any recognised
     * compression algorithm.
     * @throws IOException
     * @throws IllegalArgumentException if <tt>file</tt> is <tt>null</tt>.
     */
    public static boolean isCompressed(File file)
    throws IOException
    {
        // Only a file that cannot be opened is reported as false; other IOExceptions from reading
        // propagate.
        if(file == null) throw new IllegalArgumentException("file cannot be null");
        boolean compressed = false;
        try
        {
            // Buffered so that the factory can mark and reset while it detects the format.
            InputStream in = new BufferedInputStream(
                    new FileInputStream(file), 256);
            try
            {
                compressed = isCompressed(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (FileNotFoundException fnfe)
        {
            compressed = false;
        }
        return compressed;
    }
    
    /**
     * Is the given stream compressed?  Note that the given stream <strong>must
     * support mark/reset</strong>.
     * 
     * @param stream the stream to check for compression.
     * @return <tt>true</tt> if the stream is compressed using any recognised
     * compression algorithm .
     * @throws IllegalArgumentException if <tt>stream</tt> is <tt>null</tt>.
     * @throws IOException if <tt>stream</tt> does not support mark/reset.
     */
    public static boolean isCompressed(InputStream stream)
    throws IOException
    {
        if (stream == null) throw new IllegalArgumentException("stream cannot be null");
        // The factory detects the format by marking and resetting, so streams without that support
        // are refused here.
        if (!stream.markSupported())
        {
            throw new IOException("mark/reset not supported on input stream of type "
                                  + stream.getClass().getName());
        }
        boolean compressed = false;
        try
        {
            // detect throws CompressorException when it recognises no format. It marks and resets
            // the stream, so the caller still reads it from the start.
            CompressorStreamFactory.detect(stream);
            
            compressed = true;
        }
        catch (CompressorException ce)
        {
            compressed = false;
        }
        return compressed;
    }
    
    /**
     * Returns the int values of a byte array taking the
     * negative to positive rollover into account.
     */
    @SuppressWarnings("unused")
    private static int[] unsignedBytes(byte[] bytes)
    {
        int[] ints = new int[bytes.length];
        for(int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] < 0)
            {
                ints[i] = bytes[i] + 256;
            }
            else
            {
                ints[i] = bytes[i];
            }
        }
        return ints;
    }
    
    /**
     * Does the given file exist and contain any data?
     * 
     * @param file the file to check
     * @return <tt>false</tt> if the file (after any decompression) has at
     * least one byte of data, <tt>true</tt> if it has no data or if it
     * cannot be found or opened.
     * @throws NullPointerException if <tt>file</tt> is <tt>null</tt>.
     * @throws IOException 
     */
    public static boolean isEmpty(File file)
    throws IOException
    {
        // The simplest test that will quickly tell us whether there is
        // anything actually in the file or not.
        boolean empty = file.length() <= 0;
        // Otherwise read the first byte through a possibly decompressing stream.
        if (!empty)
        {
            try
            {
                InputStream in = openInputStream(file);
                try
                {
                    // A file with non-zero length can still decompress to nothing, so the first
                    // decompressed byte decides.
                    empty = in.read() < 0;
                }
                finally
                {
                    in.close();
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // A file that vanishes or cannot be opened after the length check counts as empty.
                empty = true;
            }
        }
        return empty;
    }

    /**
     * Opens a file for reading, transparently wrapping the stream
     * if the content is compressed.
     * 
     * @param file The filename to decompress if needed
     * @return an input stream, wrapped as a decompressor 
     * 
     * @see #openInputStream(File, int, MessageDigest)
     */
    public static InputStream openInputStream(final File file)
    throws IOException
    {
        // Defaults to a 32K buffer and no digest.
        return openInputStream(file, DEFAULT_BUFFER, null);
    }
    
    /**
     * Opens a file for reading, transparently wrapping the stream
     * if the content is compressed.  
     * 
     * @param file The filename to decompress if needed
     * @param bufferSize the size of the buffer used
     * @return an input stream, wrapped as a decompressor 
     * 
     * @see #openInputStream(File, int, MessageDigest)
     */
    public static InputStream openInputStream(final File file, 
                                              final int bufferSize)
    throws IOException
    {
        // No digest.
        return openInputStream(file, bufferSize, null);
    }
    
    /**
     * Opens a file for reading, transparently wrapping the stream
     * if the content is compressed.  
     * 
     * @param file The filename to decompress if needed
     * @param digest the message digest to set on the file stream.
     * @return an input stream, wrapped as a decompressor.
     * 
     * @see #openInputStream(File, int, MessageDigest)
     */
    public static InputStream openInputStream(final File file, 
                                              final MessageDigest digest)
    throws IOException
    {
        // Uses the default 32K buffer.
        return openInputStream(file, DEFAULT_BUFFER, digest);
    }
    
    /**
     * <p>Opens a file for reading, transparently wrapping the stream
     * in a decompressor if the content is compressed.</p>
     * 
     * <p>If a digest is given, it is added to the stream as a
     * <tt>DigestInputStream</tt> beneath the decompressor, so it is
     * updated with the raw file contents.</p>
     * 
     * @param file the file to open.
     * @param bufferSize the size of the buffer used
     * @param digest the digest to add into the stream, to correctly 
     * generate a message digest from the file contents.
     * @return an input stream, wrapped as a decompressor if needed
     * @throws IOException
     */
    public static InputStream openInputStream(final File file, 
                                              final int bufferSize,
                                              final MessageDigest digest)
    throws IOException
    {
        if (file == null) throw new IllegalArgumentException("file cannot be null");
        InputStream raw = new FileInputStream(file);
        // The digest sits beneath the buffer, so it sees the bytes as stored in the file, not the
        // decompressed data, and each byte once: above the buffer it would see again the header
        // bytes that format detection reads and then resets.
        if (digest != null) raw = new DigestInputStream(raw, digest);
        // Buffering supplies the mark/reset support the factory needs to detect the format.
        InputStream in = new BufferedInputStream(
                raw, bufferSize);
        
        try
        {
            in = streamFactory.createCompressorInputStream(in);
            // Reached only when a format was recognised; in is now the decompressing stream.
            logger.debug("Compression for " + file.getName() + " is " +
                         ClassUtils.getShortClassName(in.getClass()));
        }
        catch (CompressorException ce)
        {
            // Not compressed; return the plain stream.
        }
        // The caller owns the returned stream, and closing it closes the file beneath.
        return in;
    }

    /**
     * Opens a file for writing, without compression.
     * 
     * @param file The file to write
     * @return a buffered output stream
     * 
     * @see #openOutputStream(File, int, String, MessageDigest)
     */
    public static OutputStream openOutputStream(final File file)
        throws IOException
    {
        // No compression and no digest; the stream is only buffered.
        return openOutputStream(file, DEFAULT_BUFFER, null, null);
    }

    /**
     * Opens a file for writing, wrapping the stream in a compressor
     * if a compression algorithm is given.
     * 
     * @param file The file to write
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @return an output stream, wrapped as a compressor
     * 
     * @see #openOutputStream(File, int, String, MessageDigest)
     */
    public static OutputStream openOutputStream(final File file,
                                                String compression)
        throws IOException
    {
        // Default 32K buffer and no digest.
        return openOutputStream(file, DEFAULT_BUFFER, compression, null);
    }
    
    /**
     * Opens a file for writing, without compression.
     * 
     * @param file The file to write
     * @param bufferSize the size of the buffer used
     * @return a buffered output stream
     * 
     * @see #openOutputStream(File, int, String, MessageDigest)
     */
    public static OutputStream openOutputStream(final File file,
                                                final int bufferSize)
        throws IOException
    {
        // No compression and no digest.
        return openOutputStream(file, bufferSize, null, null);
    }
    
    /**
     * Opens a file for writing, wrapping the stream in a compressor
     * if a compression algorithm is given.
     * 
     * @param file The file to write
     * @param bufferSize the size of the buffer used
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @return an output stream, wrapped as a compressor
     * 
     * @see #openOutputStream(File, int, String, MessageDigest)
     */
    public static OutputStream openOutputStream(final File file,
                                                final int bufferSize,
                                                String compression)
        throws IOException
    {
        // No digest.
        return openOutputStream(file, bufferSize, compression, null);
    }
    
    /**
     * Opens a file for writing, wrapping the stream in a compressor
     * if a compression algorithm is given.
     * 
     * @param file The file to write
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @param digest the digest to add into the stream.
     * @return an output stream, wrapped as a compressor
     * 
     * @see #openOutputStream(File, int, String, MessageDigest)
     */
    public static OutputStream openOutputStream(final File file,
                                                String compression,
                                                final MessageDigest digest)
        throws IOException
    {
        // Uses the default 32K buffer.
        return openOutputStream(file, DEFAULT_BUFFER, compression, digest);
    }
    
    /**
     * <p>Opens a file for writing, wrapping the stream in 
     * a {@link BufferedOutputStream}, a {@link DigestOutputStream} if
     * <tt>digest</tt> is given, and a compressor if <tt>compression</tt>
     * is given.</p>
     * 
     * @param file the file to open an output stream for
     * @param bufferSize the size of the buffer used
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @param digest the digest to add into the stream, to generate a
     * message digest from the data written to the file.
     * @return an output stream, wrapped as a compressor
     * @throws IOException
     */
    public static OutputStream openOutputStream(final File file, 
                                                final int bufferSize,
                                                String compression,
                                                final MessageDigest digest)
        throws IOException
    {
        if (file == null) throw new IllegalArgumentException("file cannot be null");
        // The file is created or truncated here, before any wrapping. An unsupported compression
        // name still leaves it open for plain writing.
        OutputStream os = new FileOutputStream(file);
        return addCompressionStream(os, bufferSize, compression, digest);
    }

    /**
     * Adds compression to an already opened output stream.
     * 
     * @param os an already opened output stream.
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @return an output stream, having been compressed with the given
     * algorithm.
     */
    public static OutputStream addCompressionStream(final OutputStream os,
                                                    final String compression)
    {
        // Default 32K buffer and no digest.
        return addCompressionStream(os, DEFAULT_BUFFER, compression, null);
    }

    /**
     * Adds compression to an already opened output stream.
     * 
     * @param os an already opened output stream.
     * @param bufferSize the size of the buffer used
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @return an output stream, having been compressed with the given
     * algorithm.
     */
    public static OutputStream addCompressionStream(final OutputStream os,
                                                    final int bufferSize,
                                                    final String compression)
    {
        // No digest.
        return addCompressionStream(os, bufferSize, compression, null);
    }
    
    /**
     * Adds compression to an already opened output stream.
     * 
     * @param os an already opened output stream.
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @param digest the digest to add into the stream, generating a
     * message digest from the data before compression.
     * @return an output stream, having been compressed with the given
     * algorithm.
     */
    public static OutputStream addCompressionStream(final OutputStream os,
                                                    final String compression,
                                                    final MessageDigest digest)
    {
        // The digest is placed beneath the compressor, so it is computed over the compressed bytes
        // as they go to os.
        return addCompressionStream(os, DEFAULT_BUFFER, compression, digest);
    }
    
    /**
     * Adds buffering, an optional digest and optional compression to an
     * already opened output stream.
     * 
     * @param os an already opened output stream.
     * @param bufferSize the size of the buffer used
     * @param compression the name of the compression algorithm to use,
     * one of the constants defined in {@link org.apache.commons.compress.compressors.CompressorStreamFactory}.
     * @param digest the digest to add into the stream, generating a
     * message digest from the data after compression.
     * @return an output stream, having been compressed with the given
     * algorithm.
     */
    public static OutputStream addCompressionStream(final OutputStream os,
                                                    final int bufferSize,
                                                    final String compression,
                                                    final MessageDigest digest)
    {
        if(os == null) throw new IllegalArgumentException("out cannot be null");
        
        OutputStream out = os;
        
        // A stream that is already buffered is kept as it is, and bufferSize is then ignored.
        if (!(out instanceof BufferedOutputStream))
        {
            out = new BufferedOutputStream(out, bufferSize);
        }
        if (digest != null)
        {
            out = new DigestOutputStream(out, digest);
        }
        // A null or blank name means no compression.
        if (StringUtils.isNotBlank(compression))
        {
            try
            {
                // The layers end up as compressor, then digest, then buffer, then os. For example,
                // with "gz" the data is compressed before the digest sees it.
                out = streamFactory.createCompressorOutputStream(compression, out);
            }
            catch (CompressorException ce)
            {
                // An unsupported name is only logged. The stream is returned uncompressed but
                // still buffered and digested.
                logger.warn("Compression algorithm \"" + compression + 
                            "\" is not supported.");
            }
        }
        
        return out;
    }
}

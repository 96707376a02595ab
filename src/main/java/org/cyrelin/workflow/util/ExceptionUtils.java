package org.cyrelin.workflow.util;

/**
 * Utilities to do with Java exceptions and errors thrown, particularly
 * when handling them and in need of more specific information
 * about what they are to do something meaningful with them.
 * 
 * This class is to supplement the {@link org.apache.commons.lang3.exception.ExceptionUtils}
 * class.
 */
public abstract class ExceptionUtils
{
    /** Prevents direct instantiation. */
    protected ExceptionUtils() {}
    
    /**
     * Finds the innermost/originating error/exception/throwable instance that caused the
     * given <tt>Throwable</tt> instance to be thrown.
     * 
     * @param t the throwable that was thrown and needs to be resolved
     * @return the innermost cause of the exception if one could be resolved
     * or just the originally passed <tt>Throwable</tt> if one couldn't.
     * @see org.apache.commons.lang3.exception.ExceptionUtils#getRootCause
     */
    public static Throwable innermostThrowable(Throwable t)
    {
        // Walks the cause chain to its end.
        Throwable r = org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(t);
        // A null root cause falls back to t, so a throwable without a cause comes back unchanged
        // and a null argument gives null.
        return r == null ? t : r;
    }
}

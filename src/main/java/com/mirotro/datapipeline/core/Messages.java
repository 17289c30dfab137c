package com.mirotro.datapipeline.core;

/**
 * Warnings of the current thread (for example from a TransformingWriter that neither discards nor
 * throws). Each warning is logged at WARN level, on the library's logger, as it is added.
 */
public class Messages {

    private static final ThreadLocal<Messages> current = new ThreadLocal<Messages>() {
        @Override
        protected Messages initialValue() {
            return new Messages();
        }
    };

    /**
     * The calling thread's instance, created on first use.
     */
    public static Messages getCurrent() {
        return current.get();
    }

    public static void setCurrent(Messages messages) {
        current.set(messages);
    }

    public static void clearCurrent() {
        current.remove();
    }

    public Messages addWarning(String message, Throwable cause) {
        DataEndpoint.log.warn(message, cause);
        return this;
    }

    /**
     * With includeStackTrace the warning is logged with the stack trace of the caller.
     */
    public Messages addWarning(String message, boolean includeStackTrace) {
        return addWarning(message, includeStackTrace ? new Throwable("stack trace") : null);
    }
}

package net.garvotia.utils;

/**
 * Simplified log utilities.
 */

public class LogUtil {
    private static final int LOG_PREFIX_LENGTH = "nao:".length();
    private LogUtil() {
    }

    public static String makeLogTag(final String str) {
        // Keeps the tag within 30 characters overall. A long name is cut to 25 characters, one
        // fewer than the room allows, so the tag is 29 characters.
        if (str.length() > (30 - LOG_PREFIX_LENGTH)) {
            return "nao:" + str.substring(0, (30 - LOG_PREFIX_LENGTH) - 1);
        }

        return "nao:" + str;
    }

    /**
     * Generate java logging tag for a class. The caller's simple class name is
     * automatically appended to nao prefix to generate tag The tag
     * will be truncated if it is longer than 30 characters.
     * 
     * @param cls Caller's class
     * @return Tag
     */
    public static String makeLogTag(final Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }
}

// Stand-in replacement of the shared supply-chain library: exception text for error answers and logs.
package kd.scm.common.util;

public class ExceptionUtil {

    /** The exception's class and message, then each cause's, joined. */
    public static String wrapExceptionErrorInfo(Exception e) {
        StringBuilder info = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (info.length() > 0) {
                info.append("; caused by ");
            }
            info.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return info.toString();
    }
}

// Stand-in for the host platform: a log writing to stderr, {} filled with the arguments.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message + " " + e, new Object[0]);
    }

    private void write(String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            int index = text.indexOf("{}");
            if (index < 0) {
                text.append(' ').append(arg);
            } else {
                text.replace(index, index + 2, String.valueOf(arg));
            }
        }
        System.err.println(level + " " + name + " - " + text);
    }
}

// Stand-in for the host platform: a trace span that only closes.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}

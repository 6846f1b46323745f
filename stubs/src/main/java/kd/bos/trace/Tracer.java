// Stand-in for the host platform: creates trace spans.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String name, String tag) {
        return new TraceSpan();
    }
}

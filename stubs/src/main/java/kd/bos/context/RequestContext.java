// Stand-in for the host platform: the current user, from the system property srm.user.id (default 1).
package kd.bos.context;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return System.getProperty("srm.user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }
}

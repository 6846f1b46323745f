// Stand-in for the host platform: string checks.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isNotBlank(String text) {
        return kd.bos.dataentity.utils.StringUtils.isNotBlank(text);
    }
}

// Stand-in for the host platform: the parameter of a distributed-transaction service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}

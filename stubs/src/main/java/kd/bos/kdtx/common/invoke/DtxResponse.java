// Stand-in for the host platform: the answer of a distributed-transaction service.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public abstract class DtxResponse extends HashMap<String, Object> {
}

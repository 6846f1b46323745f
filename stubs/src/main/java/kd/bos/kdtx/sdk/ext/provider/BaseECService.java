// Stand-in for the host platform: the base of a distributed-transaction service; the host calls doExecute.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {
    protected abstract DtxResponse doExecute(Object param, Object lastParam) throws Exception;
}

// Stand-in for the host platform: the plain answer of a distributed-transaction service.
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse extends DtxResponse {
}

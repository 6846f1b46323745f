// Stand-in for the host platform: the result of an operation on bills.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public void addError(Object pkValue, String message) {
        errorInfos.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();
        errorInfos.forEach(info -> message.append(info.getMessage()));
        return message.toString();
    }
}

/* Stand-in for the host platform's operation result: the bills it succeeded on and the messages of the others. */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private boolean needWfAssignPersons;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Whether the operation stopped to let the user pick the workflow's next participants. */
    public boolean isNeedWfAssignPersons() {
        return needWfAssignPersons;
    }

    public void setNeedWfAssignPersons(boolean needWfAssignPersons) {
        this.needWfAssignPersons = needWfAssignPersons;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /** Records a message; an error or fatal one makes the result a failure. */
    public void addErrorInfo(IOperateInfo info) {
        allErrorOrValidateInfo.add(info);
        if (!(info instanceof OperateErrorInfo) || ((OperateErrorInfo) info).getLevel() != ErrorLevel.Warning) {
            success = false;
        }
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", infos=" + allErrorOrValidateInfo.size() + "]";
    }
}

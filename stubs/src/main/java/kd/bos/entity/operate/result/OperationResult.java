// Stand-in for the Cosmic host's OperationResult: whether an operation succeeded, and its error/validation messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo i : infos) {
            sb.append(sb.length() == 0 ? "" : "\n").append(i.getMessage());
        }
        return sb.toString();
    }

    /** host: records an error message of the operation */
    public void addErrorInfo(String message) {
        infos.add(() -> message);
    }
}

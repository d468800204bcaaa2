package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a batch handling: how many items succeeded and the messages of those that failed.
 */
public class HandleResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private int successCount;
    private List<String> errorMessages = new ArrayList<>();

    public void addSuccess() {
        successCount++;
    }

    public void addError(String message) {
        errorMessages.add(message);
    }

    public int getSuccessCount() {
        return successCount;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }
}

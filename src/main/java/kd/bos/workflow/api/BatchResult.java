/*
 * Holds the outcome of a batch call: an overall flag and message, success and failure counts, and
 * one ItemResult per item. addSuccessResult and addFailResult only append to the list, while the
 * counts and the flag are set separately, so callers must keep them in step themselves.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量处理结果：整体成功标记、成功失败数及每条数据的处理结果
 */
public class BatchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the constructor and setSuccess change this flag; adding a failed item does not clear
     * it.
     */
    private boolean success;
    private String msg;
    /**
     * Neither add method increments this or failCount, so both stay 0 unless their setters are
     * called.
     */
    private int successCount;
    private int failCount;
    /**
     * There is no setter and the list is created here, so getResults never returns null and hands
     * back the live list, not a copy.
     */
    private List<ItemResult> results = new ArrayList<>();

    public BatchResult(boolean success) {
        this.success = success;
    }

    public void addSuccessResult(Object data) {
        results.add(new ItemResult(data, true, null));
    }

    public void addFailResult(Object data, String errorMessage) {
        results.add(new ItemResult(data, false, errorMessage));
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<ItemResult> getResults() {
        return results;
    }

    /**
     * 单条数据的处理结果
     */
    public static class ItemResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object data;
        private final boolean success;
        private final String errorMessage;

        /**
         * The fields are final with no setters; an item added through addSuccessResult always has
         * a null errorMessage.
         */
        public ItemResult(Object data, boolean success, String errorMessage) {
            this.data = data;
            this.success = success;
            this.errorMessage = errorMessage;
        }

        public Object getData() {
            return data;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}

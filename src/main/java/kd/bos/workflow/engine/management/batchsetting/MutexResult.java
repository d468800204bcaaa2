package kd.bos.workflow.engine.management.batchsetting;

import kd.bos.workflow.engine.WfUtils;

/**
 * 互斥锁申请结果: whether the lock was had, and when not, the user who holds it.
 */
public class MutexResult {

    private boolean success;
    private long userId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * The name of the user who holds the lock, in the current language.
     */
    public String getUserName() {
        return WfUtils.findUserName(userId).getLocaleValue();
    }
}

package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.listener.WithdrawEndListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What one withdraw works on and has found out so far: the scene (hiTaskWithdraw,
 * executionWithdraw, billUnsubmit), the process instance, the historic task, the user, the kind of
 * withdraw done and a log of it. Its dispatcher tells the listeners of each step.
 */
public class WithdrawContext {
    private String scene;
    private ExecutionEntity procInst;
    private HistoricTaskInstanceEntity hiTask;
    private Long userId;
    private String withdrawType;
    private String operationName;
    private final StringBuilder operationLog = new StringBuilder();
    private final Dispatcher dispatcher = new Dispatcher();

    public WithdrawContext() {
        dispatcher.addListener("withdrawOver", new WithdrawEndListener());
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public ExecutionEntity getProcInst() {
        return procInst;
    }

    public void setProcInst(ExecutionEntity procInst) {
        this.procInst = procInst;
    }

    public HistoricTaskInstanceEntity getHiTask() {
        return hiTask;
    }

    public void setHiTask(HistoricTaskInstanceEntity hiTask) {
        this.hiTask = hiTask;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public StringBuilder getOperationLog() {
        return operationLog;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Hands each step of a withdraw to the listeners registered for it, in the order they were
     * added.
     */
    public static class Dispatcher {
        private final Map<String, List<IWithdrawListener>> listeners = new HashMap<>();

        public void addListener(String event, IWithdrawListener listener) {
            listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
        }

        public void dispatch(String event, WithdrawContext withdrawContext, Object... args) {
            List<IWithdrawListener> list = listeners.get(event);
            if (list != null) {
                for (IWithdrawListener listener : list) {
                    listener.onEvent(withdrawContext, args);
                }
            }
        }
    }
}

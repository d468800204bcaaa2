/*
 * First collects the users this requester has already asked on the task. It then walks the
 * requested ids once and inserts a participant record for each new user. The coordinate to-do is
 * created once for all new users together. When the request does not come from a transfer, a
 * handle log and its operation log are written per user. When an info map was given, the list of
 * newly asked ids is written into it under "coordinateUserIds".
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Asks users to coordinate on an open task: each gets a "coordinate" participant record owned by
 * the requester (1 for automatic requests) carrying the request message, and a coordinate to-do.
 * Users already asked by the same requester are skipped. Each request is kept as a "coordinate"
 * handle log (requester to coordinator). Requests made for a transfer re-create the records of the
 * former handler and are not logged again. Returns "success".
 */
public class TaskCoordinateRequestCmd implements Command<String> {
    private final Long taskId;
    private final List<Long> userIds;
    private final ILocaleString message;
    /**
     * The requester. The last constructor fills it from ownerId. When it is empty, execute takes
     * the logged-in user. It becomes the owner of every new record and handle log.
     */
    private Long currentUserId;
    /**
     * Set only by the two constructors that take fromTransfer; only Boolean.TRUE turns it on, and
     * null counts as false. When true, the records and the to-do are still created but no handle
     * log is written.
     */
    private boolean fromTransfer;
    /**
     * Optional output map, set only by the constructor that takes it. Execute writes the new
     * coordinator ids into it.
     */
    private Map<String, Object> info;

    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoordinate, List<Long> userIds, ILocaleString message,
            Long currentUserId, Boolean isSignatureSetting) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.message = message;
        this.currentUserId = currentUserId;
    }

    public TaskCoordinateRequestCmd(Long taskId, Boolean singleCoordinate, List<Long> userIds, ILocaleString message,
            Long currentUserId, Boolean coordinateUserReadable, Map<String, Object> info) {
        this(taskId, singleCoordinate, userIds, message, currentUserId, Boolean.FALSE);
        this.info = info;
    }

    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoordinate, Boolean fromTransfer, List<Long> userIds,
            ILocaleString message, Long currentUserId, Boolean isPublic) {
        this(taskId, isTaskCoordinate, userIds, message, currentUserId, Boolean.FALSE);
        this.fromTransfer = Boolean.TRUE.equals(fromTransfer);
    }

    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoordinate, Long originUserId, List<Long> userIds,
            ILocaleString message, Long ownerId, Boolean isPublic, Boolean isAuto, Boolean fromTransfer) {
        this(taskId, isTaskCoordinate, userIds, message, ownerId, Boolean.FALSE);
        this.fromTransfer = Boolean.TRUE.equals(fromTransfer);
    }

    @Override
    public String execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        if (WfUtils.isEmpty(currentUserId)) {
            currentUserId = RequestContext.get().getCurrUserId();
        }
        IdentityLinkEntityManager manager = commandContext.getIdentityLinkEntityManager();
        List<Long> asked = new ArrayList<>();
        // Duplicates are checked per requester. A user asked by someone else still gets a new
        // record owned by this requester. For example, user 7 asked first by requester 1 and now
        // by requester 2 ends with two coordinate records.
        for (IdentityLinkEntity link : manager.findIdentityLinkByTaskIdAndType(taskId, "coordinate")) {
            if (currentUserId.equals(link.getOwnerId())) {
                asked.add(link.getUserId());
            }
        }
        List<Long> newUsers = new ArrayList<>();
        // A null userIds list is treated as empty. Then nothing is inserted and the result is
        // still "success".
        for (Long userId : userIds == null ? new ArrayList<Long>() : userIds) {
            // Checking newUsers also drops ids repeated in the input. For example, [5, 5, null, 6]
            // asks 5 and 6 once each.
            if (userId == null || asked.contains(userId) || newUsers.contains(userId)) {
                continue;
            }
            IdentityLinkEntity link = manager.create();
            link.setTask(task);
            link.setTaskId(taskId);
            link.setProcessInstanceId(task.getProcessInstanceId());
            link.setUserId(userId);
            link.setUserName(WfUtils.findUserName(userId));
            link.setOwnerId(currentUserId);
            link.setType("coordinate");
            link.setTransferOpinion(message);
            manager.insert(link);
            newUsers.add(userId);
        }
        // With no new users no to-do or log is created, but info still receives the empty list.
        if (!newUsers.isEmpty()) {
            commandContext.getMessageService().createCoordinateToDo(taskId, newUsers);
            if (!fromTransfer) {
                // the coordinate handle log names who asked whom (WfPermUtils.isTaskCoordinate, GetCoordinatorRecordCmd)
                for (Long userId : newUsers) {
                    TaskHandleLogEntity handleLog = createHandleLog(task, userId);
                    commandContext.getTaskHandleLogEntityManager().insert(handleLog);
                    WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, handleLog, null, null);
                }
            }
        }
        if (info != null) {
            info.put("coordinateUserIds", newUsers);
        }
        return "success";
    }

    /**
     * Builds an unsaved handle log from the requester (owner) to the coordinator (assignee), with
     * the request message as opinion. The caller inserts it first and then derives the operation
     * log from it.
     */
    private TaskHandleLogEntity createHandleLog(TaskEntity task, Long userId) {
        TaskHandleLogEntity handleLog = new TaskHandleLogEntityImpl();
        handleLog.setType("coordinate");
        handleLog.setTaskId(taskId);
        handleLog.setAssigneeid(userId);
        handleLog.setAssignee(WfUtils.findUserName(userId));
        handleLog.setOwnerId(currentUserId);
        handleLog.setOwner(WfUtils.findUserName(currentUserId));
        handleLog.setOpinion(message);
        handleLog.setProcessDefinitionId(task.getProcessDefinitionId());
        handleLog.setProcessInstanceId(task.getProcessInstanceId());
        handleLog.setBusinessKey(task.getBusinessKey());
        handleLog.setBillNo(task.getBillNo());
        handleLog.setActivityId(task.getTaskDefinitionKey());
        handleLog.setActivityName(task.getName());
        return handleLog;
    }
}

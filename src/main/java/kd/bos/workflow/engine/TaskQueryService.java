package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.task.api.ApplyedProcessVO;
import kd.bos.workflow.task.api.HandledTaskVO;
import kd.bos.workflow.task.api.ToApplyProcessVO;
import kd.bos.workflow.task.api.ToHandleTaskVO;
import kd.bos.workflow.task.api.param.ApplyedQueryParam;
import kd.bos.workflow.task.api.param.HandledTaskQueryParam;
import kd.bos.workflow.task.api.param.ToApplyQueryParam;
import kd.bos.workflow.task.api.param.ToHandleTaskQueryParam;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description: Controls task card data retrieval.
 *
 */
@SdkInternal
public interface TaskQueryService {

    /**
     * Based on the task's primary key ID, retrieves task information.
     * 
     * @param taskIds List<Long> Task's primary key IDs.
     * @return Returns the tasks for the specified IDs.
     * @see Task
     */
    List<Task> getTasks(List<Long> taskIds);

    /**
     * Through cursor pagination requests, returns "waiting to be processed" cards, including tasks within the processing center and those not yet transferred to it.
     * @param queryParam Task card view query filtering criteria.
     * @return List<ToHandleTaskVO> List of tasks pending processing.
     */
    List<ToHandleTaskVO> queryToHandleTasks(ToHandleTaskQueryParam queryParam);

    /**
     * Through cursor pagination requests, retrieves "already processed by me" tasks.
     * @param queryParam View part criteria specifying the retrieval of "already processed by me" cards
     * @return Returns all task information for a set of cards.
     */
    List<HandledTaskVO> queryHandledTasks(HandledTaskQueryParam queryParam);

    /**
     * Through cursor pagination requests, retrieves "to be requested" process information, retrieving the list of processes to be submitted by the current user.
     * @param queryParam View part criteria specifying the retrieval of "to be requested" cards
     * @return List of process information
     */
    List<ToApplyProcessVO> queryToApplyProcesses(ToApplyQueryParam queryParam);

    /**
     * Through cursor paging queries, retrieves the process list under "My Requests".
     * @param queryParam View part criteria specifying the retrieval of "My Requests" cards' data
     * @return List of stand-alone process information
     */
    List<ApplyedProcessVO> queryApplyedProcesses(ApplyedQueryParam queryParam);

    /**
     * Retrieve the total count of "pending" tasks.
     * @param queryParam Task card view query specifying the filtering criterion.
     * @return Retrieve the total count of pending tasks.
     */
    int countToHandleTasks(ToHandleTaskQueryParam queryParam);

    /**
     * Retrieves the total number of tasks that have "been handled by me".
     * @param queryParam Display part criteria specifying the total number of cards for tasks that have been "handled by me".
     * @return Retrieve the total number of tasks that have been "handled by me".
     */
    int countHandledTasks(HandledTaskQueryParam queryParam);

    /** 
     * Retrieve the total number of "require-to-apply" stand-alone process instances.
     * @param queryParam Display part criteria specifying the retrieval of "require-to-apply" stand-alone process instance quantities.
     * @return Retrieve the total number of "require-to-apply" stand-alone process instances.
     */
    int countToApplyProcesses(ToApplyQueryParam queryParam);

    /**
     * Retrieve the total number of stand-alone process instances under "My Requests".
     * @param queryParam Display part criteria specifying the retrievable quantity of stand-alone process instances under "My Requests".
     * @return Retrieve the total number of stand-alone process instances under "My Requests".
     */
    int countApplyedProcesses(ApplyedQueryParam queryParam);

    /**
     * Retrieve the approval decision options configured for the process instance.
     * @param processInstanceId Process instance ID.
     * @return Returns the list of decision options.
     */
    List<WFDecisionOption> getApprovalDecisionOptions(Long processInstanceId);
}

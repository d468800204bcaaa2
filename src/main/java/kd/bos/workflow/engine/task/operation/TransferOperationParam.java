/*
 * Parameters for transferring tasks: the task ids, the transferer id and a localized transfer
 * opinion.
 */
package kd.bos.workflow.engine.task.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 转交任务操作的参数
 */
public class TransferOperationParam {

	/**
	 * Starts empty, and getTaskIds returns this same list, so callers can add ids in place.
	 */
	private List<Long> taskIds = new ArrayList<>();
	private Long transfererId;
	private ILocaleString transferOpinion;

	public List<Long> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public Long getTransfererId() {
		return transfererId;
	}

	public void setTransfererId(Long transfererId) {
		this.transfererId = transfererId;
	}

	public ILocaleString getTransferOpinion() {
		return transferOpinion;
	}

	public void setTransferOpinion(ILocaleString transferOpinion) {
		this.transferOpinion = transferOpinion;
	}

}

/*
 * Result of working out task delegation: the list of trustee ids and, for each assignor id, the
 * delegate settings that applied. Both start empty, so callers can read them without null checks
 * unless a setter has put in null.
 */
package kd.bos.workflow.engine.task.delegatesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

/**
 * 任务委托的计算结果：受托人，以及委托人对应的委托设置
 */
public class TaskDelegateCalculateResult {

	private List<Long> trustees = new ArrayList<>();
	/**
	 * One assignor can map to several settings, so each key holds a list of them.
	 */
	private Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys = new HashMap<>();

	public List<Long> getTrustees() {
		return trustees;
	}

	public void setTrustees(List<Long> trustees) {
		this.trustees = trustees;
	}

	public Map<Long, List<DelegateSettingEntity>> getAssignorIdAndDelegateSettingEntitys() {
		return assignorIdAndDelegateSettingEntitys;
	}

	public void setAssignorIdAndDelegateSettingEntitys(Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
		this.assignorIdAndDelegateSettingEntitys = assignorIdAndDelegateSettingEntitys;
	}

}

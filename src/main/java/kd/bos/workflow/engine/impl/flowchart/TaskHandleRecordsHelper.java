/*
 * Rebuilds, for one task, chains of transfer handling linked to coordinate handling from the
 * task's handle logs, then indexes each coordinator's transfers by the user at the end of the
 * chain. init loads coordinate and transfer logs, or a fallback set from the operation log. Each
 * log serves as the root of a TaskHandleRecord chain. buildRelation follows the main transfer
 * chain and gathers coordinate records. buildCoordinateRelation follows transfers made by
 * coordinators. The resulting lists are read through getUserCoordinateTransferRecord.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskHandleRecordsHelper {
	private Log log = LogFactory.getLog(this.getClass());

	private Long taskId;

	/**
	 * Never cleared between roots in init, so coordinate assignees found for one root still count
	 * for later roots in buildCoordinateRelation.
	 */
	private Map<Long, Long> coordinateUserIdMap = new HashMap<>(); // map : toUserId, fromUserId

	/**
	 * Key is the receiving user at the end of a coordinate chain. A later chain ending at the same
	 * user replaces the earlier list.
	 */
	private Map<Long, List<TaskHandleLogEntity>> userCoordinateTransferRecords = new HashMap<>();

	public TaskHandleRecordsHelper(Long taskId) {
		this.taskId = taskId;
		this.init();
	}

	/**
	 * Being final, this method cannot be overridden, so the constructor always runs this version.
	 */
	public final void init() {
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		List<TaskHandleLogEntity> entities = service.getTaskService().getTaskHandleLogs(taskId, "coordinate", "transfer");
		// The fallback asks for coordinateRequest instead of coordinate, and buildRelation accepts
		// both types.
		if (WfUtils.isEmptyForCollection(entities)) {
			List<String> types = new ArrayList<>(2);
			types.add("transfer");
			types.add("coordinateRequest");
			entities = WfOperationLogUtil.getTransferRecordsByTaskId(taskId, null, types);

		}
		// Returning here leaves both maps empty, so the getter returns null for every user.
		if (entities == null || entities.isEmpty()) {
			log.debug(String.format("任务 %s 没有协办、转交类型的处理记录！", taskId));
			return;
		}

		for (TaskHandleLogEntity entity : entities) {
			TaskHandleRecord taskHandleRecord = new TaskHandleRecord(null);
			taskHandleRecord.setFrom(entity.getOwnerId());
			taskHandleRecord.setTo(entity.getAssigneeid());

			// A fresh set per root lets every root claim any log again. Within one root, each log
			// is linked at most once.
			Set<Long> handledIds = new HashSet<>();
			buildRelation(taskHandleRecord, entities, handledIds);

			log.debug(String.format("任务处理链构建完毕：%s", taskHandleRecord));

			initCoordinateTransferRecords(taskHandleRecord);

		}
	}

	/**
	 * 转办记录关联
	 */
	private void buildRelation(TaskHandleRecord current, List<TaskHandleLogEntity> entities, Set<Long> handledIds) {
		// Links logs owned by the current sender. When the sender is the admin, it links logs
		// owned by the current receiver instead, so an admin transfer continues from its target.
		Long taskOwner = current.getFrom();
		for (TaskHandleLogEntity entity : entities) {
			if (handledIds.contains(entity.getId())) {
				continue;
			}

			if ((taskOwner.equals(entity.getOwnerId()) && !WfConstanst.ADMIN.equals(entity.getOwnerId())) ||
					(WfConstanst.ADMIN.equals(taskOwner) && entity.getOwnerId().equals(current.getTo()))) { // 后台转交走该逻辑;
				handledIds.add(entity.getId());
				String type = entity.getType();
				if ("transfer".equals(type)) {

					TaskHandleRecord next = new TaskHandleRecord(entity);
					current.setNext(next);

					if (WfConstanst.ADMIN.equals(taskOwner) && entity.getOwnerId().equals(current.getTo())) {
						current.addCoordinateRecord(new BaseTaskHandleRecord(entity)); // 后台转交时，加入协办记录；
					}

					buildRelation(next, entities, handledIds);

					// Only the first matching transfer is followed here. Logs after it in the list
					// are left for the recursive call on the next record.
					break;

				} else if ("coordinate".equals(type)
						|| "coordinateRequest".equals(type)) {
					// Remembers who asked each assignee to coordinate, so that assignee's later
					// transfers are counted in buildCoordinateRelation.
					coordinateUserIdMap.put(entity.getAssigneeid(), entity.getOwnerId());
					current.addCoordinateRecord(new BaseTaskHandleRecord(entity));

				} else {
					log.debug("type error! " + type);
				}
			}
		}

		// The downstream transfer chain has already claimed its logs before coordinate children
		// are linked. After reversal, the children run in that order and take transfer logs ahead
		// of the ones after them.
		List<BaseTaskHandleRecord> coordinateRecords = current.getCoordinateRecords();
		if (!coordinateRecords.isEmpty()) {
			Collections.reverse(coordinateRecords);  // 反转，后进先出；
			for (BaseTaskHandleRecord child : current.getCoordinateRecords()) {
				buildCoordinateRelation(child, entities, handledIds);
			}
		}
	}

	/**
	 * 协办转交关联
	 */
	private void buildCoordinateRelation(BaseTaskHandleRecord current, List<TaskHandleLogEntity> entities, Set<Long> handledIds) {
		// Follows transfers whose sender is this record's receiver. The loop does not stop at the
		// first match, so each qualifying transfer is linked and followed in turn.
		Long userId = current.getTo();
		for (TaskHandleLogEntity entity : entities) {
			if (handledIds.contains(entity.getId())) {
				continue;
			}

			if (userId == null || !userId.equals(entity.getOwnerId())) continue;
			if (!"transfer".equals(entity.getType())) continue;

			// Accepts a transfer made inside a coordinate task, or one made by any user recorded
			// as a coordinate assignee.
			if ("coordinateTask".equals(entity.getScenes()) ||
					coordinateUserIdMap.containsKey(entity.getOwnerId())) {
				handledIds.add(entity.getId());
				BaseTaskHandleRecord next = new BaseTaskHandleRecord(entity);
				current.setNext(next);
				buildCoordinateRelation(next, entities, handledIds);
			}

		}
	}

	/** 计算每个协办人的转交记录 */
	private void initCoordinateTransferRecords(TaskHandleRecord current) {
		List<BaseTaskHandleRecord> coordinateRecords = current.getCoordinateRecords();
		for (BaseTaskHandleRecord coordinate : coordinateRecords) {
			List<TaskHandleLogEntity> records = new ArrayList<>();
			statisticsTransferRecords(coordinate, records);
		}
		// Walks only the main chain of TaskHandleRecord links. Coordinate branches are handled by
		// statisticsTransferRecords.
		if (current.getNext() instanceof TaskHandleRecord) {
			initCoordinateTransferRecords((TaskHandleRecord) current.getNext());
		}
	}

	/** 收集协办链上的转交记录，按链尾的接收人保存 */
	private void statisticsTransferRecords(BaseTaskHandleRecord record, List<TaskHandleLogEntity> records) {
		// Only transfer logs are collected. A coordinate start is skipped, but an admin transfer
		// stored as a coordinate record is included.
		if ("transfer".equals(record.getType())) {
			records.add(record.getEntity());
		}
		if (record.getNext() != null) {
			statisticsTransferRecords(record.getNext(), records);
		} else {
			// At the tail the list is stored for the last receiver. For example, A asks B to
			// coordinate, then B transfers to C, and C transfers to D. Both transfers are stored
			// under D.
			userCoordinateTransferRecords.put(record.to, records);
		}
	}

	/** 获取用户的协办转交记录 */
	public List<TaskHandleLogEntity> getUserCoordinateTransferRecord(Long userId) {
		// Null when no coordinate chain ended at this user.
		return userCoordinateTransferRecords.get(userId);
	}

}

/*
 * Resolves the TaskInfo to show for an id whose meaning depends on a type string. In biz-task mode
 * the id is looked up as a runtime or historic task. Otherwise, to-handle and circulation types
 * read the runtime task or, when opened by URL, the process's real-time task, falling back to
 * history. The handled type reads history. Apply types treat the id as a process instance that the
 * current user created or started and pick its first non-notify historic task. The dynamic-apply
 * types return the real-time task or a default historic one. Notify tasks are always swapped for
 * the process's default historic task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;

public class FindTaskByIdAndTypeCmd implements Command<TaskInfo>, Serializable {

	private static final long serialVersionUID = 1L;
	protected Long taskId;
	protected String type;
	/**
	 * Parsed from the object's string form: Boolean.TRUE or "true" gives true, while null or "yes"
	 * gives false.
	 */
	protected boolean showByUrl;
	protected boolean bizTask = false;
	
    private Log logger = LogFactory.getLog(this.getClass());

	public FindTaskByIdAndTypeCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	public FindTaskByIdAndTypeCmd(Long taskId, String type, Object showByUrlObj) {
		this.taskId = taskId;
		this.type = type;
		this.showByUrl = null != showByUrlObj ? Boolean.parseBoolean(showByUrlObj.toString()) : false;
	}

	public FindTaskByIdAndTypeCmd(Long taskId, String type, Object showByUrlObj, boolean bizTask) {
		this.taskId = taskId;
		this.type = type;
		this.showByUrl = null != showByUrlObj ? Boolean.parseBoolean(showByUrlObj.toString()) : false;
		this.bizTask = bizTask;
	}

	@Override
	public TaskInfo execute(CommandContext commandContext) {
		return findTaskByIdAndType(commandContext);
	}

	private TaskInfo findTaskByIdAndType(CommandContext commandContext) {
        TaskInfo entity = null;
        logger.info("kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd.findTaskByIdAndType type: "+type+"; taskId: "+taskId);
        // In biz-task mode only to-handle tries the runtime table first; every other type reads
        // history directly.
        if (bizTask) {
            if("toHandle".equals(type)){
                entity = commandContext.getTaskEntityManager().findById(taskId);
                if(entity == null){
                    entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                }
            }else if("handled".equals(type)){
                entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }else{
                entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }
            if(entity != null && "NotifyTask".equals(entity.getCategory())){
                entity = TaskUtils.defaultHistoricTaskInstanceEntity(commandContext, entity.getProcessInstanceId());
            }
            return entity;
        }

        boolean queryTask = "toHandle".equals(type) || "circulation".equals(type);
		if (queryTask) {
			if (!showByUrl) {
				entity = commandContext.getTaskEntityManager().findById(taskId);
			} else {
				// With showByUrl the id must match a historic task flagged display = 1, and the
				// real-time task of that task's process instance is returned instead.
				List<HistoricTaskInstanceEntity> hiTaskEntities = commandContext.getHistoricTaskInstanceEntityManager()
						.findByQueryFilters(new QFilter[] {
								new QFilter("id", "=", taskId),
								new QFilter("display", "=", "1") },
								"processInstanceId", "createDate desc");
				if (null != hiTaskEntities && !hiTaskEntities.isEmpty()) {
					entity = TaskUtils.getRealTaskInfo(hiTaskEntities.get(0).getProcessInstanceId());
				}
			}
		}
        
		// The handled type, and to-handle or circulation lookups that found nothing, read the
		// historic task.
		if ("handled".equals(type) || (queryTask && entity == null)) {
            entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
			if (entity != null && "NotifyTask".equals(entity.getCategory())) {
				entity = TaskUtils.defaultHistoricTaskInstanceEntity(commandContext, entity.getProcessInstanceId());
			}
			if (showByUrl && null != entity && WfConfigurationUtil.isOptimizeLogicForLinkMessage()) {
				// 再次尝试，获取最新活动任务
				return TaskUtils.defaultHistoricTaskInstanceEntity(commandContext, entity.getProcessInstanceId());
			}
		} else if ("applyed".equals(type) || "toApply".equals(type)
				|| "toApplyNew".equalsIgnoreCase(type) || "applyedNew".equalsIgnoreCase(type)) {
			// For the new apply types, an initiation record that is a biz task is returned as it
			// is, with no ownership check.
			if ("toApplyNew".equalsIgnoreCase(type) || "applyedNew".equalsIgnoreCase(type)) {
				InitiateProcessEntityManager entityManager = commandContext
						.getEntityManager(InitiateProcessEntityManager.class);
				InitiateProcessEntity initiateProcessEntity = entityManager.findById(taskId);
				if (initiateProcessEntity.isBizTask()) {
					return initiateProcessEntity;
				}
			}

			Long assignId = Long.parseLong(RequestContext.get().getUserId());
			// For apply types the id stands for a process instance id.
			Long processInstanceId = taskId;
			QFilter filterForProcInstId = new QFilter("id", "=", taskId);
			QFilter filterForCreateId = new QFilter("creatorid", "=", assignId);
			QFilter filterForStarterId = new QFilter("startUserId", "=",
					assignId);
			// The process instance must have been created or started by the current user;
			// otherwise entity stays null.
			QFilter qFilter = filterForCreateId.or(filterForStarterId);
			QFilter[] filters = new QFilter[] { filterForProcInstId, qFilter };

			boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiProcInstEntityNumber(), filters);
			if (exists) {
				EntityQueryBuilder queryBuilder = commandContext.getHistoricTaskInstanceEntityManager()
						.createQueryBuilder().addFilter("processInstanceId", processInstanceId)
						.addFilter("category", "!=",
								"NotifyTask")
						.orderBy("createDate");

				List<HistoricTaskInstanceEntity> entities = commandContext.getHistoricTaskInstanceEntityManager()
						.findByQueryBuilder(queryBuilder);
				// With no non-notify historic tasks, the historic task is looked up by process
				// instance through TaskUtils instead.
				if (null == entities || 0 == entities.size()) {
					return TaskUtils.getHiTaskEntityByProcessInstanceId(commandContext,processInstanceId);
				}
				// The first task in createDate order stands for the whole process.
				entity = entities.get(0);
			}
		}
		// This check is separate from the chain above, but these types match none of its branches,
		// so it only runs for dynamic apply. Here too the id is treated as a process instance id.
		if ("dynApply".equals(type) || "dynnApply".equals(type)) {
			entity = TaskUtils.getRealTaskInfo(taskId);
			// 未找到实时任务时，返回默认历史任务
			if (null == entity) {
				return TaskUtils.defaultHistoricTaskInstanceEntity(commandContext, taskId);
			}
		}
		// Null when nothing matched or when the type is not one handled above.
		return entity;
	}

}

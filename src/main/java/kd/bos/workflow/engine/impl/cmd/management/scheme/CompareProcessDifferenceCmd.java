/*
 * Looks up the enabled process definition whose key equals the given process number, then diffs
 * two model JSON strings against it by running CompareVersionDifferenceCmd directly in the same
 * command context. Each resulting log entity is copied field by field into a ModelModifyLogInfo
 * API object. The result is an empty list when no enabled definition matches or when the
 * comparison yields no entries.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.ModelModifyLogInfo;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class CompareProcessDifferenceCmd implements Command<List<ModelModifyLogInfo>>, Serializable {

	private static final long serialVersionUID = -5585516877563715506L;

	/**
	 * Holds the newer model JSON, taken from the constructor's first argument (modelJson).
	 */
	private String newestJson;
	/**
	 * Holds the baseline model JSON, taken from the constructor's second argument (origModelJson);
	 * the diff runs from this version to newestJson.
	 */
	private String currentJson;
	private String processNum;
	/**
	 * Property names whose changes are skipped; they are handed on unchanged to the version
	 * comparison.
	 */
	private Set<String> ignoredProps;
	
	public CompareProcessDifferenceCmd(String modelJson, String origModelJson,String processNum,Set<String> ignoredProps) {
		this.newestJson = modelJson;
		this.currentJson = origModelJson;
		this.processNum = processNum;
		this.ignoredProps = ignoredProps;
	}

	@Override
	public List<ModelModifyLogInfo> execute(CommandContext commandContext) {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = wfService.getRepositoryService();
		// The process number is matched against the definition's "key" column.
		QFilter numFilter = new QFilter("key","=",this.processNum);
		// 只取启用版本流程定义
		QFilter enableFilter = new QFilter("enable","=","enable");
		List<ProcessDefinitionEntity> procDefEntities = repositoryService.findEntitiesByFilters(
				"wf_processdefinition",numFilter,enableFilter);
		// With no enabled definition there is no entity to pass to the comparison, so nothing is
		// compared.
		if(CollectionUtil.isEmpty(procDefEntities)) {
			return new ArrayList<>();
		}
		// The command is executed inline rather than through a command executor, so it shares this
		// commandContext. Only the first matching definition is used if several are enabled.
		List<ModelModifyLogEntity> modelModifyLogEntities = new CompareVersionDifferenceCmd(newestJson, currentJson, procDefEntities.get(0),ignoredProps).execute(commandContext);
		if(CollectionUtil.isEmpty(modelModifyLogEntities)) {
			return new ArrayList<>();
		}
		// Presized because exactly one info object is produced per log entity, in the same order.
		List<ModelModifyLogInfo> modelModifyLogInfos = new ArrayList<>(modelModifyLogEntities.size());
		for (ModelModifyLogEntity modelModifyLogEntity : modelModifyLogEntities) {
			ModelModifyLogInfo modelModifyLogInfo = new ModelModifyLogInfo();
			modelModifyLogInfo.setModifierId(modelModifyLogEntity.getModifierId());
			modelModifyLogInfo.setGroup(modelModifyLogEntity.getGroup());
			modelModifyLogInfo.setGroupName(modelModifyLogEntity.getGroupName());
			modelModifyLogInfo.setElementId(modelModifyLogEntity.getElementId());
			modelModifyLogInfo.setElementName(modelModifyLogEntity.getElementName());
			modelModifyLogInfo.setElementType(modelModifyLogEntity.getElementType());
			modelModifyLogInfo.setElementTypeTame(modelModifyLogEntity.getElementTypeName());
			modelModifyLogInfo.setOldVal(modelModifyLogEntity.getOldval());
			modelModifyLogInfo.setContent(modelModifyLogEntity.getContent());
			modelModifyLogInfo.setOperation(modelModifyLogEntity.getOperation());
			modelModifyLogInfo.setProperty(modelModifyLogEntity.getProperty());
			modelModifyLogInfo.setPropertyName(modelModifyLogEntity.getPropertyName());
			modelModifyLogInfo.setProcdefId(modelModifyLogEntity.getProcdefId());
			modelModifyLogInfo.setProcNum(modelModifyLogEntity.getProcnum());
			modelModifyLogInfo.setType(modelModifyLogEntity.getType());
			modelModifyLogInfos.add(modelModifyLogInfo);
		}
		return modelModifyLogInfos;
	}
}

/*
 * Decides whether to open the next-participant window at submit time and which next node applies,
 * based on an AllowNextPersonSetting that may be null. The assign scene always opens the window.
 * The only scene runs a precomputation that stops at the first approval, then opens the window
 * only if a next node after the current one was found. Any other scene, including a null setting,
 * does not open it. getIsAllowOpenWinow, in the only scene, fills the item list that
 * getPreComputorRecordItemList then returns.
 */
package kd.bos.workflow.engine.impl.participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 提交时选择下一节点参与人的场景：由节点的“允许指定下一步参与人”设置给出场景
 * （assign 指定节点、only 智能选人），并按预计算得到下一个需处理的节点及其参与人。
 */
public class ParticipantSceneContext {

	public static final String SCENE_ASSIGN = "assign";
	public static final String SCENE_ONLY = "only";
	public static final String WAY_REASSIGN = "reassign";
	public static final String WAY_APPEND = "append";

	private final AllowNextPersonSetting setting;
	/**
	 * Starts empty and is replaced only by setPreComputorRecordItemList; it is never null.
	 */
	private List<IPreComputorRecordItem> preComputorRecordItemList = new ArrayList<>();

	public ParticipantSceneContext(AllowNextPersonSetting setting) {
		this.setting = setting;
	}

	/**
	 * A null setting gives a null scene, which neither comparison below matches.
	 */
	public String getParticipantScene() {
		return setting == null ? null : setting.getAllowNextPersonScene();
	}

	/**
	 * 指定节点场景下可选的节点（JSON：节点编码 → 名称）
	 */
	public String getSceneNextNodeAssignValue() {
		return setting == null ? null : setting.getSceneNextNodeAssignValue();
	}

	/**
	 * 选人方式：重新指定（替换计算出的参与人）或追加
	 */
	public String getParticipantWay() {
		// Only an explicit TRUE gives reassign; null, FALSE or a missing setting give append.
		return setting != null && Boolean.TRUE.equals(setting.getReAssignPerson()) ? WAY_REASSIGN : WAY_APPEND;
	}

	/**
	 * 是否弹出选人窗口：指定节点场景总是弹出；智能选人场景在预计算得到下一个需处理的节点时弹出
	 */
	public Boolean getIsAllowOpenWinow(Long procInstId, Long procDefId, String nodeId, DynamicObject dataEntity,
			CommandContext commandContext, Map<String, Object> param) {
		String scene = getParticipantScene();
		// The comparison ignores letter case, so "ASSIGN" also opens the window, with no
		// precomputation.
		if (SCENE_ASSIGN.equalsIgnoreCase(scene)) {
			return Boolean.TRUE;
		}
		// Any scene other than assign or only, including null, returns FALSE before the costly
		// precomputation.
		if (!SCENE_ONLY.equalsIgnoreCase(scene)) {
			return Boolean.FALSE;
		}
		// This call replaces the item list as a side effect, so a later getter call sees this
		// submit's result.
		setPreComputorRecordItemList(procInstId, procDefId, nodeId, dataEntity, commandContext, param);
		return !preComputorRecordItemList.isEmpty();
	}

	public List<IPreComputorRecordItem> getPreComputorRecordItemList() {
		return preComputorRecordItemList;
	}

	/**
	 * 预计算流程，取当前节点之后下一个需处理的节点（含参与人）
	 */
	public void setPreComputorRecordItemList(Long procInstId, Long procDefId, String nodeId, DynamicObject dataEntity,
			CommandContext commandContext, Map<String, Object> param) {
		// Runs the precomputation in the mode that stops at the first approval, using the current
		// document data and parameters.
		IPreComputorRecord record = new DefaultPrecomputatorCmd(procDefId, procInstId, dataEntity,
				DefaultPrecomputatorCmd.MODEL_STOPWHENFIRSTAPPROVE, param).execute(commandContext);
		List<IPreComputorRecordItem> items = record == null ? null
				: PreComputorHelper.getNextNodeForAfterAudit(record, nodeId);
		// A null record or a null item list becomes an empty list, so the caller gets FALSE and no
		// null list.
		this.preComputorRecordItemList = items == null ? new ArrayList<>() : items;
	}
}

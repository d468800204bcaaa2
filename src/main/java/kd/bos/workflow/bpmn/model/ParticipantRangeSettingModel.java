/*
 * Range setting for participants, held as an allow list, a black list of excluded participants and
 * a flag that lifts every restriction. clone() builds a new instance and clones every participant
 * entity into new lists, while the attributes and extension elements are passed on as the same
 * objects the getters return. getPartialType and getBaseDataType return fixed keys that name this
 * element as a dynamic partial and as base data.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impexp.Participant;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 范围设置
 */
public class ParticipantRangeSettingModel extends BaseElement implements IDynamicPartial, IBaseData {

	/**
	 * 许可参与者
	 */
	@Participant
	private List<ParticipantModelEntityImpl> participantAllow;

	/**
	 * 排除参与者
	 */
	@Participant
	private List<ParticipantModelEntityImpl> participantBlackList;

	/**
	 * 是否不限制任何人
	 */
	private boolean allowanyone;

	/**
	 * 返回 持有 @Participant 注解信息列表（参与者）
	 */
	public List<ParticipantModelEntityImpl> getParticipantAllow() {
		return participantAllow;
	}

	/**
	 * 设置 持有 参与者 注解 信息列表
	 * 
	 * @param participantAllow
	 */
	public void setParticipantAllow(List<ParticipantModelEntityImpl> participantAllow) {
		this.participantAllow = participantAllow;
	}

	/**
	 * 返回 持有 参与者 注解信息列表（ 排除人员）
	 */
	public List<ParticipantModelEntityImpl> getParticipantBlackList() {
		return participantBlackList;
	}

	/**
	 * 设置 持有 排除人员 注解 信息列表
	 * 
	 * @param participantBlackList
	 */
	public void setParticipantBlackList(List<ParticipantModelEntityImpl> participantBlackList) {
		this.participantBlackList = participantBlackList;
	}

	/**
	 * 是否不限制任何人，默认为false
	 * 
	 * @return
	 */
	public boolean isAllowanyone() {
		return allowanyone;
	}

	/**
	 * 设置是否不限制任何人
	 * 
	 * @param allowanyone
	 */
	public void setAllowanyone(boolean allowanyone) {
		this.allowanyone = allowanyone;
	}

	@Override
	public ParticipantRangeSettingModel clone() {
		ParticipantRangeSettingModel model = new ParticipantRangeSettingModel();
		// Attributes and extension elements are not cloned here; the copy gets the objects this
		// instance's getters return.
		model.setAttributes(this.getAttributes());
		model.setExtensionElements(this.getExtensionElements());
		// A new list is built even when the source list is null or empty, so a clone never holds a
		// null allow list or black list.
		List participantAllowClone = new ArrayList<>();
		List<ParticipantModelEntityImpl> participantAllow = this.getParticipantAllow();
		if (participantAllow != null && !participantAllow.isEmpty()) {
			for (ParticipantModelEntityImpl entity : participantAllow) {
				participantAllowClone.add(entity.clone());
			}
		}
		model.setParticipantAllow(participantAllowClone);
		List participantBlackListClone = new ArrayList<>();
		List<ParticipantModelEntityImpl> participantBlackList = this.getParticipantBlackList();
		if (participantBlackList != null && !participantBlackList.isEmpty()) {
			for (ParticipantModelEntityImpl entity : participantBlackList) {
				participantBlackListClone.add(entity.clone());
			}
		}
		model.setParticipantBlackList(participantBlackListClone);
		// The flag is a primitive, so it needs no null check; it defaults to false on a new
		// instance.
		model.setAllowanyone(this.isAllowanyone());

		return model;
	}

	@Override
	public String getPartialType() {
		// This partial type key differs from the base data type key below, so the element is named
		// one way as a partial and another way as base data.
		return "personRangeSetting";
	}

	@Override
	public String getBaseDataType() {
		return "participantRange";
	}

}

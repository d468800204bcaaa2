/*
 * Participant settings for a workflow node: the participant entities, flags for skipping a node
 * with no participant, allowing an empty handler list and manual range setting, display settings,
 * and the organization dimension used as reference. clone() copies the attributes and extension
 * elements by reference and clones each participant entity into a new list. It copies every flag
 * and string directly, and it reads referOrganization straight from the field. The same
 * "participant" key is returned for the dynamic partial type and for the base data type.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impexp.Participant;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 流程参与者描述元素
 */
public class ParticipatantModel extends BaseElement implements IDynamicPartial, IBaseData {

	/**
	 * 参与者
	 */
	@Participant
	private List<ParticipantModelEntityImpl> participant;

	/**
	 * 跳过无参与者的处理节点
	 */
	private boolean skipNodeWithoutPart;
	/**
	 * 允许流程处理人为空
	 */
	private boolean allowNoneParticipant;

	/**
	 * 范围设置是否手工
	 */
	private boolean personrangeformanual;
	/**
	 * 参与者显示设置
	 */
	private boolean displaySetting;
	/**
	 * 参与者显示信息
	 */
	private String displayInfo;

	/**
	 * 返回 持有 参与者 注解 信息列表
	 * 
	 * @return participant
	 */
	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}

	/**
	 * 设置 持有 参与者 注解 信息列表
	 * 
	 * @param participant
	 */
	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}

	/**
	 * 跳过无参与者的处理节点
	 * 
	 * @return
	 */
	public boolean isSkipNodeWithoutPart() {
		return skipNodeWithoutPart;
	}

	/**
	 * 跳过无参与者的处理节点
	 * 
	 * @param skipNodeWithoutPart
	 */
	public void setSkipNodeWithoutPart(boolean skipNodeWithoutPart) {
		this.skipNodeWithoutPart = skipNodeWithoutPart;
	}

	@Override
	public ParticipatantModel clone() {

		ParticipatantModel model = new ParticipatantModel();
		// Attributes and extension elements are handed over as the same objects, not deep copies.
		model.setAttributes(this.getAttributes());
		model.setExtensionElements(this.getExtensionElements());

		// A new list is always built, so a clone made from a null or empty participant list gets
		// an empty list.
		List participant = new ArrayList<>();
		if (this.getParticipant() != null && !this.getParticipant().isEmpty()) {
			for (ParticipantModelEntityImpl entity : this.getParticipant()) {
				// Each participant entity is cloned, so edits to the clone's participants do not
				// reach this model.
				participant.add(entity.clone());
			}
		}
		model.setParticipant(participant);
		model.setSkipNodeWithoutPart(this.isSkipNodeWithoutPart());
		model.setAllowNoneParticipant(this.isAllowNoneParticipant());
		model.setPersonrangeformanual(this.isPersonrangeformanual());
		model.setDisplayInfo(this.getDisplayInfo());
		model.setDisplaySetting(this.isDisplaySetting());
		// The field is read directly; the getter would return the same value.
		model.setReferOrganization(referOrganization);
		return model;
	}

	@Override
	public String getPartialType() {
		// The same key is returned by getBaseDataType, so both lookups name this element
		// "participant".
		return "participant";
	}

	public boolean isAllowNoneParticipant() {
		return allowNoneParticipant;
	}

	public void setAllowNoneParticipant(boolean allowNoneParticipant) {
		this.allowNoneParticipant = allowNoneParticipant;
	}

	public boolean isPersonrangeformanual() {
		return personrangeformanual;
	}

	public void setPersonrangeformanual(boolean personrangeformanual) {
		this.personrangeformanual = personrangeformanual;
	}

	public boolean isDisplaySetting() {
		return displaySetting;
	}

	public void setDisplaySetting(boolean displaySetting) {
		this.displaySetting = displaySetting;
	}

	public String getDisplayInfo() {
		return displayInfo;
	}

	public void setDisplayInfo(String displayInfo) {
		this.displayInfo = displayInfo;
	}
	
	/**
	 * Organization dimension used as reference; clone copies it as well.
	 */
	private String referOrganization;
	
	
    /**
     * @return  获取参照组织维度
     * 
     */
	public String getReferOrganization() {
		return referOrganization;
	}
	/**
	 * 设置参照组织维度
	 * @param referOrganization  
	 *
	 */
	public void setReferOrganization(String referOrganization) {
		this.referOrganization = referOrganization;
	}

	@Override
	public String getBaseDataType() {
		return "participant";
	}
}

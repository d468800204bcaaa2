/*
 * Models an approval node in a process definition: a user task with approval switches
 * (countersign, jump, recall, attachments, reject-and-go-back, mandatory comment) and nested
 * models for buttons, audit points, comments, batch approve or reject, advanced permissions,
 * participant strategy and signature. clone and setValues build a copy in which most nested models
 * are cloned. copy rewrites model-key references in audit points and batch models before the base
 * copy runs. cleanPluginAndScriptInfo strips plugin-driven configuration, and replaceBillName
 * refreshes bill names in auto-coordinate participants.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ProcBaseDataAuditComment;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 审批任务节点
 */
public class AuditTask extends UserTask {

    private static final long serialVersionUID = 8884180630528488502L;

    public static final String REPEATERMODEL_SKIP = "skip";//跳过

    public static final String REPEATERMODEL_AUTO = "auto";//自动执行

    public static final String REPEATERMODEL_MANUAL = "manual";//人工审批

    protected boolean countersigned;//是否可以加签

    protected boolean jump;//可否跳转到非关联节点

    protected boolean recall;//可否撤回

    protected boolean allowUploadProcAttach;//节点操作中的可否上传流程附件

    protected boolean allowRejectAndGoBack;//节点操作中的可否退回上一步

    protected String repeaterModel;//相同人员执行策略：跳过、自动执行、人工审批

    protected boolean repeaterbtn;//可否重复节点

    protected boolean adjacentnodeonly;//是否仅当前步骤的前一步骤可重复

    protected String customAuditMsg;//审批日志显示自定义审批信息

    protected String useSameAuditMsg;//特殊审批结果自动填写

    protected boolean mustWriteComment;//默认（否：不填写意见可提交，是：必须填写意见才可以执行任意操作）

    protected BtnModel btnModel;//节点操作模型

    protected AuditPointModel auditPointModel;//审批要点模型

    @ProcBaseDataAuditComment
    protected AuditCommentModel auditCommentModel;//审批意见模型

    protected boolean finalAudit;//是否是末端审核

    /**
     * setValues copies this map by reference, so a cloned task and its source share one map
     * instance.
     */
    private Map<String,String> addSignMsg;//异加策略

    private AdvAppSchemeModel advAppSchemeModel;//高级权限应用方案

    private BatchApproveModel batchApprove;//批量审核构件

    private BatchRejectModel batchReject;//批量驳回构件

    private ParticipantStrategy participantStrategy;//参与者策略

    private SignatureModel signatureModel;//电子签名

    @Override
    public AuditTask clone() {

        AuditTask clone = new AuditTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(AuditTask otherElement) {

        // Inherited user-task state is copied first; the lines below add only the fields this
        // class declares.
        super.setValues(otherElement);
        setFinalAudit(otherElement.isFinalAudit());
        // The strategy is cloned, not shared. When the source has none, this task keeps whatever
        // strategy it already held; on a fresh clone that means null.
        if (otherElement.getParticipantStrategy() != null) {

            setParticipantStrategy(otherElement.getParticipantStrategy().clone());
        }
        setRepeaterModel(otherElement.getRepeaterModel());
        setRepeaterbtn(otherElement.isRepeaterbtn());
        setAdjacentnodeonly(otherElement.isAdjacentnodeonly());
        setCustomAuditMsg(otherElement.getCustomAuditMsg());
        setUseSameAuditMsg(otherElement.getUseSameAuditMsg());
        setCountersigned(otherElement.isCountersigned());
        setJump(otherElement.isJump());
        // Only the reference is copied, so edits to the map through either task are seen by both.
        setAddSignMsg(otherElement.getAddSignMsg());
        setRecall(otherElement.isRecall());
        setAllowUploadProcAttach(otherElement.isAllowUploadProcAttach());
        setAllowRejectAndGoBack(otherElement.isAllowRejectAndGoBack());
        // Each nested model below is cloned only when present, so editing the copy's models leaves
        // the source's models unchanged.
        if (otherElement.getBtnModel() != null) {
            setBtnModel(otherElement.getBtnModel().clone());
        }
        if (otherElement.getAuditPointModel() != null) {
            setAuditPointModel(otherElement.getAuditPointModel().clone());
        }
        if (otherElement.getAuditCommentModel() != null) {
            setAuditCommentModel(otherElement.getAuditCommentModel().clone());
        }
        if (otherElement.getAdvAppSchemeModel() != null) {
            setAdvAppSchemeModel(otherElement.getAdvAppSchemeModel().clone());
        }
        if (otherElement.getBatchApprove()!= null) {
            setBatchApprove(otherElement.getBatchApprove().clone());
        }
        if (otherElement.getBatchReject()!= null) {
            setBatchReject(otherElement.getBatchReject().clone());
        }
        // A null check through WfUtils.isNotNullObject guards the clone call, as the plain null
        // checks above do for the other models.
        if(WfUtils.isNotNullObject(otherElement.getSignatureModel())) {
			setSignatureModel(otherElement.getSignatureModel().clone());
        }
        setMustWriteComment(otherElement.isMustWriteComment());
    }

    public ParticipantStrategy getParticipantStrategy() {
        return participantStrategy;
    }

    public void setParticipantStrategy(ParticipantStrategy participantStrategy) {
        this.participantStrategy = participantStrategy;
    }

    public String getCustomAuditMsg() {
        return customAuditMsg;
    }

    public void setCustomAuditMsg(String customAuditMsg) {
        this.customAuditMsg = customAuditMsg;
    }

    public String getUseSameAuditMsg() {
        return useSameAuditMsg;
    }

    public void setUseSameAuditMsg(String useSameAuditMsg) {
        this.useSameAuditMsg = useSameAuditMsg;
    }

    public boolean isRepeaterbtn() {
        return repeaterbtn;
    }

    public void setRepeaterbtn(boolean repeaterbtn) {
        this.repeaterbtn = repeaterbtn;
    }

    public boolean isAdjacentnodeonly() {
        return adjacentnodeonly;
    }

    public void setAdjacentnodeonly(boolean adjacentnodeonly) {
        this.adjacentnodeonly = adjacentnodeonly;
    }

    public boolean isCountersigned() {
        return countersigned;
    }

    public String getRepeaterModel() {
        return repeaterModel;
    }

    public void setRepeaterModel(String repeaterModel) {
        this.repeaterModel = repeaterModel;
    }

    public void setCountersigned(boolean countersigned) {
        this.countersigned = countersigned;
    }

    public boolean isMustWriteComment() {
        return mustWriteComment;
    }

    public void setMustWriteComment(boolean mustWriteComment) {
        this.mustWriteComment = mustWriteComment;
    }

    public boolean isJump() {
        return jump;
    }

    public void setJump(boolean jump) {
        this.jump = jump;
    }

    public boolean isRecall() {
        return recall;
    }

    public void setRecall(boolean recall) {
        this.recall = recall;
    }

    public boolean isAllowUploadProcAttach() {
        return allowUploadProcAttach;
    }

    public void setAllowUploadProcAttach(boolean allowUploadProcAttach) {
        this.allowUploadProcAttach = allowUploadProcAttach;
    }

    public boolean isAllowRejectAndGoBack() {
        return allowRejectAndGoBack;
    }

    public void setAllowRejectAndGoBack(boolean allowRejectAndGoBack) {
        this.allowRejectAndGoBack = allowRejectAndGoBack;
    }

    public boolean isFinalAudit() {
        return finalAudit;
    }

    public void setFinalAudit(boolean finalAudit) {
        this.finalAudit = finalAudit;
    }

    /**
     * The flag is kept in the generic attribute store as the text TRUE or FALSE rather than in a
     * field of this class.
     */
    public void setDynamicReject(boolean dynamicReject) {
        if (dynamicReject) {
            addAttribute("dynamicReject", "TRUE");
        } else {
            addAttribute("dynamicReject", "FALSE");
        }
    }
    
    public boolean isDynamicReject() {
        // Reads the attribute back case-insensitively: "TRUE" or "true" gives true, while a
        // missing attribute (null) or any other text such as "yes" gives false.
        String val = getAttributeValue("dynamicReject");
        return val != null && "TRUE".equalsIgnoreCase(val);
    }

    public BtnModel getBtnModel() {
        return btnModel;
    }

    public void setBtnModel(BtnModel btnModel) {
        this.btnModel = btnModel;
    }

    public AuditPointModel getAuditPointModel() {
        return auditPointModel;
    }

    public void setAuditPointModel(AuditPointModel auditPointModel) {
        this.auditPointModel = auditPointModel;
    }

    public AuditCommentModel getAuditCommentModel() {
        return auditCommentModel;
    }

    public void setAuditCommentModel(AuditCommentModel auditCommentModel) {
        this.auditCommentModel = auditCommentModel;
    }

    @Override
    public BaseElement copy(DuplicateModel dupModel) {

        copyForAuditPoint(dupModel); //审核点
        if(null != batchApprove) batchApprove.copy(dupModel); //批量审批
        if(null != batchReject) batchReject.copy(dupModel); //批量驳回
        return super.copy(dupModel);
    }

    /**
     * Replaces the old model key with the new one in each audit point's error message, instruction
     * and display name, and in its business rule.
     */
    private void copyForAuditPoint(DuplicateModel dupModel) {

        AuditPointModel auditModel = this.getAuditPointModel();
        if (null != auditModel) {
            List<AuditPoint> auditPoints = auditModel.getAuditPoints();
            if (WfUtils.isNotEmptyForCollection(auditPoints)) {
                String replaceInfo = null;
                String oldValue = dupModel.getModelKeyOld();
                String newValue = dupModel.getModelKey();
                for (AuditPoint auditPoint : auditPoints) {
                    // Only a non-empty replacement result is written back, so a field the helper
                    // returns empty for keeps its current value.
                    replaceInfo = super.getCopyValueForReplace(auditPoint.getErrormessage(), oldValue, newValue);
                    if (WfUtils.isNotEmpty(replaceInfo)) {
                        auditPoint.setErrormessage(replaceInfo);
                    }
                    replaceInfo = super.getCopyValueForReplace(auditPoint.getInstruction(), oldValue, newValue);
                    if (WfUtils.isNotEmpty(replaceInfo)) {
                        auditPoint.setInstruction(replaceInfo);
                    }
                    replaceInfo = super.getCopyValueForReplace(auditPoint.getDisplayname(), oldValue, newValue);
                    if (WfUtils.isNotEmpty(replaceInfo)) {
                        auditPoint.setDisplayname(replaceInfo);
                    }
                    // The business rule is rewritten by the base-class helper, which receives the
                    // same old and new keys.
                    super.copyForConditionalRuleEntity(auditPoint.getBizrule(), oldValue, newValue);
                }
            }
        }
    }

    public Map<String,String> getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(Map<String,String> addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    public AdvAppSchemeModel getAdvAppSchemeModel() {
        return advAppSchemeModel;
    }

    public void setAdvAppSchemeModel(AdvAppSchemeModel advAppSchemeModel) {
        this.advAppSchemeModel = advAppSchemeModel;
    }

    public BatchApproveModel getBatchApprove() {
        return batchApprove;
    }

    public void setBatchApprove(BatchApproveModel batchApprove) {
        this.batchApprove = batchApprove;
    }

    public BatchRejectModel getBatchReject() {
        return batchReject;
    }

    public void setBatchReject(BatchRejectModel batchReject) {
        this.batchReject = batchReject;
    }

    public SignatureModel getSignatureModel() {
        return signatureModel;
    }

    public void setSignatureModel(SignatureModel signatureModel) {
        this.signatureModel = signatureModel;
    }

	@Override
	public void cleanPluginAndScriptInfo() {
		 super.cleanPluginAndScriptInfo();

	        //自动协同清空扩展参与者插件
	        AutoCoordinateModel autoCoordinateModel = this.getAutoCoordinateModel();
	        if (autoCoordinateModel != null && autoCoordinateModel.getAutoCoordinate() != null) {
	            AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
	            // The participant list is swapped for the one
	            // BpmnModelUtil.removePluginParticipant returns.
	            autoCoordinate.setParticipant(BpmnModelUtil.removePluginParticipant(autoCoordinate.getParticipant()));
	        }

	        //批量审核清空解析插件
	        BatchApproveModel batchApprove = this.getBatchApprove();
	        if (batchApprove != null) {
	            // When the condition names a non-blank plugin, the whole condition is dropped, not
	            // just its plugin name.
	            if (batchApprove.getBatchApproveCond() != null && StringUtils.isNotBlank(batchApprove.getBatchApproveCond().getPlugin())) {
	                batchApprove.setBatchApproveCond(null);
	            }
	        }

	        //批量驳回清空解析插件
	        BatchRejectModel batchReject = this.getBatchReject();
	        if (batchReject != null) {
	            // The reject condition is dropped whenever its plugin name is non-empty.
	            if (batchReject.getBatchRejectCond() != null && StringUtils.isNotEmpty(batchReject.getBatchRejectCond().getPlugin())) {
	                batchReject.setBatchRejectCond(null);
	            }
	        }
	        
	        //自动审批
	        AutoAudit autoAudit = this.getAutoAudit();
	        // The auto-audit condition is removed when it names a plugin, leaving autoAudit
	        // without a condition.
	        if (autoAudit != null && autoAudit.getAutoAuditCondition() != null
	                && StringUtils.isNotEmpty(autoAudit.getAutoAuditCondition().getPlugin())) {
	            autoAudit.setAutoAuditCondition(null);
	        }
	        
	        AuditPointModel auditPointModel = this.getAuditPointModel();
			if (auditPointModel != null) {
				List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
				if (auditPoints != null && !auditPoints.isEmpty()) {
					ConditionalRuleEntity rule = null;
					ConditionalRuleEntity bizRule = null;
					// Each audit point's rule and business rule are checked separately; either one
					// is nulled only if it names a plugin.
					for (AuditPoint auditPoint : auditPoints) {
						rule = auditPoint.getRule();
						if (rule != null && StringUtils.isNotEmpty(rule.getPlugin())) {
							auditPoint.setRule(null);
						}
						bizRule = auditPoint.getBizrule();
						if (bizRule != null && StringUtils.isNotEmpty(bizRule.getPlugin())) {
							auditPoint.setBizrule(null);
						}
					}
				}
			}
	}
	
	@Override
    public void replaceBillName(){
        super.replaceBillName();
         AutoCoordinateModel autoCoordinateModel = this.getAutoCoordinateModel();
        if (autoCoordinateModel != null && autoCoordinateModel.getAutoCoordinate() != null) {
            BpmnModelUtil.replaceParticipantsBillName(autoCoordinateModel.getAutoCoordinate().getParticipant(), this.getEntityName());
        }
    }

}

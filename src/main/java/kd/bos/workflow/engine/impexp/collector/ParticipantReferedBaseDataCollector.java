/*
 * Gathers the base data that one workflow participant definition points at and records each item
 * as a BaseDataInfo in the shared ReferenceData container, tagged with the ContextInfo node. Each
 * participant first has its conditional rule handed to a fresh ConditionReferedDataCollector, and
 * then its type string picks a branch: relation, role, position and person each read their own
 * fields, plugin adds nothing more, and any other non-empty type is recorded as a participant
 * extension by number. JSON reference configs go through the shared SimpleReferedDataCollector,
 * and expression strings go through ExpressionReferedBaseDataCollector. A whole list of
 * participants can be fed in through the protected list method, which handles them one at a time.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.persistence.entity.management.CollaborationParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 参与者中所引用的基础数据信息收集
 */
public class ParticipantReferedBaseDataCollector implements IReferedDataCollector<ParticipantModelEntityImpl> {
    /**
     * Both helpers are created once per collector and reused for every participant. The relation
     * and role branches send JSON reference configs to the common collector, and expressions go to
     * the expression collector.
     */
    private SimpleReferedDataCollector commonCollector = new SimpleReferedDataCollector(); // 通用的收集器
    private ExpressionReferedBaseDataCollector expressionCollector = new ExpressionReferedBaseDataCollector(); // 表达式收集器

    /**
     * The value is untyped, so anything that is not a List is ignored without notice. Elements are
     * cast unchecked and handled in list order, so a list holding other element types fails with
     * ClassCastException while it is iterated.
     */
    protected void collectReferenceDataFomParticipants(ReferenceData data, ContextInfo context, Object value) {
        if (value instanceof List) {
            List<ParticipantModelEntityImpl> participants = (List<ParticipantModelEntityImpl>) value;
            for (ParticipantModelEntityImpl participant : participants) {
                this.collectReferencedBaseDatas(data, context, participant);
            }
        }
    }

    @Override
    public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context,
            ParticipantModelEntityImpl participant) {
        // 设置的条件
        ConditionalRuleEntity conditionalRule = participant.getCondrule();
        // The condition rule is collected before the type dispatch, so its references are recorded
        // for every participant type, including plugin and unknown types.
        ConditionReferedDataCollector conditionCollector = new ConditionReferedDataCollector();
        conditionCollector.collectReferencedBaseDatas(data, context, conditionalRule);

        // 其它
        String type = participant.getType();
        // A switch on a String requires a non-null type, because a null type throws
        // NullPointerException before the default branch is reached.
        switch (type) {
            case "relation":
                collectReferenceDataFromRelationParticipant(data, context, participant);
                break;
            case "role":
                collectReferenceDataFromRoleParticipant(data, context, participant);
                break;
            case "position":
                collectReferenceDataFromPositionParticipant(data, context, participant);
                break;
            case "person":
                collectReferenceDataFromPersonParticipant(data, context, participant);
                break;
            // Handler plugins contribute nothing beyond the condition rule collected above.
            case "plugin": // 处理人插件
                break;
            default:
                // 基于参与者扩展点实现的参与者
                if (WfUtils.isNotEmpty(type)) {
                    // Only a non-empty type reaches this call, so an empty type string records
                    // nothing beyond the condition rule.
                    collectReferenceParticipantExtensions(data, context, participant);
                }
        }
    }

    private void collectReferenceDataFromRelationParticipant(ReferenceData data, ContextInfo context,
            ParticipantModelEntityImpl participant) {
        // 组织
        String referenceOrg = participant.getReferenceOrg();
        // The reference org is a JSON reference config, and the common collector records an entry
        // only when its selectType is "1".
        commonCollector.collectReferenceFromReferenceBaseData(data, context, referenceOrg);
        // 对单人
        String referencePerson = participant.getReferencePerson();
        // The reference person field is treated as one expression, not a list of ids.
        expressionCollector.collectReferedExpressionExtFromSingleExpression(data, context, referencePerson);

        // 汇签参数
        List<CollaborationParam> collaborationParams = participant.getCollaborationParams();
        collectReferencedDataFromCollaborationParams(data, context, collaborationParams);
    }

    private void collectReferencedDataFromCollaborationParams(ReferenceData data, ContextInfo context,
            List<CollaborationParam> collaborationParams) {
        // A null or empty parameter list records nothing.
        if (collaborationParams == null || collaborationParams.isEmpty()) {
            return;
        }

        for (CollaborationParam param : collaborationParams) {
            String paramType = param.getParamType();
            String valueExpression = param.getValueExpression();
            String valueFormat = param.getValueFormat();
            // A valueFormat of "0" marks the value as an expression and is checked before
            // paramType. An entityobject parameter in format "0" is therefore parsed as an
            // expression, and parameters of any other kind are skipped.
            if ("0".equals(valueFormat)) {
                // 表达式
                expressionCollector.collectReferencedBaseDatas(data, context, valueExpression);
            } else if ("entityobject".equals(paramType)) {
                String entityType = param.getEntityObjectType();
                this.collectReferencedDataFromObjectCollaborationParam(data, context, entityType, valueExpression);
            }
        }
    }

    private void collectReferencedDataFromObjectCollaborationParam(ReferenceData data, ContextInfo context,
            String entityType, String value) {
        // Both the entity type and the value are needed, because the type becomes the recorded
        // base-data type and the value carries the object's identity.
        if (WfUtils.isEmpty(entityType) || WfUtils.isEmpty(value)) {
            return;
        }

        // The value must be a JSON object text such as {"id":100,"number":"X01","name":"Alpha"};
        // with entityType bos_org this yields one bos_org entry with id 100. The id keeps whatever
        // type JSON parsing gave it. Text that is not JSON makes parseObject throw, and the
        // exception reaches the caller.
        JSONObject json = JSON.parseObject(value);
        String number = json.getString("number");
        String name = json.getString("name");
        Object id = json.get("id");
        BaseDataInfo info = new BaseDataInfo();
        info.setId(id);
        info.setName(name);
        info.setNumber(number);
        info.setType(entityType);
        info.setNodeInfo(context);
        data.addReferencedBaseData(info);
    }

    private void collectReferenceDataFromRoleParticipant(ReferenceData data, ContextInfo context,
            ParticipantModelEntityImpl participant) {
        String referenceOrg = participant.getReferenceOrg();
        // When no reference org is set, the business org field is used instead and goes through
        // the same JSON reference-config parsing below.
        if (StringUtils.isEmpty(referenceOrg)) {
            // 基准权限组织
            referenceOrg = participant.getBusinessOrgField();
        }

        // 基准组织
        commonCollector.collectReferenceFromReferenceBaseData(data, context, referenceOrg);

        // 参与者为角色时，收集角色数据依赖
        Long roleId = participant.getRoleId();
        // The role itself is recorded by id alone under wf_role, with no name or number.
        BaseDataInfo roleInfo = new BaseDataInfo();
        roleInfo.setId(roleId);
        roleInfo.setType("wf_role");
        roleInfo.setNodeInfo(context);
        data.addReferencedBaseData(roleInfo);

        // 角色维度
        String dimensionField = participant.getDimensionField();
        if (WfUtils.isNotEmpty(dimensionField)) {
            // The dimension field is a JSON object whose keys are ignored. Each value is itself a
            // reference config, turned back into text with String.valueOf before it is parsed
            // again.
            JSONObject dimensionCfg = JSON.parseObject(dimensionField);
            Collection<Object> dimensions = dimensionCfg.values();
            for (Object dimension : dimensions) {
                commonCollector.collectReferenceFromReferenceBaseData(data, context, String.valueOf(dimension));
            }
        }
    }

    private void collectReferenceDataFromPositionParticipant(ReferenceData data, ContextInfo context,
            ParticipantModelEntityImpl participant) {
        String positionIdStr = participant.getValue();
        // The value is a comma-separated id list, so "101,102" yields two bos_position entries,
        // 101 and 102. Every piece must parse as a Long: spaces or a leading empty piece throw
        // NumberFormatException, trailing commas are dropped by split, and a null value throws
        // NullPointerException.
        String[] ids = positionIdStr.split(",");
        String entityNumber = "bos_position";
        for (String id : ids) {
            BaseDataInfo position = new BaseDataInfo();
            position.setId(Long.valueOf(id));
            position.setType(entityNumber);
            position.setNodeInfo(context);
            data.addReferencedBaseData(position);
        }
    }

    private void collectReferenceDataFromPersonParticipant(ReferenceData data, ContextInfo context,
            ParticipantModelEntityImpl participant) {
        String userIdStr = participant.getValue();
        // Parsing follows the same comma-separated rules as positions, but each id is recorded as
        // a bos_user entry.
        String[] ids = userIdStr.split(",");
        String entityNumber = "bos_user";
        for (String id : ids) {
            BaseDataInfo userInfo = new BaseDataInfo();
            userInfo.setId(Long.valueOf(id));
            userInfo.setType(entityNumber);
            userInfo.setNodeInfo(context);
            data.addReferencedBaseData(userInfo);
        }
    }

    /**
     * 基于参与者扩展点实现的参与者处理类型的基础数据收集
     * 
     * @param data        引用基础数据容器
     * @param context     上下文信息
     * @param participant 参与者
     */
    private void collectReferenceParticipantExtensions(ReferenceData data, ContextInfo context,
            ParticipantModelEntityImpl participant) {
        // 引用参与者扩展配置
        String extNumber = participant.getType();
        // The extension is identified only by its type string, recorded as a number with no id
        // under wf_participantmodelconfig.
        BaseDataInfo userInfo = new BaseDataInfo();
        userInfo.setNumber(extNumber);
        userInfo.setType("wf_participantmodelconfig");
        userInfo.setNodeInfo(context);
        data.addReferencedBaseData(userInfo);
    }
}

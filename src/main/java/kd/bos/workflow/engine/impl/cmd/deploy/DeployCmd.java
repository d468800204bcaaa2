/*
 * Deploys every resource in the builder under one new wf_deployment record. For each resource,
 * deployResource copies the resource and creates a definition one version after the model's
 * latest. It then writes the default scheme, participant models, start configs, start relations,
 * reaction relations and a start signal subscription, in that order, since later rows hold the
 * definition and scheme ids. Finally it marks the model published and, when activating, disables
 * the previous enabled version. Within one resource, a shared operation list and key set stop
 * start and reaction relations from being stored twice.
 */
package kd.bos.workflow.engine.impl.cmd.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.startup.SignalEventReceivedCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 部署：为每个模型资源生成新版本的流程定义（资源副本、启动配置与启动关系、开始节点的信号订阅、默认方案及其参与人模型），同一次部署共用一个部署记录。
 * Each new definition takes the next version after the model's latest definition; the deployment properties of
 * the model (keyed by model id) may give its version description (versionDesc).
 */
public class DeployCmd implements Command<Deployment>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Text stored in the enable fields of definitions and schemes.
     */
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String PARTICIPANT = "participant";

    /**
     * Supplies the resources, their model ids, the activation settings and the per-model
     * deployment properties. It is transient, so it is not serialized with the command.
     */
    protected transient DeploymentBuilderImpl deploymentBuilder;

    public DeployCmd(DeploymentBuilderImpl deploymentBuilder) {
        this.deploymentBuilder = deploymentBuilder;
    }

    @Override
    public Deployment execute(CommandContext commandContext) {
        // The deployment row is saved first, so its id exists before any resource or definition
        // refers to it.
        DynamicObject deployObj = BusinessDataServiceHelper.newDynamicObject("wf_deployment");
        deployObj.set("id", ORM.create().genLongId("wf_deployment"));
        deployObj.set("createdate", new Date());
        deployObj.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] { deployObj });
        DeploymentEntity deployment = new DeploymentEntityImpl(deployObj);
        Date activationDate = deploymentBuilder.getProcessDefinitionsActivationDate();
        // Activation is on when requested, or when the activation date is not after now. For
        // example, a date one hour ahead leaves every definition of this deploy disabled.
        boolean activate = deploymentBuilder.isActivateProcessDefinitions()
            || (activationDate != null && !activationDate.after(new Date()));
        for (Map.Entry<String, ResourceEntity> entry : deploymentBuilder.getResources().entrySet()) {
            // Each resource is paired with its model through the shared resource key, and all
            // resources use the same activate flag.
            Long modelId = deploymentBuilder.getResourceModelIds().get(entry.getKey());
            deployResource(commandContext, deployment, modelId, entry.getValue(), activate);
        }
        // The result is a method reference to the deployment id, so callers see only that id.
        return deployment::getId;
    }

    protected void deployResource(CommandContext commandContext, DeploymentEntity deployment, Long modelId,
        ResourceEntity source, boolean activate) {
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        // A missing model or resource stops the deploy with a localized message naming the model
        // id.
        if (model == null || source == null) {
            throw new WFEngineException(String.format(
                ResManager.loadKDString("流程模型“%s”或其资源不存在，无法部署。", "DeployCmd_1", "bos-wf-engine"), modelId));
        }
        // The resource is copied under the new deployment, and the definition points at this copy.
        ResourceEntity resource = commandContext.getResourceEntityManager().create();
        resource.setName(source.getName_2());
        resource.setData(source.getData());
        resource.setContent(source.getContent());
        resource.setCurrentLanguage(source.getCurrentLanguage());
        resource.setDeploymentId(deployment.getId());
        commandContext.getResourceEntityManager().insert(resource);

        // Read before the new definition is inserted, so this is the previous version. It decides
        // the version number, the scheme identifier carried over and which definition is disabled
        // at the end.
        ProcessDefinitionEntity latest = commandContext.getProcessDefinitionEntityManager()
            .findLatestProcessDefinitionByModelId(modelId);
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().create();
        def.setKey(model.getNumber());
        def.setName(model.getName());
        def.setDescription(model.getDescription());
        // A model's first deploy gets FIRST_VERSION; each later deploy gets the version after the
        // latest one.
        def.setVersion(latest == null ? VersionUtils.FIRST_VERSION : VersionUtils.getNextVersion(latest.getVersion()));
        def.setDeploymentId(deployment.getId());
        def.setResourceId(resource.getId());
        def.setModelId(modelId);
        def.setType(model.getType());
        def.setEntraBill(model.getEntraBill());
        def.setEntraBillId(model.getEntraBillId());
        def.setOrgUnitId(model.getOrgUnitId());
        def.setOrgViewId(model.getOrgViewId());
        def.setOperation(model.getOperation());
        def.setBusinessId(model.getBusinessId());
        def.setApplicationId(model.getApplicationId());
        def.setBizApp(model.getBizApp());
        def.setPrimarySubprocess(blankAsSpace(model.getPrimarySubprocess()));
        def.setCategoryId(model.getCategory_2());
        def.setEnable(activate ? ENABLE : DISABLE);
        // Properties are keyed by the model id as text. For example, entry "123" mapping to
        // {versionDesc: "fix"} sets the description for model 123; a value that is not a map is
        // ignored.
        Object props = deploymentBuilder.getDeploymentProperties().get(String.valueOf(modelId));
        if (props instanceof Map) {
            Object versionDesc = ((Map<?, ?>) props).get("versionDesc");
            if (versionDesc != null) {
                def.setVersionDesc(versionDesc.toString());
            }
        }
        commandContext.getProcessDefinitionEntityManager().insert(def);
        // Created after the definition insert, because the scheme stores the definition id; the
        // returned key goes into the participant models.
        Long schemeId = createDefaultScheme(commandContext, def, latest, resource);

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(source.getData());
        // Without a parsed main process, participant models, reaction relations and the start
        // subscription are skipped. Start configs then fall back to the model's bill and
        // operation.
        Process process = bpmnModel == null ? null : bpmnModel.getMainProcess();
        if (process != null) {
            insertParticipantModels(commandContext, def, schemeId, process);
        }
        // The process-level start condition is used by start items that carry no condition of
        // their own.
        String condition = process != null && process.getStartupcondrule() != null
            ? process.getStartupcondrule().getExpression() : null;
        List<StartItem> items = process == null ? null : process.getStartItems();
        String startId = process == null || process.getInitialFlowElement() == null ? null
            : process.getInitialFlowElement().getId();
        List<ProcessOperation> operations = new ArrayList<>();
        Set<String> infoKeys = new HashSet<>();
        if (items == null || items.isEmpty()) {
            // Without start items, one config is built from the model's entry bill and operation,
            // with start allowed and no batch number.
            insertConfig(commandContext, def, model.getEntraBill(), model.getOperation(), true, null, condition, activate);
            insertInfos(commandContext, def, startId, model.getEntraBill(), model.getOperation(), operations, infoKeys);
        } else {
            for (StartItem item : items) {
                insertConfig(commandContext, def, item.getEntitynumber(), item.getOperationNumbers(), item.isAllowstart(),
                    item.getBatchnumber(), item.getCondition() == null ? condition : item.getCondition().getExpression(),
                    activate);
                // A start item without a node id is attached to the start node.
                insertInfos(commandContext, def, WfUtils.isNotEmpty(item.getNodeid()) ? item.getNodeid() : startId,
                    item.getEntitynumber(), item.getOperationNumbers(), operations, infoKeys);
            }
        }
        if (process != null) {
            // Runs after the start relations, so the exception-operation check sees every start
            // operation already registered.
            insertReactionInfos(commandContext, def, process, operations, infoKeys);
        }
        if (WfUtils.isNotEmpty(model.getEntraBill())) {
            // The collected start and reaction operations refresh the cache only when the model
            // has an entry bill.
            WfCacheHelper.updateProcessDefWhenStateChange(commandContext, model.getEntraBill(), operations);
        }
        if (WfUtils.isNotEmpty(startId)) {
            insertStartSubscription(commandContext, def, startId);
        }

        // The model is updated only when its published flag actually changes.
        if (!model.isPublish()) {
            model.setPublish(true);
            commandContext.getModelEntityManager().update(model);
        }
        // The old version is disabled only if this deploy activates and the old one was enabled; a
        // deploy without activation leaves the old version running.
        if (latest != null && activate && WfUtils.isNotEmpty(latest.getEnable()) && ENABLE.equals(latest.getEnable())) {
            latest.setEnable(DISABLE);
            commandContext.getProcessDefinitionEntityManager().update(latest);
        }
    }

    /**
     * 默认方案：读新定义的资源，沿用上一版本默认方案的方案标识（首个版本用自己的主键）；返回新方案的主键。
     */
    private Long createDefaultScheme(CommandContext commandContext, ProcessDefinitionEntity def,
        ProcessDefinitionEntity latest, ResourceEntity resource) {
        DynamicConfigSchemeEntityManager manager = commandContext.getDynamicConfigSchemeEntityManager();
        Long schemeId = null;
        if (latest != null) {
            // The first default scheme of the previous version supplies the scheme identifier to
            // reuse, so the logical scheme survives across versions.
            for (DynamicConfigSchemeEntity old : manager.getSchemesByProcDefId(latest.getId(), true)) {
                if (old.isAcquiescence()) {
                    schemeId = old.getSchemeId();
                    break;
                }
            }
        }
        DynamicConfigSchemeEntity scheme = manager.create();
        scheme.setId(ORM.create().genLongId("wf_processdynamicconfig"));
        scheme.setProcDefId(def.getId());
        scheme.setNumber(def.getKey());
        scheme.setName(def.getName());
        scheme.setJsonResourceId(resource.getId());
        scheme.setState(ENABLE);
        scheme.getDynamicObject().set("acquiescence", Boolean.TRUE);
        // Example: a first deploy with new key 900 stores schemeid 900. The next version creates
        // key 950 but keeps schemeid 900.
        scheme.getDynamicObject().set("schemeid", WfUtils.isEmpty(schemeId) ? scheme.getId() : schemeId);
        manager.insert(scheme);
        // Returns the row's primary key, not the shared scheme identifier.
        return scheme.getId();
    }

    /**
     * 参与人模型：每个用户节点的每个参与人存一条，同时记本定义与默认方案（节点、节点名称、属性 participant），
     * 参与的流程列表、按节点取参与人与流程场景移交都按定义读它。
     */
    private void insertParticipantModels(CommandContext commandContext, ProcessDefinitionEntity def, Long schemeId,
        Process process) {
        for (UserTask userTask : process.findFlowElementsOfType(UserTask.class)) {
            ParticipatantModel participant = userTask.getParticipant();
            // User nodes with no participant list are skipped.
            if (participant == null || participant.getParticipant() == null) {
                continue;
            }
            for (ParticipantModelEntityImpl model : participant.getParticipant()) {
                ParticipantModelEntityImpl row = model.clone();
                DynamicObject obj = row.getDynamicObject();
                // The clone is stamped with the new definition, the scheme key, the node id and
                // name, and property "participant" before it is inserted.
                obj.set("procdefid", def.getId());
                obj.set("schemeid", schemeId);
                obj.set("taskactivityid", userTask.getId());
                obj.set("activityname", userTask.getName());
                obj.set("property", PARTICIPANT);
                commandContext.getParticipantModelEntityManager().insert(row);
            }
        }
    }

    /**
     * 启动配置：按单据与操作启动本流程定义的条件；空文本按平台惯例存为一个空格。
     */
    private void insertConfig(CommandContext commandContext, ProcessDefinitionEntity def, String entityNumber,
        String operation, boolean allowStart, String batchNumber, String condition, boolean activate) {
        ProcessConfigEntity config = commandContext.getProcessConfigEntityManager().create();
        DynamicObject obj = config.getDynamicObject();
        obj.set("procdefid", def.getId());
        obj.set("entitynumber", entityNumber);
        obj.set("operation", operation);
        obj.set("processtype", def.getType());
        // Start permission is stored as the text "1" or "0".
        obj.set("allowstart", allowStart ? "1" : "0");
        obj.set("batchnumber", blankAsSpace(batchNumber));
        obj.set("startcondition", blankAsSpace(condition));
        // The config follows the activate flag, so a deploy without activation stores disabled
        // start configs.
        config.setEnable(activate);
        commandContext.getProcessConfigEntityManager().insert(config);
    }

    /**
     * 流程响应的其他操作：单据节点等待的操作（挂载节点为该单据节点），单据例外设置的操作（单据与操作尚无启动关系时，不带节点）。
     */
    private void insertReactionInfos(CommandContext commandContext, ProcessDefinitionEntity def, Process process,
        List<ProcessOperation> registered, Set<String> infoKeys) {
        for (BillTask billTask : process.findFlowElementsOfType(BillTask.class)) {
            BillCloseConfig config = billTask.getBillCloseConfig();
            // Bill nodes without wait operations are skipped.
            if (config == null || config.getWaitActions() == null || config.getWaitActions().getOperations() == null) {
                continue;
            }
            for (WaitCloseOperation operation : config.getWaitActions().getOperations()) {
                // Each waited operation becomes a relation attached to the bill node itself.
                insertInfos(commandContext, def, billTask.getId(), billTask.getEntityNumber(), operation.getNumber(),
                    registered, infoKeys);
            }
        }
        for (BillExceptionOp op : process.getBillExceptionOp()) {
            // Added only when no earlier relation has the same bill and operation, and then
            // without a node. For example, if save on bill A is already a start operation, an
            // exception on A's save adds nothing.
            if (registered.stream().noneMatch(o -> o.getOp().equals(op.getOper()) && o.getEntityNumber().equals(op.getBillnumber()))) {
                insertInfos(commandContext, def, null, op.getBillnumber(), op.getOper(), registered, infoKeys);
            }
        }
    }

    /**
     * 启动关系：单据的每个启动操作一条（流程定义、单据、操作、挂载节点：启动项的节点，没有时为开始节点），按单据与操作判断有无流程时读它，
     * 业务流中单据的操作据挂载节点触发等待它的单据节点；同一单据、操作与节点只存一条。
     */
    private void insertInfos(CommandContext commandContext, ProcessDefinitionEntity def, String actId,
        String entityNumber, String operations, List<ProcessOperation> started, Set<String> infoKeys) {
        // A blank bill or a blank operation list adds nothing.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(operations)) {
            return;
        }
        // Operations are comma-separated. For example, "save,submit" on node n1 of bill A gives
        // the keys "A/save/n1" and "A/submit/n1".
        for (String operation : operations.split(",")) {
            // The key includes the node, so the same bill and operation on two nodes gives two
            // rows. A repeat on the same node is skipped and not added to the operation list
            // either.
            if (!infoKeys.add(entityNumber + '/' + operation + '/' + actId)) {
                continue;
            }
            ProcessDefinitionInfoEntity info = commandContext.getProcessDefinitionInfoEntityManager().create();
            info.setProcDefId(def.getId());
            info.setEntityNumber(entityNumber);
            info.setOperation(operation);
            info.getDynamicObject().set("actid", actId);
            commandContext.getProcessDefinitionInfoEntityManager().insert(info);
            started.add(new ProcessOperation(entityNumber, operation));
        }
    }

    /**
     * 开始节点的信号订阅：以流程编码为信号名，按编码（与版本）发信号即启动本流程定义（SignalEventHandler）。
     */
    private void insertStartSubscription(CommandContext commandContext, ProcessDefinitionEntity def, String startId) {
        EventSubscriptionEntity subscription = commandContext.getEventSubscriptionEntityManager().create();
        DynamicObject obj = subscription.getDynamicObject();
        obj.set("eventtype", SignalEventReceivedCmd.SIGNAL);
        // The event name is the process key, so a signal with that name reaches this definition's
        // start node.
        obj.set("eventname", def.getKey());
        obj.set("processdefinitionid", def.getId());
        obj.set("activityid", startId);
        commandContext.getEventSubscriptionEntityManager().insert(subscription);
    }

    private static String blankAsSpace(String value) {
        // Empty text, whether a batch number, condition or primary subprocess, is stored as a
        // single space.
        return WfUtils.isEmpty(value) ? " " : value;
    }
}

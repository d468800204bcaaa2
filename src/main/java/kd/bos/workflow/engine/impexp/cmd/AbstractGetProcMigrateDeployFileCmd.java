/*
 * Builds a DeployFile for migrating a workflow process, bundling the base data its model
 * references. execute parses the model JSON, collects referenced base data through
 * BaseDatasCollector, and loads those records into the deploy info from getDeployInfo, where each
 * record is kept once per entity type by id. It then adds process categories to the reference data
 * and stores the data as JSON on the deploy object. For an ExportScheme with scheme ids, each
 * scheme's model is collected the same way and keeps only what the main data lacks. Subclasses
 * supply the deploy info and turn the deploy object into the final file.
 */
package kd.bos.workflow.engine.impexp.cmd;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.collector.BaseDatasCollector;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impexp.model.SchemeReferenceData;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 获取流程迁移部署文件命令，同时会获取引用的基础数据
 */
public abstract class AbstractGetProcMigrateDeployFileCmd<T> implements Command<DeployFile> {

    /**
     * Named after the runtime class, so log lines show which subclass failed.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * The object being exported; execute and addCategoryToReferenceData branch on whether it is a
     * DeployModel, ExportScheme or ProcTemplateExportModel.
     */
    private T deploy;

    private String modelJson;

    /**
     * Stays null under the two-argument constructor; execute reads it only when the deploy object
     * is an ExportScheme.
     */
    protected Set<Long> schemeIds = null;

    public AbstractGetProcMigrateDeployFileCmd(T deploy, String modelJson) {
        this.deploy = deploy;
        this.modelJson = modelJson;
    }

    public AbstractGetProcMigrateDeployFileCmd(T deploy, String modelJson, Set<Long> schemeIds) {
        this.deploy = deploy;
        this.modelJson = modelJson;
        this.schemeIds = schemeIds;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        // Returns null without calling either subclass hook when the deploy object or the model
        // JSON is missing.
        if (deploy == null || modelJson == null) {
            return null;
        }

        DeployFile deployFile = null;
        // Fetched outside the try, so a failure here propagates. The same instance collects
        // records from the main model and from every scheme, which makes id de-duplication in
        // addDynamicObjects span all of them.
        AbstractDeployInfo<T> deployInfo = getDeployInfo(deploy);
        try {
            ReferenceData data = getReferenceData(commandContext, deployInfo);
            if (data != null) {
                // Categories are added before serialising, so they appear in the stored JSON and
                // also take part in the scheme diff below.
                addCategoryToReferenceData(deploy, data);
                if (deploy instanceof DeployModel) {
                    ((DeployModel) deploy).setReferenceData(JSON.toJSONString(data));
                } else if (deploy instanceof ExportScheme) {
                    ((ExportScheme) deploy).setReferenceData(JSON.toJSONString(data));
                    if (null != schemeIds && !schemeIds.isEmpty()) {
                        List<SchemeReferenceData> schemeReferenceDataList = new ArrayList<>(schemeIds.size());
                        for (Long schemeId : schemeIds) {
                            // Each scheme is diffed against data, which already holds the main
                            // model's references and categories, so a scheme keeps only entries
                            // the main data lacks.
                            SchemeReferenceData schemeReferenceData = getSchemeReferenceData(commandContext, data, schemeId, deployInfo);
                            schemeReferenceDataList.add(schemeReferenceData);
                        }
                        ((ExportScheme) deploy).setSchemeReferenceData(JSON.toJSONString(schemeReferenceDataList));
                    }

                }
            }
            // Reference data is set on the deploy object before the subclass builds the file, so
            // the file can carry it.
            deployFile = getDeployFile(deploy);
        } catch (Exception e) {
            // Any failure still yields a file. Reference data set on the deploy object before the
            // failure stays there; anything not yet set is left out.
            deployFile = getDeployFile(deploy);
            log.error(String.format("get referenced data failed, %s", WfUtils.getExceptionStacktrace(e)));
        }

        return deployFile;
    }

    /**
     * 添加流程分类至引用数据范围
     */
    @SuppressWarnings("unchecked")
    private void addCategoryToReferenceData(T deploy, ReferenceData data) {
        if (deploy == null || data == null) {
            return;
        }
        // Keys are parent ids and values their numbers. Prefilling with "" means an id the query
        // does not return ends up with an empty number.
        Map<Long, String> parentIdNumberMap = new HashMap<>(2);
        if (deploy instanceof ProcTemplateExportModel) {
            List<DynamicObject> categories = ((ProcTemplateExportModel) deploy).getCategories();
            if (categories != null) {
                List<BaseDataInfo> categoryList = new ArrayList<>(categories.size());

                for (DynamicObject category : categories) {
                    // Only a parent held as a DynamicObject counts; any other value leaves the
                    // category treated as having no parent.
                    if (category.get("parent") instanceof DynamicObject) {
                        parentIdNumberMap.put(((DynamicObject) category.get("parent")).getLong("id"), "");
                    }
                }

                // All parent numbers are fetched in one query instead of once per category.
                DynamicObjectCollection parents = QueryServiceHelper.query("wf_proctemplatecategory", "id,number", new QFilter[] {new QFilter("id", "in", parentIdNumberMap.keySet())});
                if (parents != null) {
                    for (DynamicObject parent : parents) {
                        parentIdNumberMap.put(parent.getLong("id"), parent.getString("number"));
                    }
                }

                for (DynamicObject category : categories) {
                    BaseDataInfo baseDataInfo = new BaseDataInfo();
                    baseDataInfo.setNumber(category.getString("number"));
                    baseDataInfo.setId(category.getLong("id"));
                    ILocaleString name = category.getLocaleString("name");
                    baseDataInfo.setName(name == null ? "" : name.getLocaleValue());
                    baseDataInfo.setType("wf_proctemplatecategory");
                    // 0 marks a category without a parent. 0 is never put into the map in this
                    // branch, so such a category gets a null parent number.
                    Long parentId = 0L;
                    if (category.get("parent") instanceof DynamicObject) {
                        parentId = ((DynamicObject) category.get("parent")).getLong("id");
                    }
                    baseDataInfo.setParentId(parentId);
                    baseDataInfo.setParentNumber(parentIdNumberMap.get(parentId));
                    categoryList.add(baseDataInfo);
                }
                // Replaces any list already stored under this key.
                data.getReferencedProcBaseDatas().put("wf_proctemplatecategory", categoryList);
            }
        } else if (deploy instanceof DeployModel || deploy instanceof ExportScheme) {
            List<DynamicObject> categories = deploy instanceof DeployModel ? ((DeployModel) deploy).getCategories() : ((ExportScheme) deploy).getCategories();

            if (categories != null) {
                List<BaseDataInfo> categoryList = new ArrayList<>(categories.size());
                for (DynamicObject category : categories) {
                    // Every category's parentid is recorded, 0 included, so the parent-number
                    // lookup below returns "" rather than null when no parent row matches.
                    parentIdNumberMap.put(category.getLong("parentid"), "");
                }

                DynamicObjectCollection parents = QueryServiceHelper.query("wf_processcagetory", "id,number", new QFilter[] {new QFilter("id", "in", parentIdNumberMap.keySet())});
                if (parents != null) {
                    for (DynamicObject parent : parents) {
                        parentIdNumberMap.put(parent.getLong("id"), parent.getString("number"));
                    }
                }

                for (DynamicObject category : categories) {
                    BaseDataInfo baseDataInfo = new BaseDataInfo();
                    baseDataInfo.setNumber(category.getString("number"));
                    baseDataInfo.setId(category.getLong("id"));
                    ILocaleString name = category.getLocaleString("name");
                    baseDataInfo.setName(name == null ? "" : name.getLocaleValue());
                    baseDataInfo.setType("wf_processcagetory");
                    baseDataInfo.setParentId(category.getLong("parentid"));
                    baseDataInfo.setParentNumber(parentIdNumberMap.get(category.getLong("parentid")));
                    categoryList.add(baseDataInfo);
                }
                // Replaces any list already stored under this key.
                data.getReferencedProcBaseDatas().put("wf_processcagetory", categoryList);
            }
        }
    }

    /**
     * Loads the scheme's BPMN JSON and collects its referenced base data. It loads those records
     * into deployInfo the same way getReferenceData does, then strips entries already present in
     * baseReferenceData.
     */
    protected SchemeReferenceData getSchemeReferenceData(CommandContext commandContext, ReferenceData baseReferenceData, long schemeId, AbstractDeployInfo<T> deployInfo) {
        String schemeModelJson = new GetConfigSchemeBpmnJsonStringCmd(schemeId, null).execute(commandContext);
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(schemeModelJson);
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();

        SchemeReferenceData schemeReferenceData = new BaseDatasCollector(commandContext).getProcReferencedBaseDatas(schemeId, process);
        MainEntityType entityType = null;
        Map<String, List<BaseDataInfo>> baseDataMap = schemeReferenceData.getReferenceData().getReferencedProcBaseDatas();
        for (Map.Entry<String, List<BaseDataInfo>> entry : baseDataMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<BaseDataInfo> infos = entry.getValue();
            int size = infos.size();
            Set<Object> ids = new HashSet<>(size);
            Set<String> numbers = new HashSet<>(size);
            BaseDataInfo info;
            // An id takes priority. A number is kept only for an entry that has no id.
            for (int i = 0; i < size; i++) {
                info = infos.get(i);
                if (info.getId() != null) {
                    ids.add(info.getId());
                } else if (WfUtils.isNotEmpty(info.getNumber())) {
                    numbers.add(info.getNumber());
                }
            }

            if (ids.isEmpty() && numbers.isEmpty()) {
                continue;
            }

            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Numbers are resolved only when no entry of this type had an id. For example, entries
            // {id 5} and {number "A"} give ids {5}, and "A" is never looked up.
            if (ids.isEmpty() && !numbers.isEmpty()) {
                ids = getIdsByNumbers(entityType, numbers);
            }

            if (ids.isEmpty()) {
                continue;
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load(ids.toArray(), entityType);

            if (objects != null && objects.length >= 1) {
                addDynamicObjects(deployInfo, entityNumber, objects);
                // Audit comments also pull in their comment groups, so the groups travel with
                // them.
                if ("wf_commonauditcommenttree".equals(entityNumber)) {
                    addCommonAuditGroup(deployInfo, objects);
                }
            }
        }

        // Note that loading happens before the diff, so records for every scheme reference reach
        // deployInfo even when the diff drops them.
        return getDiffReferenceData(schemeReferenceData, baseReferenceData);
    }

    /**
     * Replaces the scheme's three reference maps with their differences from the main data. It
     * changes and returns the same object, or returns it untouched when either side is missing.
     */
    private SchemeReferenceData getDiffReferenceData(SchemeReferenceData schemeReferenceData, ReferenceData baseReferenceData) {
        if (schemeReferenceData == null || schemeReferenceData.getReferenceData() == null || baseReferenceData == null) {
            return schemeReferenceData;
        }
        ReferenceData referenceData = schemeReferenceData.getReferenceData();

        Map<String, List<BaseDataInfo>> referencedNonProcBaseDatas = referenceData.getReferencedNonProcBaseDatas();
        referenceData.setReferencedNonProcBaseDatas(getDiffData(referencedNonProcBaseDatas, baseReferenceData.getReferencedNonProcBaseDatas()));

        Map<String, List<BaseDataInfo>> referencedProcBaseDatas = referenceData.getReferencedProcBaseDatas();
        referenceData.setReferencedProcBaseDatas(getDiffData(referencedProcBaseDatas, baseReferenceData.getReferencedProcBaseDatas()));

        Map<String, List<ProcBaseDataRefedDataInfo>> procBaseDataReferencedNonProcBaseData = referenceData.getProcBaseDataReferencedNonProcBaseData();
        referenceData.setProcBaseDataReferencedNonProcBaseData(getDiffData(procBaseDataReferencedNonProcBaseData, baseReferenceData.getProcBaseDataReferencedNonProcBaseData()));
        return schemeReferenceData;
    }

    /**
     * Returns curData itself, not a copy, when either map is null or empty. Otherwise it keeps,
     * per key, the current values absent from the base list. For example, cur {"wf_role": [a, b]}
     * with base {"wf_role": [a]} gives {"wf_role": [b]}.
     */
    private <T> Map<String, List<T>> getDiffData(Map<String, List<T>> curData, Map<String, List<T>> baseData) {
        if (curData == null || curData.isEmpty() || baseData == null || baseData.isEmpty()) {
            return curData;
        }

        Map<String, List<T>> diffData = new HashMap<>(curData.size());
        for (Map.Entry<String, List<T>> singleData : curData.entrySet()) {
            String key = singleData.getKey();
            List<T> curValues = singleData.getValue();
            List<T> baseValues = baseData.get(key);
            // With no base values for this key, the whole current list is kept as is.
            if (baseValues == null || baseValues.isEmpty()) {
                diffData.put(key, curValues);
                continue;
            }

            // Values are matched by hashCode alone, not equals, so the element type's hashCode
            // decides what counts as already present.
            Set<Integer> baseHashSet = new HashSet<>(baseValues.size());
            for (T baseValue : baseValues) {
                baseHashSet.add(baseValue.hashCode());
            }

            List<T> diffValues = new ArrayList<>(curValues.size());
            for (T curValue : curValues) {
                if (!baseHashSet.contains(curValue.hashCode())) {
                    diffValues.add(curValue);
                }
            }

            // A key whose values all appear in the base is left out of the result.
            if (!diffValues.isEmpty()) {
                diffData.put(key, diffValues);
            }
        }

        return diffData;
    }

    /**
     * Parses modelJson and collects its referenced base data. It loads the records of each
     * referenced process base-data type into deployInfo and returns the collected data for execute
     * to extend and serialise.
     */
    protected ReferenceData getReferenceData(CommandContext commandContext, AbstractDeployInfo<T> deployInfo) {
        MainEntityType entityType = null;
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();

        ReferenceData data = new BaseDatasCollector(commandContext).getProcReferencedBaseDatas(process);
        // Only process base data is loaded into deployInfo. Non-process references stay in the
        // returned data as descriptions.
        Map<String, List<BaseDataInfo>> baseDataMap = data.getReferencedProcBaseDatas();
        for (Map.Entry<String, List<BaseDataInfo>> entry : baseDataMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<BaseDataInfo> infos = entry.getValue();
            int size = infos.size();
            Set<Object> ids = new HashSet<>(size);
            Set<String> numbers = new HashSet<>(size);
            BaseDataInfo info;
            for (int i = 0; i < size; i++) {
                info = infos.get(i);
                if (info.getId() != null) {
                    ids.add(info.getId());
                } else if (WfUtils.isNotEmpty(info.getNumber())) {
                    numbers.add(info.getNumber());
                }
            }

            if (ids.isEmpty() && numbers.isEmpty()) {
                continue;
            }

            // Resolved only after the empty check, so entity types with nothing to load trigger no
            // metadata lookup.
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (ids.isEmpty() && !numbers.isEmpty()) {
                ids = getIdsByNumbers(entityType, numbers);
            }

            // Happens when number resolution found no rows or the entity is not base data.
            if (ids.isEmpty()) {
                continue;
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load(ids.toArray(), entityType);

            if (objects != null && objects.length >= 1) {
                addDynamicObjects(deployInfo, entityNumber, objects);
                if ("wf_commonauditcommenttree".equals(entityNumber)) {
                    addCommonAuditGroup(deployInfo, objects);
                }
            }
        }

        return data;
    }

    /**
     * Resolves numbers to primary keys. It returns an empty set for entity types that are not base
     * data or that have no usable number field, which makes the caller skip that type.
     */
    private Set<Object> getIdsByNumbers(MainEntityType entityType, Set<String> numbers) {
        Set<Object> ids = new HashSet<>();
        if (entityType instanceof BasedataEntityType) {
            String numberField = ((BasedataEntityType) entityType).getNumberProperty();
            // Falls back to a property literally named "number" when the entity declares no number
            // property.
            if (WfUtils.isEmpty(numberField) && entityType.getProperty("number") != null) {
                numberField = "number";
            }

            if (WfUtils.isEmpty(numberField)) {
                return ids;
            }

            String entityNumber = entityType.getName();
            QFilter[] filters = new QFilter[1];
            QFilter filter = new QFilter(numberField, "in", numbers);
            filters[0] = filter;
            DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id", filters);
            // Rebuilt to the query size. Only the "id" column is read from the result.
            ids = new HashSet<>(collection.size());

            for (DynamicObject obj : collection) {
                ids.add(obj.get("id"));
            }
        }
        return ids;
    }

    /**
     * Gathers the distinct group ids of the given audit comments and loads those groups into
     * deployInfo under the audit comment group type.
     */
    private void addCommonAuditGroup(AbstractDeployInfo<T> deployInfo, DynamicObject[] commonAudits) {
        Set<Long> groupIds = new HashSet<>(commonAudits.length);
        Long id;
        for (DynamicObject commonAudit : commonAudits) {
            id = commonAudit.getLong("group.id");
            // Skips ids that WfUtils.isNotEmpty rejects. If no comment has a group, no query runs.
            if (WfUtils.isNotEmpty(id)) {
                groupIds.add(id);
            }
        }

        if (groupIds.isEmpty()) {
            return;
        }

        String entityNumber = "wf_auditcommentgroup";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] objects = BusinessDataServiceHelper.load(groupIds.toArray(), entityType);
        if (objects != null && objects.length > 0) {
            addDynamicObjects(deployInfo, entityNumber, objects);
        }
    }

    /**
     * Routes loaded records to the deployInfo list for their entity type. Types without a case
     * here, or with a null list, are dropped.
     */
    private void addDynamicObjects(AbstractDeployInfo<T> deployInfo, String entityNumber, DynamicObject[] objects) {
        List<DynamicObject> list = null;
        switch (entityNumber) {
            case "wf_role":
                list = deployInfo.getRoles();
                break;
            case "wf_orgtype":
                list = deployInfo.getOrgTypes();
                break;
            case "wf_billsubjectmodel":
                list = deployInfo.getBillSubjects();
                break;
            case "wf_mbillsummary_cfg":
                list = deployInfo.getMobileBillSummaryCfgs();
                break;
            case "wf_commonauditcommenttree":
                list = deployInfo.getCommonAuditComments();
                break;
            case "wf_auditcommentgroup":
                list = deployInfo.getAuditCommentGroups();
                break;
            case "wf_keyauditor":
                list = deployInfo.getKeyAuditors();
                break;
            case "wf_expressionext":
                list = deployInfo.getExpressionExtensions();
                break;
            case "wf_participantmodelconfig":
                list = deployInfo.getParticipantModelConfigs();
                break;
            case "bpm_billrelationmodel":
                list = deployInfo.getBillRelationModels();
                break;
            case "bpm_billrelationtype":
                list = deployInfo.getBillRelationTypes();
                break;
            case "wf_processevent":
                list = deployInfo.getProcessEvents();
                break;
            default:
                break;
        }

        if (list == null) {
            return;
        }

        // The per-type id set lives in deployInfo, so it persists across the main model, every
        // scheme and the group loads.
        Set<Long> idSet = deployInfo.getBaseDataTypeIdMap().computeIfAbsent(entityNumber, k -> new HashSet<>());
        for (DynamicObject object : objects) {
            // Set.add returns false for an id already seen, which keeps a record from being added
            // twice.
            if (idSet.add(object.getLong("id"))) {
                list.add(object);
            }
        }
    }

    /**
     * Called after reference data has been stored on the deploy object, both on success and after
     * a failure, to produce the returned file.
     */
    protected abstract DeployFile getDeployFile(T deploy);

    /**
     * Supplies the lists and id map that addDynamicObjects fills. Called once per execute, before
     * any loading.
     */
    protected abstract AbstractDeployInfo<T> getDeployInfo(T deploy);

}

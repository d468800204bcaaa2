/*
 * Walks a workflow process model, gathers the base data records it refers to into a ReferenceData,
 * then fills in missing names, numbers or ids from the database. getProcReferencedBaseDatas seeds
 * a ContextInfo for the diagram, optionally collects from a dynamic config scheme's condition
 * rule, reflects over the process's own fields through collectReferenceData, then sends each flow
 * element to a type-specific special collector or the generic FlowElementReferedDataCollector.
 * Bill subject models and process base data are collected next, and fillBaseDataInfo resolves the
 * gathered entries per entity. The ContextInfo is shared mutable state whose property, node and
 * entity settings tag each record as it is added.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.BaseDataOrg;
import kd.bos.workflow.engine.impexp.BaseDataUser;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.Expression;
import kd.bos.workflow.engine.impexp.Ignore;
import kd.bos.workflow.engine.impexp.Participant;
import kd.bos.workflow.engine.impexp.ProcBaseDataAuditComment;
import kd.bos.workflow.engine.impexp.ProcBaseDataBillSummary;
import kd.bos.workflow.engine.impexp.ProcBaseDataKeyAuditor;
import kd.bos.workflow.engine.impexp.ReferenceBaseData;
import kd.bos.workflow.engine.impexp.model.AbstractBaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impexp.model.SchemeReferenceData;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

public class BaseDatasCollector {

    private CommandContext commandContext;
    /**
     * Collectors for element types that need dedicated handling, keyed by class; handleSpecialData
     * tries an exact class match first, then any registered supertype.
     */
    private Map<Class<?>, IReferedDataCollector<?>> specialCollectorMap = new HashMap<>();

    public BaseDatasCollector(CommandContext commandContext) {
        this.commandContext = commandContext;
        specialCollectorMap.put(ExpireOperation.class, new ExpireOperationReferedDataCollector());
        specialCollectorMap.put(EventSupportTask.class, new EventSupportTaskReferedDataCollector(commandContext));
        specialCollectorMap.put(SequenceFlow.class, new SequenceFlowReferedDataCollector(commandContext));
    }

    /**
     * Wraps the process's references with the scheme id so the result says which dynamic config
     * scheme they belong to.
     */
    public SchemeReferenceData getProcReferencedBaseDatas(long schemeId, kd.bos.workflow.bpmn.model.Process process) {

        SchemeReferenceData referenceData = new SchemeReferenceData();
        referenceData.setSchemeId(schemeId);

        referenceData.setReferenceData(getProcReferencedBaseDatas(process, schemeId));
        return referenceData;
    }

    /**
     * A schemeId of 0 means no scheme, so the config-scheme condition step is skipped.
     */
    public ReferenceData getProcReferencedBaseDatas(kd.bos.workflow.bpmn.model.Process process) {
        return getProcReferencedBaseDatas(process, 0);
    }

    public ReferenceData getProcReferencedBaseDatas(kd.bos.workflow.bpmn.model.Process process, long schemeId) {
    	ReferenceData referenceData = new ReferenceData();
    	String processType = process.getProcessType();
        ContextInfo context = new ContextInfo(processType);
        // Fixed node id, name and type tag records found on the process itself as belonging to the
        // diagram root.
        context.setNodeId("node_1");
        context.setNodeName(ResManager.loadKDString("流程", "BaseDatasCollector_1", "bos-wf-engine"));
        context.setNodeType("Diagram");
        context.setEntityNumber(process.getEntraBill());
        // The entry bill is both the current entity and one of the entity numbers later used to
        // query bill subject models.
        context.addEntityNumber(process.getEntraBill());

        context.setProcEntityNumber(process.getEntraBill());
        // Diagram property metadata maps process field names to property names while the process
        // is reflected over.
        ElementType elementType = context.getElementType("Diagram");
        Map<String, Property> propertyMap = context.getElementPropertyMap(elementType);

        if (schemeId != 0) {
            DynamicConfigSchemeEntity dynamicConfigSchemeEntity = commandContext
                .getDynamicConfigSchemeEntityManager().findById(schemeId);
            if (dynamicConfigSchemeEntity != null) {
                // The property is switched to configScheme only while the scheme's condition rule
                // is collected, so those records are tagged as coming from the scheme, then
                // restored before the process itself is scanned.
                String originalProperty = context.getProperty();
                context.setProperty("configScheme");
                ConditionReferedDataCollector conditionReferedDataCollector = new ConditionReferedDataCollector();
                ConditionalRuleEntity conditionalRule = new GetSingleEntityCmd<ConditionalRuleEntity>(
                    dynamicConfigSchemeEntity.getConditionId(), "wf_conditionalrule").execute(commandContext);
                conditionReferedDataCollector.collectReferencedBaseDatas(referenceData, context, conditionalRule);
                context.setProperty(originalProperty);
            }
        }

        // isGroupProp is false here, but the process counts as an element, so its fields still
        // pick up property names from propertyMap.
        collectReferenceData(referenceData, context, process, propertyMap, false);

        // Recording the process id lets the isNodeIdHandled check in collectReferenceData skip the
        // process if recursion reaches it again.
        context.addNodeId(process.getId());
        FlowElementReferedDataCollector elementCollector = new FlowElementReferedDataCollector(commandContext);
        List<FlowElement> flowElements = process.getFlowElementList();
        for (FlowElement flowElement : flowElements) {
            // An element whose class, or a supertype of it, has a special collector, such as a
            // SequenceFlow, is handed to that collector instead of the generic one.
            boolean handled = handleSpecialData(referenceData, context, flowElement);
            if (handled) {
                continue;
            }
            elementCollector.collectReferencedBaseDatas(referenceData, context, flowElement);
        }
        // Reset before the document-level collectors so node state left by the last flow element
        // does not carry into them.
        context.reset();
        BillSubjectModelReferedBaseDataCollector billSubjectModelCollector = new BillSubjectModelReferedBaseDataCollector();
        billSubjectModelCollector.collectReferencedBillSubjectModel(commandContext, context, referenceData);

        ProcBaseDataReferedDataCollector procBaseDataReferedDataCollector = new ProcBaseDataReferedDataCollector(
            commandContext);
        procBaseDataReferedDataCollector.collectProcBaseDataReferencedBaseDatas(referenceData, context);

        // Runs last, after every collector above has added its entries, so each entity is resolved
        // with at most two queries.
        fillBaseDataInfo(context, referenceData);
        return referenceData;
    }

    /**
     * Reflects over the fields of object and dispatches each non-null value by its annotations:
     * annotated fields go to the matching simple, participant, condition or expression collector,
     * while the rest fall through to the special collectors and then to recursion into lists and
     * nested BaseElements. isGroupProp marks a nested element reached directly from a flow element
     * or process, whose fields also take property names from propertyMap.
     */
    protected void collectReferenceData(ReferenceData referenceData, ContextInfo context, Object object,
        Map<String, Property> propertyMap, boolean isGroupProp) {

        if (object == null) {
            return;
        }
        boolean isElement = (object instanceof FlowElement) || (object instanceof kd.bos.workflow.bpmn.model.Process);
        // An element already recorded as handled is skipped, so the same node is not scanned
        // twice.
        if (isElement && context.isNodeIdHandled(((BaseElement)object).getId())) {
            return;
        }
        SimpleReferedDataCollector simpleCollector = new SimpleReferedDataCollector();
        ExpressionReferedBaseDataCollector expressionRcollector = new ExpressionReferedBaseDataCollector();
        ParticipantReferedBaseDataCollector participantRefedDataCollector = new ParticipantReferedBaseDataCollector();
        ConditionReferedDataCollector conditionRcollector = new ConditionReferedDataCollector();

        List<Field> fields = context.getClassFields(object.getClass());
        for (Field field : fields) {
            String fieldName = field.getName();
            Object value = GraphCodecUtils.safeGetPropertyValue(object, fieldName);
            if (value == null) {
                continue;
            }
            boolean handled = false;
            // Only element fields and group properties update the current property name; a field
            // with no entry in propertyMap leaves the previous name in place.
            if (isElement || isGroupProp) {
                Property prop = propertyMap.get(fieldName);
                if (prop != null) {
                    context.setProperty(prop.getPropertyName());
                }
            } else {
                if (isElement) {
                    context.setProperty("");
                }
            }
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                // Any annotation marks the field as handled, including Ignore, whose continue
                // leaves handled true so the value is neither collected nor recursed into.
                handled = true;
                if (annotation instanceof Ignore) {
                    continue;
                } else if (annotation instanceof BaseDataOrg) {
                    simpleCollector.collectReferencedOrg(referenceData, context, value);
                } else if (annotation instanceof BaseDataUser) {
                    simpleCollector.collectReferencedUser(referenceData, context, value);
                } else if (annotation instanceof Participant) {
                    participantRefedDataCollector.collectReferenceDataFomParticipants(referenceData, context, value);
                } else if (annotation instanceof ConditionRule) {
                    conditionRcollector.collectReferencedBaseDatas(referenceData, context,
                        (ConditionalRuleEntity)value);
                } else if (annotation instanceof ProcBaseDataAuditComment) {
                    simpleCollector.collectReferencedAuditComment(referenceData, context, value);
                } else if (annotation instanceof ProcBaseDataKeyAuditor) {
                    simpleCollector.collectReferencedKeyAuditor(referenceData, context, value);
                } else {
                    // ReferenceBaseData, ProcBaseDataBillSummary and Expression apply only to
                    // String values; any other annotation or value type resets handled so the
                    // value still goes through the special collectors and recursion below.
                    if (value instanceof String) {
                        final String str = (String)value;
                        if (annotation instanceof ReferenceBaseData) {
                            simpleCollector.collectReferenceFromReferenceBaseData(referenceData, context, str);
                        } else if (annotation instanceof ProcBaseDataBillSummary) {
                            simpleCollector.collectReferencedMobileBillSummary(referenceData, context, str);
                        } else if (annotation instanceof Expression) {
                            expressionRcollector.collectReferencedBaseDatas(referenceData, context, str);
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                }

            }
            if (!handled) {
                // Values no annotation handled get a chance at the special collectors, for example
                // an ExpireOperation held in a field of a task.
                handled = handleSpecialData(referenceData, context, value);
            }
            if (!handled) {
                if (List.class.isAssignableFrom(value.getClass())) {
                    List<?> list = (List<?>)value;
                    // Lists are recursed item by item with isGroupProp false unless empty or
                    // headed by a FlowElement; only the first item is checked, so the whole list
                    // is judged by its head.
                    if (!list.isEmpty() && (!(list.get(0) instanceof FlowElement))) {
                        for (Object item : (List)value) {
                            collectReferenceData(referenceData, context, item, propertyMap, false);
                        }
                    }
                } else if (value instanceof BaseElement) {
                    // A BaseElement directly under an element is treated as a group property so
                    // its fields keep mapping to property names; one level deeper, isElement is
                    // false and so is isGroup.
                    boolean isGroup = isElement;
                    collectReferenceData(referenceData, context, value, propertyMap, isGroup);
                }
            }

        }
    }

    /**
     * Returns true once a special collector has taken the value. When no exact class matches, the
     * first registered supertype found in the HashMap wins, so with several matching supertypes
     * the iteration order decides.
     */
    private boolean handleSpecialData(ReferenceData referenceData, ContextInfo context, Object value) {
        @SuppressWarnings("unchecked")
        IReferedDataCollector< Object> collector = (IReferedDataCollector<Object>)specialCollectorMap
            .get(value.getClass());
        if (collector != null) {
            collector.collectReferencedBaseDatas(referenceData, context, value);
            return true;
        }
        for (Map.Entry<Class<?>, IReferedDataCollector<?>> entry : specialCollectorMap.entrySet()) {
            Class<?> clazz = entry.getKey();
            if (clazz.isAssignableFrom(value.getClass())) {
                @SuppressWarnings("unchecked")
                IReferedDataCollector< Object> refedDatacollector = (IReferedDataCollector<Object>)entry
                    .getValue();
                refedDatacollector.collectReferencedBaseDatas(referenceData, context, value);
                return true;

            }

        }

        return false;
    }

    /**
     * Completes the collected records entity by entity: records with a number are queried by
     * number and get id and name, records with only an id are queried by id and get name and
     * number. Entities that are not base data types, or that lack a name or number property even
     * after falling back to the default name and number fields, are left as collected.
     */
    private void fillBaseDataInfo(ContextInfo context, ReferenceData referenceData) {

        String idField = "id";
        String defaultNameField = "name";
        String defaultNumberField = "number";
        Map<String, List<? extends AbstractBaseDataInfo>> baseDatas = referenceData.getReferencedAllBaseDatas();
        for (Map.Entry<String, List<? extends AbstractBaseDataInfo>> entry : baseDatas.entrySet()) {
            String entityNumber = entry.getKey();
            MainEntityType mainEntityType = context.getEntityType(entityNumber);
            if (!(mainEntityType instanceof BasedataEntityType)) {
                continue;
            }
            List<? extends AbstractBaseDataInfo> baseDataInfos = entry.getValue();
            Set<Object> ids = new HashSet<>(baseDataInfos.size());
            Set<String> numbers = new HashSet<>(baseDataInfos.size());
            Map<Object, List<AbstractBaseDataInfo>> infoMap = new HashMap<>(baseDataInfos.size());
            BasedataEntityType entityType = (BasedataEntityType)mainEntityType;
            String nameField = entityType.getNameProperty();
            if (WfUtils.isEmpty(nameField) && (entityType.getProperty(defaultNameField) != null)) {
                nameField = defaultNameField;
            }
            String numberField = entityType.getNumberProperty();
            if (WfUtils.isEmpty(numberField) && (entityType.getProperty(defaultNumberField) != null)) {
                numberField = defaultNumberField;
            }
            if (WfUtils.isEmpty(nameField) || WfUtils.isEmpty(numberField)) {

                continue;
            }
            List<AbstractBaseDataInfo> infos = null;
            for (AbstractBaseDataInfo info : baseDataInfos) {
                // A record with neither number nor id cannot be looked up and is left untouched.
                if (StringUtils.isEmpty(info.getNumber()) && (info.getId() == null)) {
                    continue;
                }
                Object key = null;
                // The number wins as the key: a record holding id 42 and number "U01" is keyed and
                // queried by "U01" only, so its id is then overwritten from the database.
                if (StringUtils.isEmpty(info.getNumber())) {
                    key = info.getId();
                    ids.add(info.getId());
                } else {
                    key = info.getNumber();
                    numbers.add(info.getNumber());
                }
                // Several records can share one key, such as the same user referenced by two
                // nodes, and each of them receives the looked-up values.
                infos = infoMap.get(key);
                if (infos == null) {
                    infos = new ArrayList<>();
                    infoMap.put(key, infos);
                }
                infos.add(info);
            }
            // Selects id plus the entity's resolved name and number field names.
            String fields = String.format("id,%s,%s", nameField, numberField);
            if (!ids.isEmpty()) {
                QFilter[] filters = new QFilter[] {new QFilter(idField, "in", ids)};
                DynamicObjectCollection ret = QueryServiceHelper.query(entityNumber, fields, filters);
                if (ret != null && !ret.isEmpty()) {
                    for (DynamicObject dynObj : ret) {

                        Object id = dynObj.get(idField);
                        String name = dynObj.getString(nameField);
                        String number = dynObj.getString(numberField);
                        // Ids and numbers share one infoMap, so each returned row is matched back
                        // to every record stored under its id.
                        infos = infoMap.get(id);
                        for (AbstractBaseDataInfo info : infos) {
                            info.setName(name);
                            info.setNumber(number);
                        }

                    }
                }

            }
            if (!numbers.isEmpty()) {
                QFilter[] filters = new QFilter[] {new QFilter(numberField, "in", numbers)};
                DynamicObjectCollection ret = QueryServiceHelper.query(entityNumber, fields, filters);
                if (ret != null && !ret.isEmpty()) {
                    for (DynamicObject dynObj : ret) {
                        String name = dynObj.getString(nameField);
                        String number = dynObj.getString(numberField);
                        Object id = dynObj.get(idField);
                        infos = infoMap.get(number);
                        for (AbstractBaseDataInfo info : infos) {
                            // Records matched by number take the database id, replacing any id
                            // they carried.
                            info.setId(id);
                            info.setName(name);
                        }
                    }

                }
            }
        }
    }
}

/*
 * Clears caches built from a process's dynamic partial properties after a model or scheme is
 * saved. It first uses reflection over the bean properties of every flow element to find which
 * IDynamicPartial values are set; when none are set, it returns without clearing anything.
 * Otherwise it removes the cached model for the saved scheme, or for every process definition of
 * the saved model, and logs the partial types it found.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 处理动态局部属性：模型或方案保存后，其中可按方案配置的节点部分（单据设置、主题、传阅等）已变，
 * 由这些部分构建的缓存（模型、方案多语言）失效，下次使用时重新读取。
 */
public class DynamicPartialHelper {

    private static final Log log = LogFactory.getLog(DynamicPartialHelper.class);

    private DynamicPartialHelper() {
    }

    /**
     * modelId is given for a saved model, procDefId and schemeId for a saved scheme.
     */
    public static void disposeDynamicPartial(Process process, Long modelId, Long procDefId, Long schemeId) {
        Set<String> partialTypes = collectPartialTypes(process);
        if (partialTypes.isEmpty()) {
            return;
        }
        // Scheme branch: the cached model keyed by this definition and scheme is removed, along
        // with the scheme's multi-language data. procDefId is used only in this branch.
        if (schemeId != null) {
            ProcessDefinitionUtil.removeCachedModel(procDefId, schemeId);
            WfCacheHelper.removeSchemeMultiLangDatas(schemeId);
        }
        // Model branch: it needs an active command context to query definitions and is skipped
        // silently outside one. It asks only for the id of each definition whose modelid equals
        // modelId and clears each cached model with a null scheme id. Both branches run when
        // modelId and schemeId are both given.
        if (modelId != null && Context.getCommandContext() != null) {
            for (ProcessDefinitionEntity def : Context.getCommandContext().getProcessDefinitionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("modelid", "=", modelId) }, "id", null)) {
                ProcessDefinitionUtil.removeCachedModel(def.getId(), null);
            }
        }
        log.debug(String.format("dynamic partials %s disposed, model %s, procdef %s, scheme %s", partialTypes, modelId,
            procDefId, schemeId));
    }

    /**
     * Returns the distinct partial type names in first-seen order. A null process gives an empty
     * set, which makes disposeDynamicPartial return early.
     */
    private static Set<String> collectPartialTypes(Process process) {
        Set<String> types = new LinkedHashSet<>();
        if (process == null) {
            return types;
        }
        for (FlowElement element : process.getFlowElements()) {
            for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(element)) {
                // Only readable properties whose declared type is IDynamicPartial or a subtype
                // count, and a property holding null adds nothing.
                if (pd.getReadMethod() == null || !IDynamicPartial.class.isAssignableFrom(pd.getPropertyType())) {
                    continue;
                }
                try {
                    Object value = pd.getReadMethod().invoke(element);
                    if (value != null) {
                        types.add(((IDynamicPartial) value).getPartialType());
                    }
                } catch (ReflectiveOperationException e) {
                    log.warn(String.format("read %s of %s failed: %s", pd.getName(), element.getId(), e.getMessage()));
                }
            }
        }
        return types;
    }
}

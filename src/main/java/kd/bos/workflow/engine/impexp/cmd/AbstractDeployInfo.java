/*
 * Abstract base that wraps a deploy object of type T and declares fourteen abstract getters. Each
 * getter returns a list of DynamicObject records that a subclass must supply. The class also owns
 * a mutable map from string keys to sets of long ids, which is exposed through its getter.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractDeployInfo<T> {
    /**
     * The map starts empty with an initial capacity of 12, and callers fill it through the getter.
     */
    private Map<String, Set<Long>> baseDataTypeIdMap = new HashMap<>(12);
    protected T deploy;

    protected abstract List<DynamicObject> getAuditCommentGroups();

    protected abstract List<DynamicObject> getBillRelationModels();

    protected abstract List<DynamicObject> getBillRelationTypes();

    protected abstract List<DynamicObject> getBillSubjects();

    protected abstract List<DynamicObject> getCommonAuditComments();

    protected abstract List<DynamicObject> getExpressionExtensions();

    protected abstract List<DynamicObject> getKeyAuditors();

    protected abstract List<DynamicObject> getMobileBillSummaryCfgs();

    protected abstract List<DynamicObject> getModelCategory();

    protected abstract List<DynamicObject> getOrgTypes();

    protected abstract List<DynamicObject> getParticipantModelConfigs();

    protected abstract List<DynamicObject> getProcessEvents();

    protected abstract List<DynamicObject> getRoles();

    protected abstract List<DynamicObject> getTplCategory();

    public AbstractDeployInfo(T deploy) {
        this.deploy = deploy;
    }

    /**
     * Returns the live map rather than a copy, so changes made by one caller are seen by every
     * later caller.
     */
    public Map<String, Set<Long>> getBaseDataTypeIdMap() {
        return this.baseDataTypeIdMap;
    }
}

/*
 * Carries one problem found while matching a process's base-data reference against the data in the
 * current environment, and turns its error type into a localized message. The constructor fixes
 * the entity, process and item names and numbers. The target number, the two ids and the error
 * type are filled in later through setters, and getErrorInfo reads the error type.
 */
package kd.bos.workflow.engine.pojo;

import kd.bos.dataentity.resource.ResManager;

/**      
 * 基础资料异常情况struce
 */
public class ProcBaseDataReferInfo {

    private String entityName;
    private String entityNumber;
    private String procName;
    private String procNumber;
    private String number;
    private String tarNumber;
    /**
     * orgId and tarId are typed Object, so an id is stored exactly as passed, with no conversion.
     */
    private Object orgId;
    private Object tarId;
    private String name;
    private String errorType;

    /**
     * These five keys are the only values getErrorInfo recognizes. setErrorType accepts any
     * string, and a value outside this set yields an empty message.
     */
    public final static String SAMEID_DIFFERENTNUMBER = "sameIdDifferentNumber";
    public final static String SAMENUMBER_DIFFERENTID = "sameNumberDifferentId";
    public final static String SAMENUMBER = "sameNumber";
    public final static String MULTISAMENUMBER = "multiSameNumber";
    public final static String CATEGORY_PARENT_NOTEXIST = "categoryParentNotExist";

    /**
     * Leaves errorType, tarNumber, orgId and tarId null, so setErrorType must be called before
     * getErrorInfo.
     */
    public ProcBaseDataReferInfo(String entityName, String entityNumber, String procName, String procNumber,
                                 String name, String number) {
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.procName = procName;
        this.procNumber = procNumber;
        this.name = name;
        this.number = number;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public String getProcName() {
        return this.procName;
    }

    public String getProcNumber() {
        return this.procNumber;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    /**
     * Switching on a String throws NullPointerException when errorType is null, so setErrorType
     * must run first. Each case loads its text by resource key from the bos-wf-formplugin project,
     * with the Chinese literal as the default. A type that matches no case falls through and
     * returns the empty string set at the start. For example, errorType SAMENUMBER gives the
     * message under ProcBaseDataReferInfo_2, which says the imported process will reuse the
     * existing record with the same number.
     */
    public String getErrorInfo() {
        String errInfo = "";
        switch (this.errorType) {
            case SAMEID_DIFFERENTNUMBER:
                errInfo = ResManager.loadKDString("存在编码不同、ID相同的数据，已修改流程使用当前环境的数据",
                    "ProcBaseDataReferInfo_1", "bos-wf-formplugin");
                break;
            case SAMENUMBER:
                errInfo = ResManager.loadKDString("当前环境中存在相同编码的数据，导入的流程会直接使用当前环境中的这条数据",
                    "ProcBaseDataReferInfo_2", "bos-wf-formplugin");
                break;
            case SAMENUMBER_DIFFERENTID:
                errInfo = ResManager.loadKDString("存在编码相同、ID不同的数据，已修改流程使用当前环境的数据",
                    "ProcBaseDataReferInfo_3", "bos-wf-formplugin");
                break;
            case MULTISAMENUMBER:
                errInfo = ResManager.loadKDString("当前环境中存在多个相同编码业务单元，且无ID相同的数据，请检查",
                    "ProcBaseDataReferInfo_4", "bos-wf-formplugin");
                break;
            case CATEGORY_PARENT_NOTEXIST:
                errInfo = ResManager.loadKDString("存在编码不同、ID不同的数据，已根据源编码在当前环境创建对应数据。请根据实际情况做数据调整。", "ProcBaseDataReferInfo_5", "bos-wf-formplugin");
                break;
        }
        return errInfo;
    }

    public String getTarNumber() {
        return this.tarNumber;
    }

    public void setTarNumber(String tarNumber) {
        this.tarNumber = tarNumber;
    }

    public Object getOrgId() {
        return this.orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public Object getTarId() {
        return this.tarId;
    }

    public void setTarId(Object tarId) {
        this.tarId = tarId;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public void setProcNumber(String procNumber) {
        this.procNumber = procNumber;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getErrorType() {
        return this.errorType;
    }
}

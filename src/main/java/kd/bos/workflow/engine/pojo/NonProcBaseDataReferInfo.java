/*
 * Describes one reference from a business unit to base data that did not match cleanly in the
 * current environment, together with the kind of mismatch. Constructors take the unit's type, name
 * and number and the referenced data number, optionally with the referenced entity number; the
 * error type and process number are set afterwards. getNote turns the error type into a localized
 * explanation filled with the referenced entity number and, for some types, further fields.
 */
package kd.bos.workflow.engine.pojo;

import kd.bos.dataentity.resource.ResManager;

public class NonProcBaseDataReferInfo {
    // 业务单元类型
    private String type;
    // 业务单元名称
    private String name;
    // 业务单元编码
    private String number;
    //基础资料编码
    private String referedBaseDataNumber;
    //错误类型
    private String errorType;
    //基础资料实体编码
    private String referedBaseDataEntityNumber;
    //流程编码
    private String procNumber;
    /**
     * Values getNote recognizes in errorType; the REFEREDBYPROCBASEDATA variants produce a note
     * that also names the unit's type and number.
     */
    public static final String SAMEID_DIFFERENTNUMBER = "sameIdDifferentNumber";
    public static final String SAMEID_DIFFERENTNUMBER_REFEREDBYPROCBASEDATA = "sameIdDifferentNumberReferedByProcBaseData";
    public static final String SAMENUMBER_DIFFERENTID = "sameNumberDifferentId";
    public static final String SAMENUMBER_DIFFERENTID_REFEREDBYPROCBASEDATA = "sameNumberDifferentIdReferedByProcBaseData";
    public static final String NOTEXIST = "notexist";
    public static final String MUTISAMENUMBER = "mutiSameNumber";

    /**
     * Leaves referedBaseDataEntityNumber null, so notes built from this instance show null for it
     * unless its setter is called.
     */
    public NonProcBaseDataReferInfo(String type, String name, String number, String referedBaseDataNumber) {
        this.type = type;
        this.name = name;
        this.number = number;
        this.referedBaseDataNumber = referedBaseDataNumber;
    }

    public NonProcBaseDataReferInfo(String type, String name, String number, String referedBaseDataNumber, String referedBaseDataEntityNumber) {
        this.type = type;
        this.name = name;
        this.number = number;
        this.referedBaseDataNumber = referedBaseDataNumber;
        this.referedBaseDataEntityNumber = referedBaseDataEntityNumber;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getReferedBaseDataNumber() {
        return referedBaseDataNumber;
    }

    /**
     * errorType must be set first, since a switch on a null String throws NullPointerException; an
     * unrecognized type returns the empty string.
     */
    public String getNote() {
        String note = "";
        switch (errorType) {
            case SAMEID_DIFFERENTNUMBER:
                note = String.format(ResManager.loadKDString("当前环境中无相同编码业务单元(%1$s)，但ID相同，已修改流程使用当前环境的数据", "NonProcBaseDataReferInfo_1", "bos-wf-formplugin"), referedBaseDataEntityNumber);
                break;
            case SAMENUMBER_DIFFERENTID:
                note = String.format(ResManager.loadKDString("当前环境中有相同编码业务单元(%1$s)，但ID不同，已修改流程使用当前环境的数据", "NonProcBaseDataReferInfo_2", "bos-wf-formplugin"), referedBaseDataEntityNumber);
                break;
            case SAMEID_DIFFERENTNUMBER_REFEREDBYPROCBASEDATA:
                // The three placeholders are filled in order with the referenced entity number,
                // the unit type and the unit number.
                note = String.format(ResManager.loadKDString("当前环境中无相同编码业务单元(%1$s)，但ID相同，请检查流程基础资料%2$s(%3$s)", "NonProcBaseDataReferInfo_6", "bos-wf-formplugin"), referedBaseDataEntityNumber, type, number);
                break;
            case SAMENUMBER_DIFFERENTID_REFEREDBYPROCBASEDATA:
                note = String.format(ResManager.loadKDString("当前环境中有相同编码业务单元(%1$s)，但ID不同，请检查流程基础资料%2$s(%3$s)", "NonProcBaseDataReferInfo_5", "bos-wf-formplugin"), referedBaseDataEntityNumber, type, number);
                break;
            case NOTEXIST:
                // Unlike the other cases, this message takes the referenced data number first and
                // the entity number second, and the arguments go to loadKDString rather than
                // String.format.
                note = ResManager.loadKDString("当前环境不存在编码为%1$s(%2$s)的数据，必须检查流程","NonProcBaseDataReferInfo_3","bos-wf-formplugin", referedBaseDataNumber, referedBaseDataEntityNumber);
                break;
            case MUTISAMENUMBER:
                note = String.format(ResManager.loadKDString("当前环境中存在多个相同编码业务单元(%1$s)，且无ID相同的数据，请检查", "NonProcBaseDataReferInfo_4", "bos-wf-formplugin"), referedBaseDataEntityNumber);
                break;
        }
        return note;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getReferedBaseDataEntityNumber() {
        return referedBaseDataEntityNumber;
    }

    public void setReferedBaseDataEntityNumber(String referedBaseDataEntityNumber) {
        this.referedBaseDataEntityNumber = referedBaseDataEntityNumber;
    }

    public String getProcNumber() {
        return procNumber;
    }

    public void setProcNumber(String procNumber) {
        this.procNumber = procNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setReferedBaseDataNumber(String referedBaseDataNumber) {
        this.referedBaseDataNumber = referedBaseDataNumber;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Dead-letter job record. The constants are the property keys of the backing dynamic object in the
 * implementation, and the same keys are used in its persistent-state map.
 */
public interface DeadLetterJobEntity extends AbstractWfJobEntity {
    /**
     * The value is "exceptionStackMessage". Both the stack-message and stack-trace accessors in
     * the implementation read and write this one key.
     */
    final String EXCEPTIONSTACKTRACE="exceptionStackMessage";
    final String ERRORCODE="errorCode";
    final String ERRORTYPE="errorType";
    final String SOLUTION="solution";
    final String SUBJECT="subject";
    final String ENTRABILLNAME="entrabillname";
    final String KEYVERSION="keyversion";
    final String ELEMENTNAME="elementName";
    /**
     * The implementation has no separate stored field for this key. The orgUnitId accessors
     * delegate to orgUnit, so both names share one value.
     */
    final String ORGUNITID = "orgUnitId";
    final String ORGVIEWID = "orgviewid";
    final String PROCESSTYPE = "processtype";
    final String ORGUNIT = "orgunit";
    /**
     * The stored value may be a referenced object or a plain id. The getter returns the id string
     * either way.
     */
    final String BIZAPP = "bizapp";//业务应用
    /**
     * 异常编码
     * @return
     */
    String getErrorCode();
    /**
     * 异常编码
     * @param errorCode
     */
    void setErrorCode(String errorCode);

    /**
     * 异常类型
     * @return
     */
    String getErrorType();
    /**
     *  异常类型
     * @param errorType
     */
    void setErrorType(String errorType);

    /**
     * 解决方案
     * @return
     */
    String getSolution();

    /**
     * 解决方案
     * @param solution
     */
    void setSolution(String solution);

    /**
     * 异常信息
     * @param exceptionStackMessage
     */
    void setExceptionStackMessage(String exceptionStackMessage);
    /**
     * 异常信息
     * @return
     */
    String getExceptionStackMessage();

    /**
     *流程名称
     * @param subject
     */
    void setSubject(ILocaleString subject);

    /**
     * 流程名称
     * @return
     */
    ILocaleString getSubject();

    /**
     * 业务名称
     * @param entrabillname
     */
    void setEntrabillname(ILocaleString entrabillname);

    /**
     * 业务名称
     * @return
     */
    ILocaleString getEntrabillname();

    /**
     * 流程版本
     * @param keyversion
     */
    void setKeyversion(ILocaleString keyversion);

    /**
     * 流程版本
     * @return
     */
    ILocaleString getKeyversion();

    /**
     * 流程活动节点名称
     * @return
     */
    ILocaleString getElementName();

    /**
     * 流程活动节点名称
     * @param elementName
     */
    void setElementName(ILocaleString elementName);



    /**
     * 业务组织ID
     * @return
     */
    public Long getOrgUnitId();

    /**
     * 业务组织ID
     * @param orgUnitId
     */
    public void setOrgUnitId(Long orgUnitId);

    /**
     * 业务视图ID
     * @return
     */
    String getOrgViewId();
    /**
     * 业务视图ID
     * @param orgViewId
     */
    void setOrgViewId(String orgViewId);
    /**
     * 流程类型
     * @return
     */
    public String getProcessType();
    /**
     * 流程类型
     * @param processType
     */
    public void setProcessType(String processType);
    /**
     * 业务组织
     * @param orgUnit
     */
    void setOrgUnit(Long orgUnit);
    /**
     * 业务组织
     * @return
     */
    Long getOrgUnit();
    /**
     * 获取业务应用
     * @return 业务应用
     */
    String getBizApp();

    /**
     * 设置业务应用
     * @param bizApp 业务应用
     */
    void setBizApp(String bizApp);
}

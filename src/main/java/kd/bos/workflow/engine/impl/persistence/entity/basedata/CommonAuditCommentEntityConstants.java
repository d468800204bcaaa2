package kd.bos.workflow.engine.impl.persistence.entity.basedata;

/**
 * Constants class for field entries of form: wf_commonauditcommenttree
 */
public final class CommonAuditCommentEntityConstants {
    /**
     * dataIndex: number
     */
    public static final String NUMBER = "number";

    /**
     * dataIndex: orgunit
     */
    public static final String ORGUNIT = "orgunit";

    /**
     * dataIndex: name
     */
    public static final String NAME = "name";

    /**
     * dataIndex: status
     */
    public static final String STATUS = "status";

    /**
     * dataIndex: group
     */
    public static final String GROUP = "group";

    /**
     * dataIndex: decisiontype
     */
    public static final String DECISIONTYPE = "decisiontype";

    /**
     * dataIndex: enable
     */
    public static final String ENABLE = "enable";

    /**
     * dataIndex: creator
     */
    public static final String CREATOR = "creator";

    /**
     * dataIndex: modifier
     */
    public static final String MODIFIER = "modifier";

    /**
     * dataIndex: createtime
     */
    public static final String CREATETIME = "createtime";

    /**
     * dataIndex: modifytime
     */
    public static final String MODIFYTIME = "modifytime";

    /**
     * The private constructor keeps this class a holder of field keys only. Each value must equal
     * the dataIndex on form wf_commonauditcommenttree and the matching name in
     * CommonAuditCommentEntityManagerImpl.getSelectFields.
     */
    private CommonAuditCommentEntityConstants() {
    }
}

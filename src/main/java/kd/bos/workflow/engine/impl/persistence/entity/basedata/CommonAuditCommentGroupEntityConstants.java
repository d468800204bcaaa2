package kd.bos.workflow.engine.impl.persistence.entity.basedata;

/**
 * Constants class for field entries of form: wf_auditcommentgroup
 */
public final class CommonAuditCommentGroupEntityConstants {
    /**
     * dataIndex: number
     */
    public static final String NUMBER = "number";

    /**
     * dataIndex: name
     */
    public static final String NAME = "name";

    /**
     * dataIndex: parent
     */
    public static final String PARENT = "parent";

    /**
     * dataIndex: status
     */
    public static final String STATUS = "status";

    /**
     * dataIndex: enable
     */
    public static final String ENABLE = "enable";

    /**
     * dataIndex: level
     */
    public static final String LEVEL = "level";

    /**
     * dataIndex: longnumber
     */
    public static final String LONGNUMBER = "longnumber";

    /**
     * dataIndex: fullname
     */
    public static final String FULLNAME = "fullname";

    /**
     * dataIndex: isleaf
     */
    public static final String ISLEAF = "isleaf";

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
     * the dataIndex on form wf_auditcommentgroup and the name in
     * CommonAuditCommentGroupEntityManagerImpl.getSelectFields.
     */
    private CommonAuditCommentGroupEntityConstants() {
    }
}

package kd.bos.workflow.engine.impl.persistence.entity.basedata;

/**
 * Constants class for field entries of form: wf_mbillsummary_cfg
 */
public final class MobileBillSummaryEntityConstants {
    /**
     * dataIndex: number
     */
    public static final String NUMBER = "number";

    /**
     * dataIndex: name
     */
    public static final String NAME = "name";

    /**
     * dataIndex: billtype
     */
    public static final String BILLTYPE = "billtype";

    /**
     * dataIndex: summarytpl
     */
    public static final String SUMMARYTPL = "summarytpl";

    /**
     * dataIndex: defaultrows
     */
    public static final String DEFAULTROWS = "defaultrows";

    /**
     * dataIndex: scene
     */
    public static final String SCENE = "scene";

    /**
     * dataIndex: enable
     */
    public static final String ENABLE = "enable";

    /**
     * dataIndex: status
     */
    public static final String STATUS = "status";

    /**
     * dataIndex: bizapp
     */
    public static final String BIZAPP = "bizapp";

    /**
     * dataIndex: summarytplnum
     */
    public static final String SUMMARYTPLNUM = "summarytplnum";

    /**
     * dataIndex: defaultdatarows
     */
    public static final String DEFAULTDATAROWS = "defaultdatarows";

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
     * dataIndex: fieldid
     */
    public static final String DETAILS_FIELDID = "fieldid";

    /**
     * dataIndex: fieldkey
     */
    public static final String DETAILS_FIELDKEY = "fieldkey";

    /**
     * dataIndex: fieldname
     */
    public static final String DETAILS_FIELDNAME = "fieldname";

    /**
     * dataIndex: fieldtype
     */
    public static final String DETAILS_FIELDTYPE = "fieldtype";

    /**
     * dataIndex: isheadfield
     */
    public static final String DETAILS_ISHEADFIELD = "isheadfield";

    /**
     * dataIndex: showcontent
     */
    public static final String DETAILS_SHOWCONTENT = "showcontent";

    /**
     * dataIndex: showcontent_mul
     */
    public static final String DETAILS_SHOWCONTENT_MUL = "showcontent_mul";

    /**
     * dataIndex: editable
     */
    public static final String DETAILS_EDITABLE = "editable";

    /**
     * dataIndex: isdefaultshow
     */
    public static final String DETAILS_ISDEFAULTSHOW = "isdefaultshow";

    /**
     * dataIndex: entrylocation
     */
    public static final String DETAILS_ENTRYLOCATION = "entrylocation";

    /**
     * dataIndex: entrylocationid
     */
    public static final String DETAILS_ENTRYLOCATIONID = "entrylocationid";

    /**
     * dataIndex: entrylocationname
     */
    public static final String DETAILS_ENTRYLOCATIONNAME = "entrylocationname";

    /**
     * dataIndex: fieldpercent
     */
    public static final String DETAILS_FIELDPERCENT = "fieldpercent";

    /**
     * dataIndex: fontcolor
     */
    public static final String DETAILS_FONTCOLOR = "fontcolor";

    /**
     * dataIndex: fontsize
     */
    public static final String DETAILS_FONTSIZE = "fontsize";

    /**
     * dataIndex: aggregatefunction
     */
    public static final String DETAILS_AGGREGATEFUNCTION = "aggregatefunction";

    /**
     * dataIndex: refparentpropfieldid
     */
    public static final String DETAILS_REFPARENTPROPFIELDID = "refparentpropfieldid";

    /**
     * The private constructor keeps this class a holder of keys only. The plain keys match the
     * accessors of MobileBillSummaryEntity and the names in
     * MobileBillSummaryEntityManagerImpl.getSelectFields. The DETAILS_ keys, from fieldid through
     * refparentpropfieldid, have no accessor on the entity and are absent from that list. Renaming
     * any key must match the dataIndex on form wf_mbillsummary_cfg.
     */
    private MobileBillSummaryEntityConstants() {
    }
}

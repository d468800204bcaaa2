package kd.bos.workflow.validation.validator.collector;

/**
 * Type keys passed to BillInfoCollectorStrategy.doCollect must equal the keys registered in its
 * strategyMap. A key with no collector makes doCollect return without checking. The three audit
 * point values are compared with AuditPoint types.
 */
public class BillInfoCollectorConstant {
    //表达式相关
    public static final String EXPRESSION = "expression";
    //插件相关
    public static final String PLUGIN = "plugin";
    public static final String SENDMESSAGEEXPIRE = "sendMessageExpire";
    public static final String TRANSFEREXPIRE = "transferExpire";
    public static final String PLUGINEXPIRE = "pluginExpire";

    //审批要点相关
    public static final String AUTOMATICCHECKS = "automaticchecks";
    public static final String MANUALCHECKS = "manualchecks";
    public static final String TEXTREMINDER = "textreminder";
    public static final String BILLSUBJECTMODEL = "BillSubjectModel";
    public static final String EXPIREMODEL = "ExpireModel";
    public static final String PAGEPARAMETER = "PageParameter";
    public static final String CIRCULATEMODEL = "CirculateModel";
    public static final String AUDITPOINTMODEL = "AuditPointModel";
    public static final String MESSAGESENDMODEL = "MessageSendModel";
    public static final String ACTIVITILISTENER = "ActivitiListener";
    public static final String SENSITIVEFIELD = "SensitiveField";
    public static final String CONDITIONRULE = "ConditionRule";
    public static final String AUTOCOORDINATEMODEL ="AutoCoordinateModel";
    public static final String PARTICIPATANTMODEL ="ParticipatantModel";
    public static final String BILLSETTING ="BillSetting";
    public static final String BILLEXCEPTIONOP ="BillExceptionOp";
    public static final String BTNMODEL ="BtnModel";

}

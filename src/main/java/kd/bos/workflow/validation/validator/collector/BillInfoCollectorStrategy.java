/*
 * Sends a piece of process configuration to the collector registered for its type key and runs
 * that collector in a fixed order: setValidationObjType, collectField, collectOperation. The
 * shared keyMap is reset before each run and partly cleared afterwards. This lets collectors call
 * doCollect for nested parts, as the audit point and auto-coordinate collectors do. Errors are
 * added to the caller's list, and exceptions are only logged.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.validation.ValidationError;

public class BillInfoCollectorStrategy {

    protected static Log logger = LogFactory.getLog(BillInfoCollectorStrategy.class);
    /**
     * Filled once in the static block with one instance per type key; the same instance serves
     * every call of its type.
     */
    public static Map<String, AbstractBillInfoCollector> strategyMap = new HashMap<>();

    static {
        strategyMap.put(BillInfoCollectorConstant.BILLSUBJECTMODEL, new BillSubjectModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.EXPIREMODEL, new ExpireModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.PAGEPARAMETER, new PageParameterBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.CIRCULATEMODEL, new CirculateModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.AUDITPOINTMODEL, new AuditPointModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.MESSAGESENDMODEL, new MessageSendModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.ACTIVITILISTENER, new ActivitiListenerBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.SENSITIVEFIELD, new SensitiveFieldBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.CONDITIONRULE, new ConditionRuleBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.AUTOCOORDINATEMODEL, new AutoCoordinateModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.PARTICIPATANTMODEL, new ParticipantModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.BILLEXCEPTIONOP, new BillExceptionOpBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.BTNMODEL,new BtnModelBillInfoCollector());
        strategyMap.put(BillInfoCollectorConstant.BILLSETTING, new BillSettingBillInfoCollector());
    }

    public static <T> void doCollect(String type, T attrValue, List<ValidationError> errors, Map<String, Object> keyMap, String entityNumber, String entityId,Map<String, Object> params) {
        try {
            long startTime = System.currentTimeMillis();
            logger.debug("开始单据信息收集:" + type);
            AbstractBillInfoCollector collector = strategyMap.get(type);
            // An unregistered type key returns quietly without touching keyMap.
            if (collector == null) {
                return;
            }
            // Resetting these three entries keeps an earlier or outer collect's info and objType
            // out of this run's messages.
            keyMap.put("infoType","error");
            keyMap.put("info","");
            keyMap.put("objType","");
            collector.setValidationObjType(keyMap, params);
            collector.collectField(errors, keyMap, attrValue, entityNumber, entityId, params);
            collector.collectOperation(errors, keyMap, attrValue, entityNumber, entityId, params);
            // Clears info so a caller that continues after a nested collect starts from an empty
            // prefix; this clean-up is skipped when an exception is thrown.
            keyMap.put("info","");
            keyMap.remove("parentFieldId");
            long endTime = System.currentTimeMillis();
            logger.debug("单据信息收集:" + type + " 耗时:" + (endTime - startTime));
        } catch (Exception e) {
            logger.error(String.format("collect bill info from %s error:%s", type, e.getMessage()));
        }
    }

}

/*
 * Stand-in for the host platform's bill operations: save, submit, unsubmit, audit, unaudit and delete change the
 * bills' "billstatus" (A saved, B submitted, C audited) in H2; other operations are not defined here and fail.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {
    private static final String STATUS = "billstatus";

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        // In this stub the option is never read and no validators or operation plugins run,
        // because the result comes only from the fixed billstatus table in apply; the platform
        // instead runs the operation configured on the entity's form, and the option's variables
        // can steer it.
        OperationResult result = new OperationResult();
        String op = operationKey == null ? "" : operationKey.toLowerCase();
        for (Object pk : pkIds == null ? new Object[0] : pkIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            String error = bill == null ? "单据不存在。" : apply(op, entityNumber, bill);
            if (error == null) {
                result.getSuccessPkIds().add(pk);
            } else {
                result.addErrorInfo(new OperateErrorInfo("bos.operation." + op, ErrorLevel.Error, pk, operationKey, error));
            }
        }
        result.setMessage(result.isSuccess() ? operationKey + " 成功。" : operationKey + " 失败。");
        return result;
    }

    /** Carries the operation out on one bill; the reason when it cannot. */
    private static String apply(String op, String entityNumber, DynamicObject bill) {
        boolean hasStatus = bill.containsProperty(STATUS);
        String status = hasStatus ? bill.getString(STATUS) : null;
        String from;
        String to;
        switch (op) {
            case "save":
                from = null;
                to = hasStatus && (status == null || status.isEmpty()) ? "A" : status;
                break;
            case "submit":
                from = "A";
                to = "B";
                break;
            case "unsubmit":
                from = "B";
                to = "A";
                break;
            case "audit":
                from = "B";
                to = "C";
                break;
            case "unaudit":
                from = "C";
                to = "A";
                break;
            case "delete":
                if (hasStatus && !"A".equals(status)) {
                    return "只能删除暂存或保存状态的单据。";
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber),
                        new Object[] {bill.getPkValue()});
                return null;
            default:
                return "操作 " + op + " 未定义。";
        }
        if (from != null && hasStatus && !from.equals(status)) {
            return "单据状态 " + status + " 不能执行 " + op + "。";
        }
        if (hasStatus) {
            bill.set(STATUS, to);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return null;
    }
}

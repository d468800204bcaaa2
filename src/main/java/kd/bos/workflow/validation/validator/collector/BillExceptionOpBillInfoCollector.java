/*
 * Checks a process's bill exception settings, each of which names another bill and an operation on
 * it. It first resolves the entity ids of all named bills with one bos_entitymeta query. It then
 * checks each exception's operation against that exception's own bill, not against the process
 * bill passed in. No fields are checked.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BillExceptionOpBillInfoCollector implements AbstractBillInfoCollector<List<BillExceptionOp>> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine", new Object[0]));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, List<BillExceptionOp> billExceptionOps, String entityNumber, String entityId, Map<String, Object> params) {
        //不需要校验的字段属性
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, List<BillExceptionOp> billExceptionOps, String entityNumber, String entityId, Map<String, Object> params) {
        // Null or empty input returns before any query runs.
        if (billExceptionOps == null||billExceptionOps.size()==0) {
            return;
        }
        //1.查询实体id
        Map<String, String> entityNumberEntityIdMap = new HashMap<>(billExceptionOps.size());
        // A set, so several exceptions on the same bill add its number to the query only once; for
        // example, numbers A, A and B give an in-filter over A and B.
        Set<String> entityNumberList = new HashSet<>(billExceptionOps.size());
        for (BillExceptionOp billExceptionOp : billExceptionOps) {
            if (billExceptionOp != null && StringUtils.isNotEmpty(billExceptionOp.getBillnumber())) {
                entityNumberList.add(billExceptionOp.getBillnumber());
            }
        }
        // One query covers all numbers; a number with no entity meta row gets no map entry.
        DynamicObjectCollection bills = QueryServiceHelper.query("bos_entitymeta", "id,number", new QFilter[]{new QFilter("number", "in", entityNumberList.toArray())});
        if (bills != null) {
            for (DynamicObject bill : bills) {
                entityNumberEntityIdMap.put(bill.getString("number"), bill.getString("id"));
            }
        }
        //2.校验例外操作
        for (BillExceptionOp billExceptionOp : billExceptionOps) {
            if (billExceptionOp == null) {
                continue;
            }
            String operName = billExceptionOp.getOpername();
            String oper = billExceptionOp.getOper();
            // The method's entityNumber and entityId arguments are overwritten for each exception,
            // so the caller's values are not used here; an unmatched or empty bill number yields a
            // null id.
            entityNumber = billExceptionOp.getBillnumber();
            entityId = entityNumberEntityIdMap.get(entityNumber);
            // The operation's display name only fills the message; the key oper is what gets
            // checked.
            String showInfo = String.format(ResManager.loadKDString("单据例外配置的操作(%s)在流程单据中不存在", "BillExceptionOpBillInfoCollector_1", "bos-wf-engine", new Object[0]),operName);
            ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, oper);
        }
    }

}

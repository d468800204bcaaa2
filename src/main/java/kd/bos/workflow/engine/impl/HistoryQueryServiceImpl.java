/*
 * Lists the historical approval-flow process instances of one business key, ordered by creation
 * date, as plain maps with fixed camel-case keys. One query against wf_hiprocinst supplies the
 * rows; each row becomes one map, and the list is empty when nothing matches.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.HistoryQueryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class HistoryQueryServiceImpl implements HistoryQueryService {

    @Override
    public List<Map<String, Object>> getAllProcInstPropertiesByBusKey(String businessKey) {
        //参数校验
        if(businessKey == null){
            // Only null is rejected; an empty key still runs the query.
            throw new WFIllegalArgumentException("businessKey is null");
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(1);

        QFilter qf1 = new QFilter("businesskey", "=", businessKey);
        // Rows must match the key, have process type AuditFlow and an endtype other than "20"; the
        // query sorts them by createdate.
        QFilter qf2 = new QFilter("processtype", "=", "AuditFlow");
        //过滤流程结束标识
        QFilter qf3 = new QFilter("endtype", "!=", "20");

        DynamicObjectCollection hiProcInsts = QueryServiceHelper.query("wf_hiprocinst",
                "processinstanceid,subject,startuserid,billno,name,createdate,activityname,entitynumber,businesskey,endtime,durationinmillis ",
                new QFilter[]{qf1, qf2, qf3}, " createdate ");

        //数据组装
        if (WfUtils.isNotEmptyForCollection(hiProcInsts)) {
            for (DynamicObject obj : hiProcInsts) {
                // Capacity 13 matches the thirteen keys put below.
                Map<String, Object> resultMap = new HashMap<String, Object>(13);

                resultMap.put("processInstanceId", obj.getLong("processinstanceid")); // 流程实例ID
                // Null subject and name become empty strings, while activityName, createDate and
                // endTime keep null as read.
                resultMap.put("subject", obj.get("subject") == null ? "" : obj.get("subject")); // 流程主题
                resultMap.put("startUserId", obj.getLong("startuserid")); // 流程发起人ID
                resultMap.put("billno", obj.getString("billno")); // 单据编号
                resultMap.put("name", obj.get("name") == null ? "" : obj.get("name")); // 流程名称
                // Both state keys depend only on endtime: without it suspensionState is the string
                // "" and suspensionStateName is null; with it they are the integer 3 and the
                // localized text for resource key HistoryQueryServiceImpl_1.
                resultMap.put("suspensionState", obj.get("endtime") == null?"":3);
                resultMap.put("suspensionStateName", obj.get("endtime") == null ? null : ResManager.loadKDString("结束", "HistoryQueryServiceImpl_1", "bos-wf-engine"));
                resultMap.put("createDate", obj.get("createdate"));
                resultMap.put("activityName", obj.get("activityname"));
                resultMap.put("entityNumber", obj.getString("entitynumber"));
                resultMap.put("businessKey", obj.getString("businesskey"));
                resultMap.put("endTime", obj.get("endtime"));
                resultMap.put("duration", obj.getLong("durationinmillis"));

                result.add(resultMap);
            }
        }

        return result;
    }
}

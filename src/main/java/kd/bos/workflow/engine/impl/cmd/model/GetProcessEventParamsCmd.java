/*
 * Loads one process-event record by its key and returns its stored params text parsed as a JSON
 * array. When the record or the text is missing, it returns an empty array instead.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程事件的参数。
 */
public class GetProcessEventParamsCmd implements Command<JSONArray>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public GetProcessEventParamsCmd(Long id) {
        this.id = id;
    }

    @Override
    public JSONArray execute(CommandContext commandContext) {
        DynamicObject event = BusinessDataServiceHelper.loadSingle(id, CreateProcessEventCmd.ENTITY);
        String params = event == null ? null : event.getString("params");
        // A null or empty params value, as judged by WfUtils.isEmpty, yields a new empty array
        // rather than null, so callers can iterate the result without a null check.
        return WfUtils.isEmpty(params) ? new JSONArray() : JSON.parseArray(params);
    }
}

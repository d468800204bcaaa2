/*
 * Saves a process event by number. It loads the wf_processevent row with that number, or creates
 * one with the number and a creation time. It then sets the name, the params as JSON text and the
 * modification time, saves the row and wraps it in ProcessEventEntityImpl.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntityImpl;

/**
 * 新建流程事件（编码、名称、参数）；同编码的事件已存在时更新其名称与参数。
 */
public class CreateProcessEventCmd implements Command<ProcessEventEntity>, Serializable {
    private static final long serialVersionUID = 1L;
    static final String ENTITY = "wf_processevent";

    private String eventNumber;
    private String eventName;
    private JSONArray eventParams;

    public CreateProcessEventCmd(String eventNumber, String eventName, JSONArray eventParams) {
        this.eventNumber = eventNumber;
        this.eventName = eventName;
        this.eventParams = eventParams;
    }

    @Override
    public ProcessEventEntity execute(CommandContext commandContext) {
        DynamicObject event = BusinessDataServiceHelper.loadSingle(ENTITY,
            new QFilter[] { new QFilter("number", "=", eventNumber) });
        // Number and creation time are set only on a new row, so an existing event keeps its first
        // creation time.
        if (event == null) {
            event = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            event.set("number", eventNumber);
            event.set("createdate", new Date());
        }
        event.set("name", eventName);
        // A null parameter array stores null, replacing any earlier params.
        event.set("params", eventParams == null ? null : eventParams.toJSONString());
        event.set("modifydate", new Date());
        // The returned entity wraps the same object that was just saved.
        SaveServiceHelper.save(new DynamicObject[] { event });
        return new ProcessEventEntityImpl(event);
    }
}

/*
 * Returns one page of wf_hiprocinst rows for a process code, ordered by createdate descending. It
 * loads the first start + size matching rows and keeps those from index start on. The count
 * command reuses the same filters.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * One page of the process instances of a no-code flow (by its process code), newest first.
 */
public class NoCodeFlowGetProcessInstanceInfo implements Command<DynamicObjectCollection> {
    static final String FIELDS = "id,businesskey,entitynumber,billno,startuserid,startname,createdate,endtime,endtype,subject";
    private final int start;
    private final int size;
    private final String processNumber;

    public NoCodeFlowGetProcessInstanceInfo(int start, int size, String processNumber) {
        this.start = start;
        this.size = size;
        this.processNumber = processNumber;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The query is capped at start + size rows, so every row before the page is loaded too;
        // e.g. start 20, size 10 reads 30 rows and returns rows 20 to 29.
        DynamicObjectCollection all = QueryServiceHelper.query("wf_hiprocinst", FIELDS,
                filters(processNumber), "createdate desc", start + size);
        // The page is a new, empty collection of the same row type with a null parent.
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        List<DynamicObject> rows = new ArrayList<>(all);
        // A negative start is read as 0; when start or fewer rows exist, the page is empty.
        for (int i = Math.max(start, 0); i < rows.size(); i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** The instances of the no-code flow's process definitions (the process code is their key). */
    static QFilter[] filters(String processNumber) {
        // The process definition ids found for the process code; each row must carry one of them
        // and the NoCodeFlow process type.
        List<Long> procDefIds = new ArrayList<>(NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode(processNumber).keySet());
        return new QFilter[] {new QFilter("processdefinitionid", "in", procDefIds),
            new QFilter("processtype", "=", ModelType.NoCodeFlow.name())};
    }
}

/*
 * Holds a check made before a next handler is assigned: whether a bill operation can lead into a
 * process.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 指定下一步处理人的前置检查。
 */
public class AssignPersonUtil {

    private AssignPersonUtil() {
    }

    /**
     * 单据的这个操作是否可能进入流程：单据与操作都已给出，且有启用的流程定义挂接了该操作。
     */
    public static boolean basicCheck(String formId, String opKey) {
        if (WfUtils.isEmpty(formId) || WfUtils.isEmpty(opKey)) {
            return false;
        }
        // The like filter only narrows the rows. For example, opKey "submit" also matches
        // "submitandnew", so the exact test below decides.
        QFilter[] filters = { new QFilter("entrabill", "=", formId), new QFilter("enable", "=", "enable"),
            new QFilter("operation", "like", "%" + opKey + "%") };
        for (DynamicObject row : QueryServiceHelper.query("wf_processdefinition", "operation", filters)) {
            String operations = row.getString("operation");
            // Operation lists are comma separated. "save,submit" splits into save and submit, so
            // it matches "submit".
            if (operations != null && Arrays.asList(operations.split(",")).contains(opKey)) {
                return true;
            }
        }
        return false;
    }
}

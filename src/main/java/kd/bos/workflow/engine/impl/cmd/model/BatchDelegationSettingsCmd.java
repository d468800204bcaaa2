/*
 * Creates delegate settings for one assignor and trustee in a single save. It makes one setting
 * covering everything when parti is null or empty, and otherwise one per parti row. Each setting
 * copies the scope, period, status and both flags, plus whichever of the row's process definition,
 * bill and node fields exist. When status is "1", each saved setting is then validated with
 * ValidateDelegateSettingCmd.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ValidateDelegateSettingCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 批量委托：委托人把时段内的工作委托给受托人。parti 的每行（流程定义、单据、节点）一条委托设置，没有时一条全部委托。
 * 状态为启用（“1”）的设置先做成环校验。
 */
public class BatchDelegationSettingsCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Entity name used to create each setting.
     */
    static final String ENTITY = "wf_delegatesetting";

    /**
     * Marked transient, so a serialized copy of the command keeps only the other fields.
     */
    private transient DynamicObject source;
    private transient DynamicObject target;
    private String scope;
    private Date begin;
    private Date end;
    private Boolean isSendMsg;
    private Boolean isOnline;
    private transient DynamicObjectCollection parti;
    private String status;

    public BatchDelegationSettingsCmd(DynamicObject source, DynamicObject target, String scope, Date begin, Date end,
        Boolean isSendMsg, Boolean isOnline, DynamicObjectCollection parti, String status) {
        this.source = source;
        this.target = target;
        this.scope = scope;
        this.begin = begin;
        this.end = end;
        this.isSendMsg = isSendMsg;
        this.isOnline = isOnline;
        this.parti = parti;
        this.status = status;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Assignor and trustee ids are the primary keys of source and target, cast to Long.
        Long assignorId = (Long) source.getPkValue();
        Long trusteeId = (Long) target.getPkValue();
        List<DynamicObject> settings = new ArrayList<>();
        if (parti == null || parti.isEmpty()) {
            settings.add(newSetting(assignorId, trusteeId, null));
        } else {
            for (DynamicObject row : parti) {
                settings.add(newSetting(assignorId, trusteeId, row));
            }
        }
        // Every setting is saved in one call before any validation runs.
        SaveServiceHelper.save(settings.toArray(new DynamicObject[0]));
        // Only status "1" triggers validation; any other status saves without checks. If
        // validation throws for one setting, all settings are already saved and the later ones go
        // unvalidated.
        if ("1".equals(status)) {
            for (DynamicObject setting : settings) {
                new ValidateDelegateSettingCmd((Long) setting.getPkValue(), assignorId, trusteeId).execute(commandContext);
            }
        }
        return null;
    }

    private DynamicObject newSetting(Long assignorId, Long trusteeId, DynamicObject row) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        setting.set("assignorid", assignorId);
        setting.set("trusteeid", trusteeId);
        setting.set("scope", scope);
        setting.set("starttime", begin);
        setting.set("endtime", end);
        setting.set("status", status);
        // Boolean.TRUE.equals treats null as false; for example, a null isOnline stores false.
        setting.set("receivetodotask", Boolean.TRUE.equals(isOnline));
        NodeTemplates.set(setting, "sendmsgtoassignor", Boolean.TRUE.equals(isSendMsg));
        if (row != null) {
            for (String p : new String[] { "processdefinitionid", "entrabillid", "delegatenodeid" }) {
                // Each field is copied only if the row's type declares it. For example, a row with
                // only processdefinitionid leaves the bill and node fields unset.
                if (row.getDataEntityType().getProperties().containsKey(p)) {
                    setting.set(p, row.get(p));
                }
            }
        }
        setting.set("createdate", new Date());
        return setting;
    }
}

/*
 * Enables one delegate setting. It loads the setting, runs ValidateDelegateSettingCmd with its
 * assignor and trustee, then sets status to "1" and updates it.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ValidateDelegateSettingCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

/**
 * 启用委托设置（状态“1”），先做成环校验。
 */
public class ActivateDelegationCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long delegationId;

    public ActivateDelegationCmd(Long delegationId) {
        this.delegationId = delegationId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        DelegateSettingEntity setting = commandContext.getDelegateSettingEntityManager().findById(delegationId);
        // An unknown id does nothing and returns null.
        if (setting == null) {
            return null;
        }
        // Validation runs before the status change, so if it throws, the update below never runs
        // and the stored setting keeps its old status.
        new ValidateDelegateSettingCmd(delegationId, setting.getAssignorId(), setting.getTrusteeId())
            .execute(commandContext);
        // Set on the underlying dynamic object; no other field is touched here.
        setting.getDynamicObject().set("status", "1");
        commandContext.getDelegateSettingEntityManager().update(setting);
        return null;
    }
}

/*
 * Command that creates one base-data change log record from the values given to its constructor.
 * It fills the record, inserts it through the command context's change log manager and returns the
 * inserted entity.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;

/**
 * 插入基础资料修改日志
 */
public class InsertBaseChangeLogsCmd implements Command<BaseChangeLogsEntity> {

    /**
     * 信息主体ID
     */
    private Long baseFormId;

    /**
     * 信息主体类型
     */
    private String type;

    /**
     * 操作类型
     */
    private String op;

    /**
     * 信息主体标题
     */
    private ILocaleString title;

    /**
     * 信息主体详细描述
     */
    private ILocaleString detail;

    /**
     * 操作人
     * modifier
     */
    private String modifier;

    public InsertBaseChangeLogsCmd(Long baseFormId, String type, String op, ILocaleString title, ILocaleString detail, String modifier) {
        this.baseFormId = baseFormId;
        this.type = type;
        this.op = op;
        this.title = title;
        this.detail = detail;
        this.modifier = modifier;
    }

    @Override
    public BaseChangeLogsEntity execute(CommandContext commandContext) {
        BaseChangeLogsEntity entity = commandContext.getBaseChangeLogsEntityManager().create();
        entity.setBaseFormId(baseFormId);
        entity.setType(type);
        entity.setOp(op);
        // The title is cut with a limit of 230, while the full detail is kept alongside a copy
        // limited to 255 for display.
        entity.setTitle(WfUtils.subILocaleString(title, 230));
        entity.setDetail(detail);
        entity.setShowDetail(WfUtils.subILocaleString(detail, 255));
        entity.setModifier(modifier);
        // Insert happens only after every field is set, so the stored row carries all constructor
        // values.
        commandContext.getBaseChangeLogsEntityManager().insert(entity);
        return entity;
    }
}

package kd.bos.workflow.engine.impl.db;

import java.util.List;

/**
 * A batch statement whose effect is checked: when verify is set, a statement that changes no row
 * means the record was changed by someone else in the meantime.
 */
public class BatchVerifySqlInfo extends BatchSQLInfo {

    private final boolean verify;

    private final Class<?> entityClass;

    private final Long entityId;

    public BatchVerifySqlInfo(String sql, List<Object[]> params, int batchCount, boolean verify, Class<?> entityClass,
        Long entityId) {
        super(sql, params, batchCount);
        this.verify = verify;
        this.entityClass = entityClass;
        this.entityId = entityId;
    }

    public boolean isVerify() {
        return verify;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Long getEntityId() {
        return entityId;
    }
}

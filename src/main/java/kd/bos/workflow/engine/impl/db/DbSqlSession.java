package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The storage session of one command: writes entities through the ORM at once, keeps the
 * entities written or loaded in this command in a cache, and queues batch statements that run
 * when the session is flushed. What the command sets on a held entity after it was inserted,
 * updated or read is written when the session is flushed.
 */
public class DbSqlSession {

    private final Map<Class<?>, Map<Long, Entity>> cachedEntities = new HashMap<>();

    private final List<BatchSQLInfo> batchSQLInfos = new ArrayList<>();

    private final CommandContext commandContext;

    public DbSqlSession(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    public CommandContext getCommandContext() {
        return commandContext;
    }

    public void insert(Entity entity) {
        SaveServiceHelper.save(new DynamicObject[] {entity.getDynamicObject()});
        entity.setInserted(true);
        putCache(entity);
    }

    public void update(Entity entity) {
        SaveServiceHelper.update(entity.getDynamicObject());
        putCache(entity);
    }

    public void delete(Entity entity) {
        Long id = entity.getId();
        if (id != null) {
            DeleteServiceHelper.delete(entity.getDynObjTypeName(), new QFilter[] {new QFilter("id", "=", id)});
        }
        entity.setDeleted(true);
        Map<Long, Entity> byId = cachedEntities.get(entity.getClass());
        if (byId != null && id != null) {
            byId.remove(id);
        }
    }

    public void putCache(Entity entity) {
        Long id = entity.getId();
        if (id != null) {
            cachedEntities.computeIfAbsent(entity.getClass(), k -> new LinkedHashMap<>()).put(id, entity);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T findInCache(Class<? extends T> entityClass, Long id) {
        Map<Long, Entity> byId = cachedEntities.get(entityClass);
        return byId == null ? null : (T) byId.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> findInCache(Class<? extends T> entityClass) {
        Map<Long, Entity> byId = cachedEntities.get(entityClass);
        return byId == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<T>) byId.values());
    }

    public void addBatchSQLInfo(BatchSQLInfo batchSQLInfo) {
        batchSQLInfos.add(batchSQLInfo);
    }

    public void addVerifySqlInfos(BatchVerifySqlInfo verifySqlInfo) {
        batchSQLInfos.add(verifySqlInfo);
    }

    /** Writes the held entities changed since they were written or read, then runs the queued statements in the order they were added. */
    public void flush() {
        List<Entity> held = new ArrayList<>();
        cachedEntities.values().forEach(byId -> held.addAll(byId.values()));
        for (Entity entity : held) {
            DynamicObject row = entity.getDynamicObject();
            if (!entity.isDeleted() && row.getDataEntityState().isDirty()) {
                SaveServiceHelper.update(row);
            }
        }
        List<BatchSQLInfo> infos = new ArrayList<>(batchSQLInfos);
        batchSQLInfos.clear();
        for (BatchSQLInfo info : infos) {
            List<Object[]> params = info.getParams();
            if (params.isEmpty()) {
                continue;
            }
            int size = info.getBatchCount();
            for (int from = 0; from < params.size(); from += size) {
                List<Object[]> part = params.subList(from, Math.min(from + size, params.size()));
                int[] counts = DB.executeBatch(DBRoute.workflow, info.getSql(), part);
                if (info instanceof BatchVerifySqlInfo && ((BatchVerifySqlInfo) info).isVerify()) {
                    verify((BatchVerifySqlInfo) info, counts);
                }
            }
        }
    }

    private void verify(BatchVerifySqlInfo info, int[] counts) {
        for (int count : counts) {
            if (count == 0) {
                String name = info.getEntityClass() != null ? info.getEntityClass().getSimpleName() : "";
                throw new KDBizException(String.format("%s[%s] was updated by another transaction concurrently", name,
                    info.getEntityId()));
            }
        }
    }

    /** Drops what the session still holds; statements not flushed are not run. */
    public void close() {
        cachedEntities.clear();
        batchSQLInfos.clear();
    }
}

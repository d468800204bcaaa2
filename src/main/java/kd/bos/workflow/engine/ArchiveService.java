package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.archive.ArchiveIndex;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * 归档服务: routes the queries of the current thread to the archive database that holds the
 * archived workflow data (comments, historic process instances, tasks).
 */
public class ArchiveService {

    public static ArchiveService create() {
        return new ArchiveService();
    }

    /** Routes the current thread's queries by the given archive route key; an empty key clears it. */
    public void injectArchiveRouteInfo(String archiveRouteKey) {
        ArchiveRoute.set(WfUtils.isEmpty(archiveRouteKey) ? null : new ArchiveRoute(archiveRouteKey));
    }

    /** Routes the current thread's queries to where the rows of the entity matching the condition are. */
    public void injectArchiveRouteInfo(String entityNumber, ArchiveRouteIndexCondition condition) {
        if (!WfConfigurationUtil.isEnableArchive() || condition == null) {
            return;
        }
        List<String> keys = getArchiveRouteKeys(entityNumber, Collections.singletonList(condition));
        injectArchiveRouteInfo(keys.isEmpty() ? null : keys.get(0));
    }

    /**
     * The archive route keys of the rows of the entity matching the conditions. Rows still in the
     * current database need no route; for the others the host's archive index tells where they went.
     */
    public List<String> getArchiveRouteKeys(String baseEntityId, List<ArchiveRouteIndexCondition> indexConditions) {
        List<String> keys = new ArrayList<>();
        if (!WfConfigurationUtil.isEnableArchive() || indexConditions == null) {
            return keys;
        }
        for (ArchiveRouteIndexCondition condition : indexConditions) {
            QFilter filter = new QFilter(condition.getField(), "=", condition.getValue());
            if (QueryServiceHelper.exists(baseEntityId, new QFilter[] { filter })) {
                continue;
            }
            for (String key : ArchiveIndex.getRouteKeys(baseEntityId, condition.getField(), condition.getValue())) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }
}

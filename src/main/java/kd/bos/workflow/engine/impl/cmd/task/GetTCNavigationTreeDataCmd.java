/*
 * Builds the task-center navigation list for one user from three groups: four fixed general nodes
 * (tasks to handle, handled tasks, applications in progress, finished applications), each with one
 * child per business entity and its count; one transfer node with a single count; and the user's
 * custom nodes arranged into a tree with per-node task counts. execute joins the groups in that
 * order. The counts come from SQL on the workflow route. The general and transfer queries bind the
 * user id and locale as parameters. The custom query builds its id list into the SQL text. The
 * only instance state is the user id given at construction.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 获取单据中心的导航栏树的导航数据
 *
 */
public class GetTCNavigationTreeDataCmd implements Command<List<TaskCenterNavigationEntity>>, Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * 用户id
     */
    private long uid;
    /**
     * Column alias that every count query here selects and every reader of those results looks up.
     */
    private static final String COUNT = "count";
    /**
     * Query label shared by three of the four general child queries; the to-handle query passes
     * its own label.
     */
    private static final String GETGENERALCHILDREN_CONST = "getGeneralChildren";


    /**
     * The id is kept for the life of the command and feeds every user-scoped query below.
     */
    public GetTCNavigationTreeDataCmd(long uid) {
        super();
        this.uid = uid;
    }

    /**
     * 查询当前用户导航内容与个数，通用的，流转的，自定义的
     */
    @Override
    public List<TaskCenterNavigationEntity> execute(CommandContext commandContext) {
        // Result order is fixed: general nodes first, then the transfer node, then the custom
        // roots.
        List<TaskCenterNavigationEntity> navigationNodes = new ArrayList<>();
        navigationNodes.addAll(getGeneralNavigationNodes());
        navigationNodes.addAll(getTransferNavigationNodes());
        navigationNodes.addAll(getCustomNavigationNodes(uid, commandContext));
        return navigationNodes;
    }

    /**
     * 查询自定义节点的导航
     *
     * @param userid         用户id
     * @param commandContext 上下文
     * @return 导航内容
     */
    private List<TaskCenterNavigationEntity> getCustomNavigationNodes(long userid, CommandContext commandContext) {
        // Flat list of the user's custom nodes; the parent ids on these nodes are used later to
        // build the tree.
        List<TaskCenterNavigationEntity> customNavigationNodes = commandContext.getTaskCenterNavigationEntityManager().getNavigationByUserid(userid);
        if (WfUtils.isNotEmptyForCollection(customNavigationNodes)) {
            StringBuilder nodes = new StringBuilder();
            for (TaskCenterNavigationEntity node : customNavigationNodes) {
                nodes.append(node.getId()).append(",");
            }
            // Drops the trailing comma; for ids 11 and 12 the builder holds "11,12," and this
            // yields "11,12". The list is non-empty here, so the length is at least two.
            String nodesStr = nodes.substring(0, nodes.length() - 1);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT count(1) count, c.FRULEID ruleid FROM t_wf_task a ");
            sql.append("INNER JOIN t_wf_rtrelation c ON a.fid = c.FTASKID ");
            // Counts only tasks with FISDISPLAY '1' whose fendtype is not 'mobile', grouped per
            // rule id. The ids are part of the SQL text, not bound parameters.
            sql.append("WHERE c.FRULEID in (").append(nodesStr).append(") AND a.FISDISPLAY = '1' AND a.fendtype != 'mobile' ");
            sql.append(" group by c.FRULEID");
            try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql.toString())) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Linear search for the node whose id equals the row's ruleid. A node with no
                    // matching row keeps the count it already had.
                    for (int j = 0; j < customNavigationNodes.size(); j++) {
                        if (customNavigationNodes.get(j).getId().equals(row.getLong("ruleid"))) {
                            customNavigationNodes.get(j).setCount(row.getInteger(COUNT));
                            break;
                        }
                    }
                }
            }
        }
        // Reverses the manager's order before tree building, so roots and siblings keep this
        // reversed relative order.
        Collections.reverse(customNavigationNodes);
        customNavigationNodes = this.serializationTaskCenterNavigationEntitys(customNavigationNodes);
        return customNavigationNodes;
    }

    /**
     * 序列化
     */
    private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(List<TaskCenterNavigationEntity> allNodes) {
        // An empty list, or null, is returned unchanged.
        if (allNodes == null || allNodes.size() < 1) {
            return allNodes;
        }
        List<TaskCenterNavigationEntity> roots = findRoots(allNodes);
        // subtract returns a new collection with the roots removed; the input list is left as it
        // is.
        List<TaskCenterNavigationEntity> notRoots = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(allNodes, roots);
        for (TaskCenterNavigationEntity root : roots) {
            root.setChildren(findChildren(root, notRoots));
        }
        // Only roots are returned. A node whose parent chain does not lead to a root is not
        // attached anywhere and drops out of the result.
        return roots;
    }


    /**
     * 查找序列化后根节点集合
     */
    public List<TaskCenterNavigationEntity> findRoots(List<TaskCenterNavigationEntity> allNodes) {
        List<TaskCenterNavigationEntity> roots = new ArrayList<TaskCenterNavigationEntity>();
        for (TaskCenterNavigationEntity node : allNodes) {
            // A parent id of 0 marks a top-level node.
            if (0 == node.getParentid()) {
                roots.add(node);
            }
        }
        return roots;
    }


    /**
     * 获取序列化后子节点集合
     */
    private List<TaskCenterNavigationEntity> findChildren(TaskCenterNavigationEntity root, List<TaskCenterNavigationEntity> notRoots) {
        List<TaskCenterNavigationEntity> children = new ArrayList<>();
        for (TaskCenterNavigationEntity node : notRoots) {
            // Matching is by equals on the parent id and the candidate's id.
            if (node.getParentid().equals(root.getId())) {
                children.add(node);
            }
        }
        // Removes the matched children before recursing, so each deeper level searches a smaller
        // list. The recursion ends when a level finds no children.
        List<TaskCenterNavigationEntity> notChildren = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(notRoots, children);
        for (TaskCenterNavigationEntity child : children) {
            List<TaskCenterNavigationEntity> tmpChildren = findChildren(child, notChildren);
            child.setChildren(tmpChildren);
        }
        return children;
    }

    /**
     * 获取通用的导航
     *
     * @return 导航内容
     */
    public List<TaskCenterNavigationEntity> getGeneralNavigationNodes() {
        // Base URL for images, built from an empty path; each node appends its own icon path to
        // it.
        String fileServerUrl = UrlService.getImageFullUrl("");
        // The request language is bound to FLOCALEID, so entity names come back in the caller's
        // language.
        String lang = RequestContext.get().getLang().toString();
        List<TaskCenterNavigationEntity> generalNodes = new ArrayList<>();
        TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
        // Tasks to handle: tasks on which the user is a participant, counted per entity number and
        // localized entity name.
        String sql = "select count(*) count,b.fentityName entityname,a.FENTITYNUMBER entitynumber from t_wf_task a " +
                " INNER JOIN t_wf_task_l b on a.fid=b.fid AND b.FLOCALEID = ? " +
                " INNER JOIN t_wf_participant on a.fid=t_wf_participant.ftaskid " +
                "where t_wf_participant.fuserid = ? and a.FISDISPLAY = ? AND a.fendtype != 'mobile' GROUP BY a.FENTITYNUMBER,b.fentityName";
        // Parameter order follows the placeholders: locale, user id, then the display flag.
        Object[] params = new Object[]{lang, uid, "1"};
        toHandleNode.setName(new LocaleString(ResManager.loadKDString("待办任务", "GetTCNavigationTreeDataCmd_1", "bos-wf-engine")));
        toHandleNode.setNumber("wf_task");
        toHandleNode.setImgSrc(fileServerUrl + "private/wf/navigation/toHandle.png");
        toHandleNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/toHandle_L.png");
        // Each child gets the hash of a fixed label as its parent id. This method does not set an
        // id on the parent node itself.
        toHandleNode.setChildren(this.getGeneralChildren(sql, params, "getToHandNavigation", "toHandle".hashCode()));
        generalNodes.add(toHandleNode);

        TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
        // Handled tasks: history task instances assigned to the user that have an end time.
        sql = "SELECT count(*) count,b.fentityName entityname,a.FENTITYNUMBER entitynumber from t_wf_hitaskinst a INNER JOIN t_wf_hitaskinst_l b on a.FID = b.FID AND b.FLOCALEID =? " +
                "where a.FASSIGNEEID=? AND a.FENDTIME is not null and a.FISDISPLAY = ? AND a.fendtype != 'mobile' GROUP BY a.FENTITYNUMBER,b.fentityName";
        params = new Object[]{lang, uid, "1"};
        handledNode.setName(new LocaleString(ResManager.loadKDString("已办任务", "GetTCNavigationTreeDataCmd_2", "bos-wf-engine")));
        handledNode.setNumber("wf_hitaskinst");
        handledNode.setImgSrc(fileServerUrl + "private/wf/navigation/handled11.png");
        handledNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/handled_L.png");
        handledNode.setChildren(this.getGeneralChildren(sql, params, GETGENERALCHILDREN_CONST, "handled".hashCode()));
        generalNodes.add(handledNode);

        TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
        // Applications in progress: top-level executions (FPARENTID 0) started by the user. The
        // locale filter sits in WHERE, not in the join.
        sql = "SELECT count(*) count,b.fentrabillname entityname,a.FENTITYNUMBER entitynumber from t_wf_execution a LEFT JOIN t_wf_execution_l b ON a.fid = b.fid " +
                "WHERE a.FPARENTID=0 AND a.FSTARTUSERID =? AND b.FLOCALEID = ? GROUP BY a.FENTITYNUMBER,b.fentrabillname";
        // The order is user id then locale, matching this query's placeholders; it differs from
        // the neighbouring queries.
        params = new Object[]{uid, lang};
        toApplyNode.setName(new LocaleString(ResManager.loadKDString("在办申请", "GetTCNavigationTreeDataCmd_3", "bos-wf-engine")));
        toApplyNode.setNumber("wf_execution");
        toApplyNode.setImgSrc(fileServerUrl + "private/wf/navigation/toApply.png");
        toApplyNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/toApply_L.png");
        toApplyNode.setChildren(this.getGeneralChildren(sql, params, GETGENERALCHILDREN_CONST, "toApply".hashCode()));
        generalNodes.add(toApplyNode);

        TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
        // Finished applications: ended process instances created by the user, excluding FENDTYPE
        // '20'.
        sql = "SELECT count(*) count,b.fentrabillname entityname,a.FENTITYNUMBER entitynumber from t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.fid = b.fid AND b.FLOCALEID = ? " +
                "WHERE a.FCREATORID =? AND a.FENDTIME is not NULL AND FENDTYPE <> '20' GROUP BY a.FENTITYNUMBER,b.fentrabillname";
        params = new Object[]{lang, uid};
        applyedNode.setName(new LocaleString(ResManager.loadKDString("已办申请", "GetTCNavigationTreeDataCmd_4", "bos-wf-engine")));
        applyedNode.setNumber("wf_hiprocinst");
        applyedNode.setImgSrc(fileServerUrl + "private/wf/navigation/applyed.png");
        applyedNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/applyed_L.png");
        applyedNode.setChildren(this.getGeneralChildren(sql, params, GETGENERALCHILDREN_CONST, "applyed".hashCode()));
        generalNodes.add(applyedNode);

        return generalNodes;
    }

    /**
     * 获取流转导航
     *
     * @return 导航内容
     */
    private List<TaskCenterNavigationEntity> getTransferNavigationNodes() {
        List<TaskCenterNavigationEntity> entitys = new ArrayList<>();
        TaskCenterNavigationEntity entity = new TaskCenterNavigationEntityImpl();
        // The label comes from a localized format template filled with the configured transfer
        // name.
        entity.setName(new LocaleString(String.format(ResManager.loadKDString("我的%s", "GetTCNavigationTreeDataCmd_5", "bos-wf-engine"), WfConfigurationUtil.getTransferName())));
        entity.setNumber("transfer");

        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) count from t_wf_task a WHERE a.fid in (");
        // Counts tasks whose ids appear in the handle log as transfers recorded for this owner,
        // excluding fendtype 'mobile'.
        sql.append("SELECT ftaskId FROM t_wf_taskhandlelog l WHERE l.FOWNERID = ? AND l.ftype = 'transfer' ) AND a.fendtype != 'mobile' ");
        Object[] params = new Object[]{uid};
        // Stays 0 when the aggregate query returns no row.
        int count = 0;
        try (DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql.toString(), params)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger(COUNT);
            }
        }
        entity.setCount(count);
        entitys.add(entity);
        return entitys;
    }


    /**
     * 获取业务类型的子节点
     *
     * @param sql      查询sql
     * @param params   参数
     * @param queryKey sql描述
     * @param parentid 父节点id
     * @return 业务类型子节点
     */
    public List<TaskCenterNavigationEntity> getGeneralChildren(String sql, Object[] params, String queryKey, long parentid) {
        List<TaskCenterNavigationEntity> navigationChildren = new ArrayList<>();
        // queryKey is only the label passed to DB.queryDataSet; sql and params define what is
        // fetched.
        try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();
                Row row = iter.next();
                // Each result row becomes one leaf node, holding that row's entity name, number
                // and count under the given parent id.
                child.setParentid(parentid);
                child.setName(new LocaleString(row.getString("entityname")));
                child.setNumber(row.getString("entitynumber"));
                child.setCount(row.getInteger(COUNT));
                navigationChildren.add(child);
            }
        }
        return navigationChildren;
    }


}

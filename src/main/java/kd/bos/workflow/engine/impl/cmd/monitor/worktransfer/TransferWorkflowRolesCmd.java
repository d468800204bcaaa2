/*
 * Transfers a user's workflow role entries to one or more receivers by rewriting and adding rows
 * in t_wf_roleentry. execute first calls verifyParams, which keeps only enabled receivers and
 * narrows roleIds to the roles where the transferring user has an entry, then records each role's
 * existing user and org pairs. The inherited batch query then selects the transferring user's
 * entries in those roles, and handleResult turns each row into an update that gives the entry to
 * the first receiver, plus inserts for the other receivers. The collected statements are
 * registered with the role entity manager, a transfer log is written for each role, and a map with
 * status, title and details is returned.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

/**
 * 该类为工作流角色移交服务类
 */
public class TransferWorkflowRolesCmd extends AbstractBatchQueryCmd<Map<String, String>> {
    /**
     * 角色Id串
     */
    private String roleIds;
    /**
     * 角色分录Id串
     */
    private String roleEntryIds;
    /**
     * 待移交用户
     */
    private String transferId;
    /**
     * 接收人
     */
    private String receiverIds;

    /**
     * Created lazily by createUpdateParamsList; each element is {new user id, entry id}, matching
     * the two placeholders of the update statement.
     */
    private List<Object[]> updateParamsList;// 更新操作参数列表

    /**
     * Created lazily by createInsertParamsList; each element holds seven values in the column
     * order of the insert statement (fid, fentryid, fseq, forg, fuser, falternatetype,
     * falternateuser).
     */
    private List<Object[]> insertParamsList;// 插入操作参数列表

    /**
     * Cache behind getTotal; verifyParams sets it to null so that it is rebuilt from the narrowed
     * roleIds.
     */
    private Set<String> roleIdsSet; // 角色IDset

    /**
     * Snapshot of each role's entries taken before any insert is built, keyed by role id; roles
     * with no entries have no key.
     */
    private Map<Long, List<Map<String, Long>>> roleUserOrgs = new HashMap<>(); // 角色对应的用户和组织对应关系

    private static final String USERID = "userId";

    private static final String ORGID = "orgId";

    /**
     * Set by createUpdateParamsList only when an update is queued, so it stays 0 when the
     * receivers include the transferring user.
     */
    private Long hasUpdateUserId = 0L;// 已更新的接收人，该接收人不再插入
    
    /**
     * Number of distinct role IDs requested, counted before verifyParams drops the roles the user
     * does not belong to.
     */
    private int totalCount;

    /**
     * Leaves roleEntryIds null, so isEntryExcluded excludes nothing and every entry of the
     * transferring user in the given roles is handled.
     */
    public TransferWorkflowRolesCmd(String roleIds, String transferId, String receiverIds) {
        this.roleIds = roleIds;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    public TransferWorkflowRolesCmd(String roleIds, String roleEntryIds, String transferId, String receiverIds) {
        this.roleIds = roleIds;
        this.roleEntryIds = roleEntryIds;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> results = new HashMap<>(3);
        results.put("status", "success");
        // 先验证传入的参数并获取只属于当前移交用户的角色Id
        String message;
        // Catching Throwable also covers the NumberFormatException that Long.parseLong throws on a
        // non-numeric receiver ID; the caller then gets status paramError with only that message
        // as details.
        try {
            message = verifyParams();
        } catch (Throwable e) {
            results.put("status", "paramError");
            results.put("details", e.getMessage());
            return results;
        }

        StringBuilder details = new StringBuilder();
        // At this point roleIds holds only the roles that matched, so empty means no requested
        // role had an entry for the transferring user, and every role is reported as failed.
        if (WfUtils.isEmpty(roleIds)) {
            results.put("status", "false");
            results.put("title", String.format(
                ResManager.loadKDString("移交%1$s条涉及的工作流角色，成功%2$s条，失败%3$s条。", "TransferWorkflowRolesCmd_0", "bos-wf-engine"),
                totalCount, 0, totalCount));
            details.append(ResManager.loadKDString("失败原因：\r\n", "TransferWorkflowRolesCmd_1", "bos-wf-engine"))
                .append(message);
            results.put("details", details.toString());
            return results;
        }
        
        int updateCount = 0;
        // getTotal rebuilds the set from the narrowed roleIds, so the success count counts kept
        // roles, not requested ones.
        Collection<String> totalCollection = getTotal();
        if (totalCollection != null && !totalCollection.isEmpty()) {
            updateCount = totalCollection.size();
        }
        // 首先初始化角色对应的用户和组织
        initRoleUserOrgs(commandContext);

        // Must come after initRoleUserOrgs because createInsertParamsList, reached through
        // handleResult, reads roleUserOrgs to skip receivers that already hold the same org in the
        // role.
        super.execute(commandContext);

        StringBuilder resultsb = new StringBuilder();
        String title = "";
        // Both batch methods only register statements on the role entity manager; any exception
        // raised here or in the log insert is caught below and turns the status to false.
        try {
            // 批量更新
            batchUpdateRole(commandContext, updateParamsList, 5000);
            // 批量插入
            batchInsertRoles(commandContext, insertParamsList, 5000);
            // 插入到移交日志表
            insertWorksTransferLog(commandContext);
            title = String.format(
                ResManager.loadKDString("移交%1$s条涉及的工作流角色，成功%2$s条，失败%3$s条。", "TransferWorkflowRolesCmd_0", "bos-wf-engine"),
                totalCount, updateCount, totalCount - updateCount);
        } catch (Exception e) {
            title = String.format(
                ResManager.loadKDString("移交%1$s条涉及的工作流角色，成功%2$s条，失败%3$s条。", "TransferWorkflowRolesCmd_0", "bos-wf-engine"),
                updateCount, 0, updateCount);
            resultsb.append(e.getMessage()).append("\r\n");
            results.put("status", "false");
            logger.info("移交涉及的工作流角色失败，原因：" + WfUtils.getExceptionStacktrace(e));
        }

        if (resultsb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因：\r\n", "TransferWorkflowRolesCmd_1", "bos-wf-engine"))
                .append(resultsb);
        }
        // The per-role mismatch messages from verifyParams are shown only when no exception
        // occurred; otherwise the exception text alone forms the details.
        if (WfUtils.isNotEmptyString(message) && resultsb.length() <= 0) {
            details
                .append(ResManager.loadKDString("失败原因：\r\n", "TransferProcessDefinitionCmd_1", "bos-wf-engine"))
                .append(message);
        }

        // Overwrites the earlier status, so partial role mismatches still give success as long as
        // nothing was thrown.
        results.put("status", resultsb.length() <= 0 ? "success" : "false");
        results.put("title", title);
        results.put("details", details.toString());
        return results;
    }
    
    private String verifyParams() {
        if (WfUtils.isEmpty(roleIds)) {
            throw new KDBizException(
                ResManager.loadKDString("传入的工作流角色不能为空。", "TransferWorkflowRolesCmd_4", "bos-wf-engine"));
        }

        if (WfUtils.isEmpty(transferId)) {
            throw new KDBizException(
                ResManager.loadKDString("传入的待移交用户不能为空。", "TransferWorkflowRolesCmd_5", "bos-wf-engine"));
        }

        if (WfUtils.isEmpty(receiverIds)) {
            throw new KDBizException(ResManager.loadKDString("传入的接收人不能为空。", "TransferWorkflowRolesCmd_6", "bos-wf-engine"));
        } else {
            String[] receiverIdArr = receiverIds.split(",");
            Set<Long> userIds = new HashSet<>(receiverIdArr.length);
            for (String receiverId : receiverIdArr) {
                userIds.add(Long.parseLong(receiverId));
            }
            QFilter userIdIn = new QFilter("id", "in", userIds);
            QFilter personEnable = new QFilter("enable", "=", Boolean.TRUE);
            QFilter userEnable = new QFilter("isforbidden", "=", Boolean.FALSE);
            DynamicObjectCollection userDoc =
                QueryServiceHelper.query("bos_user", "id", new QFilter[] {userIdIn, personEnable, userEnable});
            // receiverIds is replaced by the IDs the query returned, so disabled or forbidden
            // users are dropped without notice, and "first receiver" later means the first ID in
            // this joined list.
            receiverIds = userDoc.stream().map(dyn -> dyn.getString("id")).collect(Collectors.joining(","));
            if (WfUtils.isEmpty(receiverIds)) {
                throw new KDBizException(
                    ResManager.loadKDString("请传入有效的接收人参数。", "TransferWorkflowRolesCmd_7", "bos-wf-engine"));
            }
        }
        // 验证传入的角色和移交用户是否符合
        List<String> roleIds = new ArrayList<>(getTotal());
        totalCount = roleIds.size();
        
        String sql = createSQL(roleIds);
        Object[] params = createParameter(roleIds);
        // routeKey comes from the base class; when it is empty the default workflow route is used.
        DBRoute route = WfUtils.isEmpty(routeKey) ? DBRoute.workflow : DBRoute.of(routeKey);

        Map<String, String> roleId2UserId = new HashMap<>(totalCount);

        // One statement covers all requested roles, with the transferring user's ID as the first
        // parameter, as laid out by createSQL and createParameter.
        DataSet ds = DB.queryDataSet("wf.engine." + this.getClass().getSimpleName(), route, sql, params);
        try {
            for (Row row : ds) {
                Long roleId = row.getLong("fid");
                Long userId = row.getLong("fuser");
                // 当前移交的用户在角色信息分录中存在，添加到roleId2UserId
                roleId2UserId.put(roleId.toString(), userId.toString());
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        String msg1 = ResManager.loadKDString("工作流角色“%1$s”不存在，或者待移交用户没有涉及工作流角色“%2$s”，不能移交。", "TransferWorkflowRolesCmd_8",
            "bos-wf-engine");
        StringJoiner message = new StringJoiner("\r\n");

        StringJoiner roleIdJoiner = new StringJoiner(",");
        for (String roleId : roleIds) {
            String userId = roleId2UserId.get(roleId);
            if (userId == null) {
                // The role ID is passed twice because the message has two placeholders, one for a
                // missing role and one for a role the user is not in.
                message.add(String.format(msg1, roleId, roleId));
            } else {
                roleIdJoiner.add(roleId);
            }
        }
        this.roleIds = roleIdJoiner.toString();
        roleIdsSet = null;
        if (message.length() > 0) {
            return message.toString();
        } else {
            return "";
        }
    }

    /**
     * 初始化角色中的用户和组织
     * 
     * @param commandContext
     */

    private void initRoleUserOrgs(CommandContext commandContext) {
        // roleIdsSet was rebuilt by getTotal in execute, so only the roles kept by verifyParams
        // are loaded.
        Set<Long> roleIdz = new HashSet<>(roleIdsSet.size());
        for (String roleId :roleIdsSet){
            roleIdz.add(Long.parseLong(roleId));
        }

        List<RoleEntity> roleEntities = commandContext.getRoleEntityManager()
            .findByQueryFilters(new QFilter[] {new QFilter("id", "in", roleIdz)});
        for (RoleEntity roleEntity : roleEntities) {
            Long roleId = roleEntity.getId();
            DynamicObjectCollection users = roleEntity.getRoleEntry();
            // A role with no entries gets no key, and createInsertParamsList then treats every
            // receiver as not yet present.
            if (users == null || users.isEmpty()) {
                continue;
            }
            List<Map<String, Long>> userInfos = new ArrayList<>();
            for (DynamicObject user : users) {
                Map<String, Long> userInfo = new HashMap<>();
                userInfo.put(USERID, user.getLong("user_id"));
                userInfo.put(ORGID, user.getLong("org_id"));
                userInfos.add(userInfo);
            }
            roleUserOrgs.put(roleId, userInfos);
        }
    }

    /**
     * 更新表用户角色中的用户
     * 
     * @param commandContext
     * @param paramsList
     */
    private void batchUpdateRole(CommandContext commandContext, List<Object[]> paramsList, Integer batchCount) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Each matched entry is given to the first receiver, and fuserposition is reset to 0 along
        // the way.
        String batchSql = "update t_wf_roleentry set fuser = ? , fuserposition = 0 where fentryid = ?";
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
        commandContext.getRoleEntityManager().addBatchSQLInfo(batchSQLInfo);
    }

    /**
     * 执行批量插入SQL语句
     * 
     */
    private void batchInsertRoles(CommandContext commandContext, List<Object[]> insertParamsList, int batchCount) {
        if (insertParamsList == null || insertParamsList.isEmpty()) {
            return;
        }
        // createInsertParamsList adds rows only when there are at least two receivers, so this
        // check agrees with it and keeps a lone receiver from being inserted next to its own
        // update.
        if (!WfUtils.isEmpty(receiverIds) && receiverIds.split(",").length > 1) {
            // 多个接收人才需要插入数据
            StringBuilder batchSql = new StringBuilder();
            batchSql.append(
                "insert into t_wf_roleentry(fid,fentryid,fseq,forg,fuser,falternatetype,falternateuser) values (?,?,?,?,?,?,?)");
            BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList, batchCount);
            commandContext.getRoleEntityManager().addBatchSQLInfo(batchSQLInfo);
        }
    }

    /**
     * 插入移交日志表
     * 
     * @param commandContext
     */
    private void insertWorksTransferLog(CommandContext commandContext) {
        // One log row per kept role, recording the transferring user and the whole filtered
        // receiver list.
        for (String roleId : roleIdsSet) {
            commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(transferId),
                receiverIds, 0L, 0L, Long.valueOf(roleId), "", "role");
        }
    }

    /**
     * 根据查询结果，创建批量更新和插入的参数
     * 
     * @param row
     */
    @Override
    protected void handleResult(Map<String, String> ret, Row row) {
        // Update parameters are built before insert parameters because createUpdateParamsList sets
        // hasUpdateUserId, which createInsertParamsList reads to avoid inserting the receiver that
        // just took over the entry.
        createUpdateParamsList(row);
        createInsertParamsList(row);
    }

    /**
     * 创建更新的参数列表
     * 
     * @param row
     */
    private void createUpdateParamsList(Row row) {
        Long updateUserId = 0L;
        if (!WfUtils.isEmpty(receiverIds)) {
            // 获取第一个接收人
            updateUserId = Long.valueOf((receiverIds.split(","))[0]);
        }
        Long entryId = row.getLong("fentryid");
        // When roleEntryIds is given, only entries whose ID is listed in it are updated.
        if (isEntryExcluded(entryId)) {
            return;
        }
        if (updateParamsList == null) {
            updateParamsList = new ArrayList<>();
        }
        // 如果接收人中存在待移交的用户，就不更新了
        if (!WfUtils.isEmpty(updateUserId) && !WfUtils.isEmpty(entryId)
            && !Arrays.asList(receiverIds.split(",")).contains(transferId)) {
            hasUpdateUserId = updateUserId;
            updateParamsList.add(new Object[] {updateUserId, entryId});
        }
    }

    /**
     * 创建插入的参数列表
     * 
     * @param row
     */
    private void createInsertParamsList(Row row) {
        // The same roleEntryIds filter as the update path, so an entry is either handled by both
        // paths or by neither.
        if (WfUtils.isEmpty(receiverIds) || isEntryExcluded(row.getLong("fentryid"))) {
            return;
        }
        String[] receiverIdsArray = receiverIds.split(",");
        int length = receiverIdsArray.length;
        // 如果只有一个接收人，以上方法已经将其更新，不需要插入了
        if (length > 1) {
            if (insertParamsList == null) {
                insertParamsList = new ArrayList<>(length);
            }
            // 获取角色信息字段的值
            Long roleId = row.getLong("fid");
            // One new ID is drawn per receiver, indexed like receiverIdsArray; IDs for skipped
            // receivers are simply left unused.
            long[] entryIds = ORM.create().genLongIds("wf_role", length);
            int seq = 0;
            if (row.getInteger("fseq") != null) {
                seq = row.getInteger("fseq");
            }
            Long orgId = 0L;
            if (!WfUtils.isEmpty(row.getLong("forg"))) {
                orgId = row.getLong("forg");
            }
            String alternateType = row.getString("falternatetype");
            Long alternateUserId = 0L;
            if (!WfUtils.isEmpty(row.getLong("falternateuser"))) {
                alternateUserId = row.getLong("falternateuser");
            }

            // 遍历接收人，依次添加参数
            for (int i = 0; i < length; i++) {
                // 需要选择的接收人，原用户不需要添加
                Long insertUserId = Long.valueOf(receiverIdsArray[i]);
                // 判断是否在原用户中存在
                boolean exist = false;
                List<Map<String, Long>> list = roleUserOrgs.get(roleId);
                if (list != null && !list.isEmpty()) {
                    for (Map<String, Long> map : list) {
                        if (insertUserId != null && insertUserId.equals(map.get(USERID))) {
                            // A receiver counts as present only when both the user and the org
                            // match; the same user under another org in the role still gets a new
                            // entry.
                            if (orgId != null && map.get(ORGID).equals(orgId)) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                // 如果已经存在，只添加不存在的用户
                // 如果已经更新了第一个接收人，就不需要添加了
                if (!exist && !hasUpdateUserId.equals(insertUserId)) {
                    Object[] param =
                        new Object[] {roleId, entryIds[i], seq, orgId, insertUserId, alternateType, alternateUserId};
                    insertParamsList.add(param);
                }
            }
        }
    }

    /**
     * Example: roleEntryIds "200,201" excludes entry 202 but keeps 200; a null or empty
     * roleEntryIds excludes nothing.
     */
    private boolean isEntryExcluded(Long entryId) {
        return WfUtils.isNotEmpty(roleEntryIds)
            && !Arrays.asList(roleEntryIds.split(",")).contains(String.valueOf(entryId));
    }

    /**
     * 构造SQL传入的参数，第一个参数为待移交用户
     * 
     * @param subList
     * @return
     */
    @Override
    protected Object[] createParameter(List<String> subList) {
        // Slot 0 is the transferring user for the "fuser = ?" placeholder, and the role IDs fill
        // the IN list in the same order as createSQL writes its placeholders.
        Object[] params = new Object[subList.size() + 1];
        params[0] = Long.parseLong(transferId);
        int i = 1;
        for (String t : subList) {
            params[i] = Long.parseLong(t);
            i++;
        }
        return params;
    }

    /**
     * 构造执行的sql文本
     * 
     * @param subList
     * @return
     */
    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select fid,fentryid,fseq,forg,fuser,falternatetype,falternateuser from t_wf_roleentry ");

        // Restricting rows to the transferring user means only that user's entries are updated or
        // copied.
        sql.append("where fuser = ?");

        sql.append(" and fid in (");
        int length = subList.size();
        // For three role IDs this builds "fid in ( ?, ?, ?)", one placeholder per element, so the
        // count must match createParameter.
        for (int i = 0; i < length; i++) {
            sql.append(" ?");
            if (i != (length - 1)) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }

    /**
     * 获取要移交的全部角色ID
     * 
     * @return
     */
    @Override
    protected Collection<String> getTotal() {
        if (roleIdsSet == null) {
            // The set is built on the first call after it is cleared, from roleIds as it is then.
            // verifyParams clears it after narrowing roleIds, so it is rebuilt from the kept IDs.
            // Later reads return the cached set.
            roleIdsSet = new HashSet<>(roleIds.split(",").length);

            // Elements stay as the raw strings between commas, so surrounding spaces would break
            // the later Long.parseLong calls.
            roleIdsSet.addAll(Arrays.asList(roleIds.split(",")));
        }
        return roleIdsSet;
    }

    @Override
    protected Map<String, String> createRet() {
        // handleResult never writes to this map, and execute builds and returns its own result
        // map.
        return new HashMap<>();
    }
}

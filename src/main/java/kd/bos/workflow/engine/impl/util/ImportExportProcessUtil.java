/*
 * Moves workflow data between systems: on import it remaps exported category ids, creates missing
 * process categories, key auditors, roles and shared base data, and records how each exported
 * resource maps to the newly imported one; on export it collects the base data that a model or
 * scheme refers to. Import helpers skip exported rows whose id already exists, mark the rest and
 * their child collections dirty, and then save them or insert them through the managers of a
 * CommandContext. Export helpers scan BPMN JSON text or a parsed BpmnModel for ids or numbers,
 * turn the matches into primary-key sets, and load full objects into a caller-supplied list
 * through addDynamicObjects. The methods share only the static logger and the field-name
 * constants.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ImportExportProcessUtil {
    
    /**
     * Used for the warning logged when a category remap fails and for the error logged when
     * resource JSON cannot be parsed; in both cases the method falls back to its default result.
     */
    private static Log logger = LogFactory.getLog(ImportExportProcessUtil.class);
    
    /**
     * Child collection of per-language text rows. Import marks these rows dirty, and clears their
     * pkid where the parent gets a new key, so that they are saved along with the parent.
     */
    private static final String MULTILANGUAGETEXT = "multilanguagetext";
    /**
     * Column list for queries that only need the key and the number to match exported references.
     */
    private static final String IDNUMBER = "id,number";
    private static final String NUMBER = "number";
    //角色规则
    private static final String NUMBERDIMENSION = "numberdimension";
    private static final String DIMENSION = "dimension";
    private static final String MULILANGDIMENSION = "mulilangdimension";
    
    //如果根据分类id查找时的数据为历史数据,根据分类编码来重新寻找对应的分类id(兼容处理)
    public static Map<String, Object> getNewCategoryIdByMigrated(long categoryId, List<DynamicObject> categoryList, String key, String ref) {
        // The result always holds "id". "name" is added only when a different local category is
        // chosen. It starts as the incoming id, so every early return and the failure path give
        // back the id unchanged.
        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("id", categoryId);
        if(categoryId == 0 || CollectionUtil.isEmpty(categoryList))
            return result;
        try {
            // The parent column differs by category entity: template categories use parent,
            // process categories use parentid, and any other key falls back to id, which makes the
            // parent comparisons below compare ids.
            String parentkey = "id";
            if("wf_proctemplatecategory".equals(key)) {
                parentkey = "parent";
            } else if("wf_processcagetory".equals(key)) {
                parentkey = "parentid";
            }
            
            String category_number = "";
            // The number comes from the exported list, not from the database. If the id is not in
            // that list, the number stays empty and the id is returned as it is.
            for (DynamicObject  category : categoryList) {
                if (category.getLong("id") == categoryId){
                    category_number = category.getString("number");
                    break;
                }
            }
            
            if(StringUtils.isEmpty(category_number)){
                result.put("id", categoryId);
                return result;
            }
            // Loads the row with the same id together with every row sharing the number, with
            // multi-language names, so the next loop can tell whether the exported id still exists
            // locally.
            QFilter filter = new QFilter("id", "=", categoryId) 
                    .or(new QFilter("number", "=",category_number));
            ORM orm = ORM.create();
            orm.hint().setLoadMultiLang(true);
            DynamicObjectCollection categorys = orm.query(key, "id,number,name,"+parentkey, new QFilter[] { filter });
            if(categorys == null || categorys.size() == 0){
                result.put("id", categoryId);
                return result;
            }
            // When the exported id exists locally it is kept; a remap only happens when the id is
            // gone and some local rows share its number.
            for (DynamicObject category : categorys) {
                long ori_id = category.getLong("id");
                if (ori_id == categoryId) {
                    result.put("id", categoryId);
                    return result;
                }
            }
            String ref_number = "";
            long ref_parentid = 0;
            // The ref JSON holds referencedProcBaseDatas, which has an array under the entity key
            // with idLong, parentId and parentNumber for each exported category. If no entry
            // matches, ref_parentid stays 0 and ref_number stays empty.
            JSONObject jsonObject = JSONObject.parseObject(ref);
            JSONObject refObj = jsonObject.getJSONObject("referencedProcBaseDatas");
            JSONArray refProcArray = refObj.getJSONArray(key);
            if(refProcArray != null){
                for(Object o : refProcArray){
                    JSONObject refProcObj = (JSONObject)o;
                    long ref_id = refProcObj.getLong("idLong");
                    if(ref_id == categoryId){
                        ref_parentid = refProcObj.getLong("parentId");
                        ref_number = refProcObj.getString("parentNumber");
                        break;
                    }
                }
            }
            // The first same-number candidate whose local parent id equals the exported parent id
            // wins. For example, if exported category 5 sat under parent 100 and local rows with
            // its number sit under 100 and 200, the row under 100 is returned.
            for(DynamicObject category : categorys){
                long ori_parentid = category.getLong(parentkey);
                if(ref_parentid==ori_parentid){
                    result.put("id", category.getLong("id"));
                    result.put("name", category.getLocaleString("name"));
                    return result;
                }
            }
            //若以上过程未找到，再用父id对应父编码与当前父编码进行比较获取
            Map<Long,DynamicObject> map = new HashMap<Long,DynamicObject>();
            for(DynamicObject category : categorys) {
                long parentId = category.getLong(parentkey);
                map.put(parentId, category);
            }
            // Loads the numbers of those parents. The candidate whose parent number equals the
            // exported parent number is taken; otherwise the first candidate from the earlier
            // query is used.
            DynamicObjectCollection categoryparents = QueryServiceHelper.query(key, "id,number", new QFilter[] { new QFilter("id", "in", map.keySet())});
            DynamicObject category = categorys.get(0);
            for (DynamicObject catparent : categoryparents) {
                if(ref_number.equals(catparent.getString("number"))){
                    category = map.get(catparent.getLong("id"));
                    break;
                }
            }
            result.put("id", category.getLong("id"));
            result.put("name", category.getLocaleString("name"));
            return result;
        } catch (Exception e) {
            // Any failure, such as unparsable ref JSON or a missing referencedProcBaseDatas node,
            // is only logged, and the original id is returned.
            logger.warn("流程分类引用信息替换异常", e);
        }
        return result;
    }
    
    /**
     * Finds or creates the category an imported process belongs under. One exported row is treated
     * as a cloud; two rows are treated as a cloud plus an application. It falls back to root
     * category 10000 when data is missing or the cloud is not present locally. It reuses a
     * category already bound to an application id and otherwise inserts one. It returns the
     * deepest category it could resolve.
     */
    public static ProcessCategoryEntity insertProcessCategoryIfNeed(CommandContext commandContext, List<DynamicObject> procateDynamicObjects) {
        //默认根节点ID是10000
        Long rootCategoryId = 10000L;
        // The root is fetched before any check so that every fallback branch can return it.
        ProcessCategoryEntity defProcessCategory = commandContext.getProcessCategoryEntityManager().findById(rootCategoryId);
        if (procateDynamicObjects == null || procateDynamicObjects.isEmpty()) {
            logger.warn("类别信息为空或条目不符，默认返回根类别！");
            return defProcessCategory;
        }
        
        String cloudFormId = "bos_devportal_bizcloud";
        String appFormId = "bos_devportal_bizapp";
        ProcessCategoryEntity processCategory = null;
        
        // 类别只有1条时按云处理
        if (procateDynamicObjects.size() == 1) {
            // With a single row, only the cloud form is checked for the id; the application form
            // is never consulted.
            String appId = procateDynamicObjects.get(0).getString("applicationid");
            
            // An application id of "0" counts as absent, the same as an empty one.
            if (WfUtils.isEmpty(appId) || "0".equals(appId)) {
                logger.debug("类别的应用ID为空，默认导入到根类别节点下！");
                return defProcessCategory;
            }
            
            if (!QueryServiceHelper.exists(cloudFormId, appId)) {
                logger.debug(String.format("不存在ID为 %s 的云，默认导入到根类别节点下！",appId));
                return defProcessCategory;
            }
            
            // A category already bound to this application id is reused, so importing the same
            // package again does not add another category.
            processCategory = getProcateByApplicationId(commandContext, appId);
            
            if (processCategory == null) {
                // The new category keeps the exported row's parentid as it is, because
                // insertProcessCategory copies that field directly.
                processCategory = insertProcessCategory(commandContext,procateDynamicObjects.get(0));
            }
            return processCategory;

        } else {

            DynamicObject cloudDyn;
            DynamicObject appDyn;
            // Of the two rows, the one flagged isleaf is the application and the other is the
            // cloud. Only the first two rows are read; any further rows are ignored.
            if (procateDynamicObjects.get(0).getBoolean("isleaf")) {
                cloudDyn = procateDynamicObjects.get(1);
                appDyn = procateDynamicObjects.get(0);
            } else {
                cloudDyn = procateDynamicObjects.get(0);
                appDyn = procateDynamicObjects.get(1);
            }
            
            // These application ids are checked against the cloud form and the app form
            // respectively.
            String cloudApplicationId = cloudDyn.getString("applicationid");
            String appApplicationId = appDyn.getString("applicationid");
            
            //判断云是否存在
            if (!QueryServiceHelper.exists(cloudFormId, cloudApplicationId)) {
                // An unknown cloud sends the import to the root, and the application row is not
                // looked at.
                return defProcessCategory;
            } 
            
            //判断云的类别是否存在，不存在则新建
            processCategory = getProcateByApplicationId(commandContext, cloudApplicationId);
            // From here on processCategory is non-null, either found or newly inserted, so it can
            // serve as the application's parent.
            if (processCategory == null) {
                processCategory = insertProcessCategory(commandContext,cloudDyn);
            }
            
            //判断应用是否存在
            if (!QueryServiceHelper.exists(appFormId, appApplicationId)) {
                // When the application does not exist locally, the cloud category is the deepest
                // level that can be resolved.
                return processCategory;
            } else {
                //判断应用的类别是否存在，不存在则新建
                ProcessCategoryEntity appProcessCategory = getProcateByApplicationId(commandContext, appApplicationId);
                if (appProcessCategory == null) {
                    // The application row is re-parented under the local cloud category, and its
                    // id is cleared so the insert does not reuse the exported key. Its language
                    // rows lose their pkid and are marked dirty so they are written as new rows.
                    appDyn.set("parentid", processCategory.getId());
                    appDyn.set("id", null);
                    
                    DynamicObjectCollection multilanguagetextcols = appDyn.getDynamicObjectCollection(MULTILANGUAGETEXT);
                    if (multilanguagetextcols != null) {
                        for (DynamicObject multilanguagetext : multilanguagetextcols) {
                            multilanguagetext.set("pkid", null);
                            multilanguagetext.getDataEntityState().setDirty(true);
                        }
                    }
                    
                    appProcessCategory = insertProcessCategory(commandContext,appDyn);
                }
                
                // Returns either the application category that already existed or the one just
                // inserted.
                return appProcessCategory;
            }
        } 
    }
    
    /**
     * Returns null when no category is bound to the application id; callers treat null as a signal
     * to insert one.
     */
    private static ProcessCategoryEntity getProcateByApplicationId(CommandContext commandContext,
            String applicationId) {
        return commandContext.getProcessCategoryEntityManager()
                .getProcessCategoryByApplicationId(applicationId);
    }
    
    /**
     * Builds a category from an exported row by copying name, number, description, leaf flag,
     * application id, parent id and process type. No id is copied from the row. The inserted
     * entity is returned so that callers can use its id as a parent.
     */
    private static ProcessCategoryEntity insertProcessCategory(CommandContext commandContext,
            DynamicObject pcDynamicObject) {
        ProcessCategoryEntity entity = new ProcessCategoryEntityImpl();
        entity.setILocaleStringName(pcDynamicObject.getLocaleString("name"));
        entity.setNumber(pcDynamicObject.getString(NUMBER));
        // The plain description is set first and is replaced by the localized one only when that
        // is non-empty.
        entity.setDescription(pcDynamicObject.getString("description"));
        ILocaleString desc = pcDynamicObject.getLocaleString("description");
        if (WfUtils.isNotEmpty(desc)) {
            entity.setILocaleStringDescription(desc);
        }
        entity.setLeaf(pcDynamicObject.getBoolean("isleaf"));
        entity.setApplicationId(pcDynamicObject.getString("applicationid"));

        entity.setParentId(pcDynamicObject.getLong("parentid"));
        entity.setProcessType(pcDynamicObject.getString("processtype"));
        
        commandContext.getProcessCategoryEntityManager()
                .insert(entity);
        return entity;
    }
    
    /**
     * Inserts each exported key auditor whose id is not yet in wf_keyauditor, keeping the exported
     * id. Auditors that already exist are skipped, not updated. A null or empty list does nothing.
     */
    public static void insertKeyAuditors(CommandContext commandContext, List<DynamicObject> keyAuditors) {
        if (keyAuditors == null || keyAuditors.isEmpty()) {
            return;
        }
        for (DynamicObject keyAuditor : keyAuditors) {
            // One existence query is made per auditor, keyed on the exported id.
            boolean isExist = QueryServiceHelper.exists("wf_keyauditor", new QFilter[] { new QFilter("id", "=",keyAuditor.get("id")) });
            if (!isExist) {
                KeyAuditorEntity keyAuditorEntity = commandContext.getKeyAuditorEntityManager().create();
                keyAuditorEntity.setId(keyAuditor.getLong("id"));
                keyAuditorEntity.setNumber(keyAuditor.getString(NUMBER));
                keyAuditorEntity.setName(keyAuditor.getLocaleString("name"));
                keyAuditorEntity.setOrgUnit(keyAuditor.getLong("orgunit_id"));
                // Both the create and modify times take the engine clock's current time rather
                // than any exported value.
                keyAuditorEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
                keyAuditorEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
                keyAuditorEntity.setDescription(keyAuditor.getLocaleString("description"));
                commandContext.getKeyAuditorEntityManager().insert(keyAuditorEntity);

                // Entry rows in the keyauditor collection are marked dirty but, unlike role
                // entries, keep their ids. They are attached to the entity after the insert call.
                DynamicObjectCollection roleentryCols = keyAuditor.getDynamicObjectCollection("keyauditor");
                if (roleentryCols != null) {
                    for (DynamicObject roleentry : roleentryCols) {
                        roleentry.getDataEntityState().setDirty(true);
                    }
                }
                //分录标记为脏数据后设置到实体
                keyAuditorEntity.setKeyAudit(keyAuditor.getDynamicObjectCollection("keyauditor"));
            }
        }
    }
    
    /**
     * Inserts each exported role whose id is not yet in wf_role, keeping the exported id. The
     * manager becomes the current request user, the use count restarts at 0, and the role type
     * defaults to user when it is missing. Existing roles are left untouched.
     */
    public static void insertRoles(CommandContext commandContext, List<DynamicObject> roles) {
        if (roles == null || roles.isEmpty()) {
            return;
        }

        for(DynamicObject role : roles) {
            boolean isExist = QueryServiceHelper.exists("wf_role", new QFilter[] {new QFilter("id", "=", role.get("id"))});
            if (!isExist) {
                RoleEntity roleEntity = commandContext.getRoleEntityManager().create();
                // The role dimension string is parsed by WfRoleDimensionUtil into the list of
                // dimensions whose entry values are re-resolved below.
                String roleDimension = role.getString("roledimension");
                
                roleEntity.setId(role.getLong("id"));
                roleEntity.setNumber(role.getString(NUMBER));
                roleEntity.setName(role.getString("name"));
                roleEntity.setRoleDimension(role.getString("roledimension"));
                roleEntity.setOrgUnit(role.getLong("orgunit_id"));
                roleEntity.setManager(RequestContext.get().getCurrUserId());
                roleEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
                roleEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
                roleEntity.setUseCount(0);
                roleEntity.setDescription(role.getString("description"));
                roleEntity.setRoleType(Optional.ofNullable(role.getString("roleType")).orElseGet(() -> "user"));
                DynamicObjectCollection roleentryCols = role.getDynamicObjectCollection("roleentry");
                
                // Each dimension's values in the entries are matched by number against local base
                // data, so that entries end up holding local ids and names. Rows without a number,
                // or whose number is not found, are cleared.
                if(WfUtils.isNotEmpty(roleDimension) && roleentryCols != null) {
                    // The parsed map is expected to contain a List<RoleDimension> under
                    // "dimensions"; the cast is unchecked.
                    Map<String,Object> rdMap = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
                    List<RoleDimension> rdList = (List<RoleDimension>)rdMap.get("dimensions");
                    for(RoleDimension rd : rdList) {
                        refreshSingleDimension(rd, roleentryCols);
                    }
                }
                
                if(roleentryCols != null) {
                    for(DynamicObject roleentry : roleentryCols) {
                        // Clearing the entry id makes each entry a new row. A missing functiontype
                        // defaults to "1", and the language rows are marked dirty so that they are
                        // written with the entry.
                        roleentry.set("id", null);
                        if (WfUtils.isEmpty(roleentry.getString("functiontype"))) {
                            roleentry.set("functiontype", "1");
                        }
                        DynamicObjectCollection multilanguagetextcols = roleentry.getDynamicObjectCollection(MULTILANGUAGETEXT);
                        if(multilanguagetextcols != null) {
                            for (DynamicObject multilanguagetext : multilanguagetextcols) {
                                multilanguagetext.getDataEntityState().setDirty(true);
                            }
                        }
                        roleentry.getDataEntityState().setDirty(true);
                    }
                    //分录id已清空并标记为脏数据
                    roleEntity.setRoleEntry(roleentryCols);
                }
                // The insert happens after the entries are attached, so the role and its prepared
                // entries go in together.
                commandContext.getRoleEntityManager().insert(roleEntity);
            }
        }
    }

    /**
     * Groups entry row positions by the number stored for one dimension. Rows with no number have
     * their id and name columns cleared at once. Example: rows 0 and 2 hold "D01" and row 1 is
     * empty, giving {D01:[0,2]}, and row 1's dimension and mulilangdimension are set to null.
     */
    private static void refreshSingleDimension(RoleDimension rd, DynamicObjectCollection roleentry) {
        int count = roleentry.size();
        String index = rd.getIndex();
        // Only the final character of the index is used as the column suffix; an index ending in 3
        // addresses numberdimension3.
        char dimensionIndex = index.charAt(index.length() - 1);  
        //遍历所有记录，取number
        Map<String, List<Integer>> numberMap = new HashMap<String,List<Integer>>();
        for(int i = 0; i< count; i++) {
            DynamicObject role = roleentry.get(i);
            String numberDimension = role.getString("numberdimension" + dimensionIndex);
            if(WfUtils.isNotEmpty(numberDimension)) {
                // An existing position list is extended, or a new one is started, so duplicate
                // numbers share one lookup.
                List<Integer> indexList = numberMap.containsKey(numberDimension) ? numberMap.get(numberDimension) : new ArrayList<Integer>(1);
                indexList.add(i);
                numberMap.put(numberDimension, indexList);
            } else {
                role.set(DIMENSION + dimensionIndex, null);
                role.set(MULILANGDIMENSION + dimensionIndex, null);
            }
        }
        //匹配number
        refreshSingleDimensionValue(rd,numberMap,roleentry);
    }
    
    /**
     * For each collected number, loads the dimension entity's base data by number and writes its
     * primary key, number and localized name into every listed row. Numbers that are not found
     * have all three columns cleared.
     */
    private static void refreshSingleDimensionValue(RoleDimension rd, Map<String, List<Integer>> numberMap, DynamicObjectCollection roleentry) {
        // An empty map means no row carried a number, so no query is made.
        if(numberMap.isEmpty()) {
            return;
        }
        String entityNumber = rd.getEntityNumber();
        String index = rd.getIndex();
        char dimensionIndex = index.charAt(index.length() - 1);
        DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
        // When the dimension entity cannot be resolved, every numbered row loses its value, number
        // and name.
        if (WfUtils.isNullObject(dynObject)) {
            for(List<Integer> value : numberMap.values()) {
                for(int i : value) {
                    DynamicObject role = roleentry.get(i);
                    role.set(DIMENSION + dimensionIndex, null);
                    role.set(NUMBERDIMENSION + dimensionIndex, null);
                    role.set(MULILANGDIMENSION + dimensionIndex, null);
                }
            }
        } else {
            // The number and name column names come from the base-data type's metadata, so the
            // query works whatever those fields are called. The cast assumes the dimension entity
            // is base data.
            BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
            String numberProperty = basedataEntityTaype.getNumberProperty();
            String nameProperty = basedataEntityTaype.getNameProperty();
            QFilter qFilter = new QFilter(numberProperty, "in", numberMap.keySet());
            // Multi-language loading is switched on so that getLocaleString returns every language
            // of the name and not just the current one.
            ORM orm = ORM.create();
            orm.hint().setLoadMultiLang(true);
            //加载多语名称
            DynamicObjectCollection dimensionDymObject = orm.query(entityNumber,
                    String.format("%s,%s,%s", "id", numberProperty, nameProperty), new QFilter[] { qFilter });
            for (DynamicObject obj : dimensionDymObject) {
                Object pkValue = obj.getPkValue();
                Object number = obj.get(numberProperty);
                ILocaleString name = obj.getLocaleString(nameProperty);
                
                // Each matched number is removed from the map. The final loop therefore sees only
                // unmatched numbers, and if two rows share a number, only the first one returned
                // is used.
                if(numberMap.containsKey(number)){
                    List<Integer> list = numberMap.get(number);
                    for(int i : list) {
                        DynamicObject role = roleentry.get(i);
                        role.set(DIMENSION + dimensionIndex, pkValue);
                        role.set(NUMBERDIMENSION + dimensionIndex, number);
                        role.set(MULILANGDIMENSION + dimensionIndex, name);
                    }
                    numberMap.remove(number);
                }
            }
            // Whatever is still in the map had no local match, so those rows are cleared.
            for(List<Integer> value : numberMap.values()) {
                for(int i : value) {
                    DynamicObject role = roleentry.get(i);
                    role.set(DIMENSION + dimensionIndex, null);
                    role.set(NUMBERDIMENSION + dimensionIndex, null);
                    role.set(MULILANGDIMENSION + dimensionIndex, null);
                }
            }
        }
        
    }
    
    /**
     * Imports mobile bill summary configs. When isCoverSummaryCfg is false nothing is imported;
     * when it is true, local configs with the same numbers are deleted first; when it is null, the
     * configs are inserted without deleting anything. Runtime metadata is rebuilt afterwards.
     */
    public static void insertMobileBillSummaryCfg(Boolean isCoverSummaryCfg, List<DynamicObject> mobilBillSummarys) {
        if (mobilBillSummarys == null || mobilBillSummarys.isEmpty()) {
            return;
        }

        if(isCoverSummaryCfg != null && !isCoverSummaryCfg){
            return;
        }else if(isCoverSummaryCfg != null && isCoverSummaryCfg){
            // Deleting by number before the generic insert lets a config with the same id and
            // number be written again, because insertCommonBaseData drops rows whose id is already
            // present.
            List<Object> mobileBillSummaryCfgPks = getMobileBillSummaryCfgPks(mobilBillSummarys);
            if(!mobileBillSummaryCfgPks.isEmpty()){
                // The delete uses the entity type of the first exported object for every key.
                DeleteServiceHelper.delete(mobilBillSummarys.get(0).getDataEntityType(), mobileBillSummaryCfgPks.toArray());
            }
        }
        insertCommonBaseData(mobilBillSummarys, "wf_mbillsummary_cfg", true, true, true, "entryentity");
        
        // insertCommonBaseData removes existing rows from this same list, so the rebuild only
        // covers configs that were actually saved.
        rebuildBillSummaryConfigRuntimeMeta(mobilBillSummarys);
    }
    
    /**
     * For each exported number, up to 20 local primary keys with that number are collected.
     * Repeated numbers in the input add their keys again.
     */
    private static List<Object> getMobileBillSummaryCfgPks(List<DynamicObject> mobilBillSummarys){
        List<Object> pks = new ArrayList<>(mobilBillSummarys.size());
        for (DynamicObject mobilBillSummary : mobilBillSummarys) {
            final String summaryNumber = mobilBillSummary.getString(NUMBER);
            QFilter[] filters = new QFilter[] { new QFilter("number", "=", summaryNumber) };
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("wf_mbillsummary_cfg", filters, null, 20);
            pks.addAll(primaryKeys);
        }
        return pks;
    }
    
    private static void rebuildBillSummaryConfigRuntimeMeta(final List<DynamicObject> mobilBillSummarys){
        IWorkflowService wfService = ServiceFactory.getService(IWorkflowService.class);
        for (DynamicObject mobilBillSummary : mobilBillSummarys) {
            // Only the mobileSummary scene triggers a rebuild; relation-card scenes are saved
            // without one.
            if(BillSummaryType.mobileSummary.name().equals(mobilBillSummary.get("scene"))){
                // 手机单据摘要需重建运行时元数据
                wfService.rebuildBillSummaryConfigRuntimeMeta(mobilBillSummary);
            }
        }
    }
    
    /**
     * Normalizes common audit comments before the generic insert: an empty decision type becomes
     * approve, and the status is always forced to C. A null or empty list passes straight through,
     * and insertCommonBaseData then returns.
     */
    public static void insertCommonAuditComment(List<DynamicObject> commonAudits,String entityNumber, boolean hasMultiLangText, boolean hasEntryEntity, boolean hasEntryEntityMultiLangText, String entryEntityName) {
        if (commonAudits != null && !commonAudits.isEmpty()) {
            for (DynamicObject dynamicObject : commonAudits) {
                String decisionType = dynamicObject.getString("decisiontype");
                String status = dynamicObject.getString("status");
                if(WfUtils.isEmpty(decisionType)){
                    dynamicObject.set("decisiontype", "approve");
                }
                if(!"C".equals(status)){
                    dynamicObject.set("status", "C");
                }
            }
        }
        insertCommonBaseData(commonAudits, entityNumber, hasMultiLangText, hasEntryEntity, hasEntryEntityMultiLangText, entryEntityName);
    }
    
    /**
     * Generic import save. It drops rows whose id already exists, marks the rest dirty along with
     * their optional language rows and entry rows, and saves them in one call typed by the first
     * object. The caller's list is changed in place.
     */
    public static void insertCommonBaseData(List<DynamicObject> dynamicObjects, String entityNumber, boolean hasMultiLangText, boolean hasEntryEntity, boolean hasEntryEntityMultiLangText, String entryEntityName) {
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }
        // Existing rows are removed from the caller's list, and later steps rely on that list
        // holding only rows that are new.
        removeExist(dynamicObjects, entityNumber);
        // When every row already existed there is nothing to save, and the get(0) below would fail
        // on an empty list.
        if(dynamicObjects.isEmpty()){
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each level that the flags say should be written is marked dirty: the object, its
            // language rows, its entry rows and the language rows of those entries.
            dynamicObject.getDataEntityState().setDirty(true);
            if(hasMultiLangText) {
                DynamicObjectCollection multilanguagetextcols = dynamicObject.getDynamicObjectCollection(MULTILANGUAGETEXT);
                if(multilanguagetextcols != null) {
                    for (DynamicObject multilanguagetext : multilanguagetextcols) {
                        multilanguagetext.getDataEntityState().setDirty(true);
                    }
                }
            }
            if(hasEntryEntity) {
                DynamicObjectCollection entryentityCols = dynamicObject.getDynamicObjectCollection(entryEntityName);
                if(entryentityCols != null) {
                    for (DynamicObject entryentity : entryentityCols) {
                        entryentity.getDataEntityState().setDirty(true);
                        if(hasEntryEntityMultiLangText) {
                            DynamicObjectCollection entryentityMultilangCols = entryentity.getDynamicObjectCollection(MULTILANGUAGETEXT);
                            if(entryentityMultilangCols != null) {
                                for (DynamicObject entryentityMultilang : entryentityMultilangCols) {
                                    entryentityMultilang.getDataEntityState().setDirty(true);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The save uses the first object's type for all of them, so the list is expected to hold a
        // single entity type.
        SaveServiceHelper.save(dynamicObjects.get(0).getDataEntityType(), dynamicObjects.toArray());
    }

    /**
     * Makes one existence query per object by id and removes the matches through the iterator, so
     * the list can be edited while it is walked.
     */
    private static void removeExist(List<DynamicObject> dynamicObjects, String entityNumber) {

        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long id = dynamicObject.getLong("id");
            boolean isExist = QueryServiceHelper.exists(entityNumber, new QFilter[] { new QFilter("id", "=",id) });
            if (isExist) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Records how an exported resource maps to the imported model, process definition and
     * resource. An existing relation is looked up by original resource id, process key and
     * original version. A new relation is inserted when none is found or when not covering;
     * otherwise the new-side fields of the first match are overwritten.
     */
    public static void insertOrUpdateResRelation(DynamicObject originalResource, Long originalResourceId, ModelEntity newModelEntity, Long newProcdefId, Long newResourceId, boolean isCoverProcessDef) {
        String newversion = "";
        Long newModelId = 0L;
        // Without a new model, the new version stays empty and the new model id stays 0.
        if (newModelEntity != null) {
            newversion = newModelEntity.getVersion();
            newModelId = newModelEntity.getId();
        }
        // An active command context is needed here; this overload does not check for one.
        ResourceRelationEntityManager resourceRelationManager = Context.getCommandContext().getResourceRelationEntityManager();
        QFilter oriResIdQFilter = new QFilter("originalresourceid", "=", originalResourceId);
        String procNumber = originalResource.getString("key");
        QFilter procNumbeQFilter = new QFilter("procnumber", "=", procNumber);
        String originalVersion = originalResource.getString("version");
        Long originalModelId = originalResource.getLong("id");
        Long originalProcdefId = 0L;
        // For a process definition, the recorded original version is the next version after its
        // own, the model id comes from modelid and the procdef id from its id. For a model, its
        // own id is the model id and the procdef id stays 0.
        if("wf_processdefinition".equals(originalResource.getDataEntityType().getName())) {
            originalVersion = VersionUtils.getNextVersion(originalVersion);
            originalModelId = originalResource.getLong("modelid");
            originalProcdefId = originalResource.getLong("id");
        }
        QFilter oriVersionQFilter = new QFilter("originalversion", "=", originalVersion);
        
        List<ResourceRelationEntity> resRelations = resourceRelationManager.findByQueryFilters(
                new QFilter[] { oriResIdQFilter, procNumbeQFilter, oriVersionQFilter });
        // When isCoverProcessDef is false, a new relation is inserted even if matching ones exist,
        // so several relations can share the same original.
        if (resRelations == null || resRelations.isEmpty() || !isCoverProcessDef) {
            //插入
            ResourceRelationEntity relationEntity = resourceRelationManager.create();
            relationEntity.setId(null);
            relationEntity.setProcNumber(procNumber);
            relationEntity.setOriginalVersion(originalVersion);
            relationEntity.setOriginalModelId(originalModelId);
            relationEntity.setOriginalProcdefId(originalProcdefId);
            relationEntity.setOriginalResourceId(originalResourceId);
            relationEntity.setNewVersion(newversion);
            relationEntity.setNewModelId(newModelId);
            relationEntity.setNewProcdefId(newProcdefId);
            relationEntity.setNewResourceId(newResourceId);
            resourceRelationManager.insert(relationEntity);
        } else {
            //覆盖
            ResourceRelationEntity resRelation = resRelations.get(0);
            // Covering only replaces the new-side version, model, procdef and resource ids; the
            // original-side fields of the match are kept.
            resRelation.setNewVersion(newversion);
            resRelation.setNewModelId(newModelId);
            resRelation.setNewProcdefId(newProcdefId);
            resRelation.setNewResourceId(newResourceId);
            resourceRelationManager.update(resRelation);
        }
    }
    
    /**
     * Template variant of the relation record. The lookup uses only original resource id and
     * template number, with no version, and the template id is stored in the model-id columns. A
     * null template stores 0.
     */
    public static void insertOrUpdateResRelation(DynamicObject originalResource, Long originalResourceId, ProcTemplateEntity newProcTemplateEntity, Long newResourceId, boolean isCoverProcessDef) {
        Long newProcTemplateId = WfUtils.isNullObject(newProcTemplateEntity) ? NumberUtils.LONG_ZERO : newProcTemplateEntity.getId();
        
        CommandContext commandContext = Context.getCommandContext();
        // Without an active command context, nothing is recorded and no error is raised.
        if (WfUtils.isNullObject(commandContext)) {
            return;
        }

        ResourceRelationEntityManager resourceRelationManager = commandContext.getResourceRelationEntityManager();
        QFilter oriResIdQFilter = new QFilter("originalresourceid", "=", originalResourceId);
        String templateNumber = originalResource.getString(NUMBER);
        QFilter procNumbeQFilter = new QFilter("procnumber", "=", templateNumber);
        long originalModelId = originalResource.getLong("id");
        
        List<ResourceRelationEntity> resRelations = resourceRelationManager.findByQueryFilters(new QFilter[] { oriResIdQFilter, procNumbeQFilter });
        // Insert when no relation exists or when not covering; otherwise the first relation found
        // is updated.
        if (WfUtils.isEmptyForCollection(resRelations) || BooleanUtils.isFalse(isCoverProcessDef)) {
            // 插入
            ResourceRelationEntity relationEntity = resourceRelationManager.create();
            relationEntity.setId(null);
            relationEntity.setProcNumber(templateNumber);
            relationEntity.setOriginalModelId(originalModelId);
            relationEntity.setOriginalResourceId(originalResourceId);
            relationEntity.setNewModelId(newProcTemplateId);
            relationEntity.setNewResourceId(newResourceId);
            resourceRelationManager.insert(relationEntity);
        } else {
            // 覆盖
            ResourceRelationEntity resRelation = resRelations.get(NumberUtils.INTEGER_ZERO);
            resRelation.setNewModelId(newProcTemplateId);
            resRelation.setNewResourceId(newResourceId);
            resourceRelationManager.update(resRelation);
        }
    }
    
    /**
     * 加载关联基础数据(模型使用)
     * @param entityNumber 基础数据实体
     * @param data 模型资源数据
     * @param hasIdOnBpmbJson 模型资源数据中是否包含实体主键对应的ID
     * @param numberPrefix 实体数据编码前缀(用于模型资源数据不包含基础数据ID时通过编码前缀来匹配数据)
     * @param lists 基础数据集合
     */
    public static void loadBaseDataForModel(String entityNumber, String data, boolean hasIdOnBpmbJson, String numberPrefix, List<DynamicObject> lists) {
        // Matched ids are loaded as full objects and appended to lists; nothing is removed from
        // lists.
        Set<Long> ids = matchesBasedataPkIds(entityNumber, data, hasIdOnBpmbJson, numberPrefix);
        addDynamicObjects(entityNumber, lists, ids);
    }
    
    /**
     * 加载关联基础数据(方案使用)
     * @param entityNumber 基础数据实体
     * @param resources  方案资源
     * @param conditionalRules  条件规则
     * @param hasIdOnBpmnJson 模型资源数据中是否包含实体主键对应的ID
     * @param numberPrefix 实体数据编码前缀(用于模型资源数据不包含基础数据ID时)
     * @param lists 基础数据集合
     */
    public static void loadBaseDataForScheme(String entityNumber, DynamicObject[] resources, DynamicObject[] conditionalRules, boolean hasIdOnBpmnJson, String numberPrefix, List<DynamicObject> lists) {
        // Ids are unioned across every resource that has data and across every rule expression, so
        // base data used only by a condition rule is exported too.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject resource : resources) {
            String data = resource.getString("data");
            if (!WfUtils.isEmpty(data)) {
                ids.addAll(matchesBasedataPkIds(entityNumber, data, hasIdOnBpmnJson, numberPrefix));
            }
        }

        //基础数据也被条件规则引用
        for(DynamicObject conditionalRule : conditionalRules) {
            String expression = conditionalRule.getString("expression");
            ids.addAll(matchesBasedataPkIds(entityNumber, expression, hasIdOnBpmnJson, numberPrefix));
        }
        
        // When nothing matched, no load is made.
        if (ids.isEmpty()) {
            return;
        }
        addDynamicObjects(entityNumber, lists, ids);
    }
    
    private static Set<Long> matchesBasedataPkIds(String entityNumber, String data, boolean hasIdOnBpmnJson, String numberPrefix) {
        Set<Long> ids = new HashSet<>();
        // Every row of the entity is loaded without a filter, and each one is tested against the
        // text.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, IDNUMBER, null);
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long pkId = dynamicObject.getLong("id");
                if(hasIdOnBpmnJson){
                    // 按主键ID匹配
                    if (data.indexOf(String.valueOf(pkId)) > -1) {
                        // This is a plain substring search over the whole text, so the id's digits
                        // appearing anywhere in data count as a match; for example, id 123 is
                        // found in text containing "id":"123".
                        ids.add(pkId);
                    }
                }else{
                    // 按编码前缀匹配
                    String number = dynamicObject.getString(NUMBER);
                    // Only numbers that start with the prefix are considered, and then they are
                    // searched for as substrings of data. A null number from the query would fail
                    // here.
                    if(number.startsWith(numberPrefix)){
                        if (data.indexOf(number) > -1) {
                            ids.add(pkId);
                        }
                    }
                }
            }
        }
        return ids;
    }
    
    public static void loadMobileBillSummaryForModel(String entityNumber, String data, List<DynamicObject> lists) {
        // The model is parsed once, and its summary references are resolved to primary keys of the
        // entity.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(data);
        Set<Long> ids = findIdsWhenMatchForBillSummary(entityNumber, bpmnModel);
        addDynamicObjects(entityNumber, lists, ids);
    }
    
    public static Set<Long> loadCommonAuditCommentForModel(String entityNumber, String data, List<DynamicObject> lists) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(data);
        Set<Long> ids = findIdsWhenMatchForAuditComment(entityNumber, bpmnModel);
        // The ids are also returned so that the caller can pass them to
        // loadAuditCommentGroupForSchemeOrModel.
        addDynamicObjects(entityNumber, lists, ids);
        return ids;
    }
    
    public static void loadMobileBillSummaryForScheme(String entityNumber, DynamicObject[] resources, List<DynamicObject> lists) {
        Set<Long> ids = new HashSet<>();
        // The default resource is the first non-empty bpmn20.json data; patch resources are
        // applied on top of it to rebuild each variant model.
        String defaultResource = getDefaultSchemeResource(resources);
        BpmnModel bpmnModel = null;
        for (DynamicObject resource : resources) {
            String data = resource.getString("data");
            String name = resource.getString("name");
            // A patch_json resource gives a variant model built from the default plus the patch.
            // Empty patches are skipped. Any other resource, including the default itself, parses
            // the default text.
            if (name.endsWith("patch_json")) {
                if (WfUtils.isEmpty(data)) {
                    continue;
                }
                
                bpmnModel = new BpmnJsonConverter().convertToBpmnModel(BpmnDiffUtil.applyPatch(defaultResource, data));
            } else {
                bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultResource);
            }
            
            // Ids from the default model and every variant are merged, so a summary used by any
            // variant is exported.
            ids.addAll(findIdsWhenMatchForBillSummary(entityNumber, bpmnModel));
        }
        addDynamicObjects(entityNumber, lists, ids);
    }
    
    public static Set<Long> loadCommonAuditCommentForScheme(String entityNumber, DynamicObject[] resources, List<DynamicObject> lists) {
        Set<Long> ids = new HashSet<>();
        String defaultResource = getDefaultSchemeResource(resources);
        BpmnModel bpmnModel = null;
        for (DynamicObject resource : resources) {
            String data = resource.getString("data");
            String name = resource.getString("name");
            // Uses the same variant rebuild as the bill summary scheme loader: patches are applied
            // to the default, and other resources parse the default.
            if (name.endsWith("patch_json")) {
                if (WfUtils.isEmpty(data)) {
                    continue;
                }
                
                bpmnModel = new BpmnJsonConverter().convertToBpmnModel(BpmnDiffUtil.applyPatch(defaultResource, data));
            } else {
                bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultResource);
            }
            
            ids.addAll(findIdsWhenMatchForAuditComment(entityNumber, bpmnModel));
        }
        addDynamicObjects(entityNumber, lists, ids);
        return ids;
    }
    
    /**
     * Collects the groups of the given comments together with their ancestor groups. Each group's
     * longnumber is split on dots, and groups with those segment numbers are added; for example,
     * "A.B.C" adds the groups numbered A, B and C. The final set is loaded into lists.
     */
    public static void loadAuditCommentGroupForSchemeOrModel(String entityNumber, Set<Long> commonAuditCommentIds, List<DynamicObject> lists) {
        Set<Long> groupIds = new HashSet<>();
        Set<String> longNumbers = new HashSet<>();
        QFilter [] filters = new QFilter[]{new QFilter("id", "in", commonAuditCommentIds)};
        // Reads only the group column of each comment in the comment tree.
        DynamicObjectCollection auditComments = QueryServiceHelper.query("wf_commonauditcommenttree", "id,group", filters);
        if(auditComments != null && !auditComments.isEmpty()){
            for (DynamicObject auditComment : auditComments) {
                Long groupId = auditComment.getLong("group");
                if(!WfUtils.isEmpty(groupId)){
                    groupIds.add(groupId);
                }
            }
        }
        QFilter [] groupFilters = new QFilter[]{new QFilter("id", "in", groupIds)};
        DynamicObjectCollection auditCommentGroups = QueryServiceHelper.query("wf_auditcommentgroup", "longnumber", groupFilters);
        if(auditCommentGroups != null && !auditCommentGroups.isEmpty()){
            for (DynamicObject auditCommentGroup : auditCommentGroups) {
                String longNumber = auditCommentGroup.getString("longnumber");
                // The split uses a regex dot, so each segment becomes a separate number to look
                // up.
                String[] num = longNumber.split("\\.");
                if(num != null && num.length > 0){
                    for (String numString : num) {
                        longNumbers.add(numString);
                    }
                }
            }
        }
        // The segment numbers are resolved back to ids and merged with the direct group ids, so
        // the set stays free of duplicates.
        QFilter [] groupFiltersForId = new QFilter[] {new QFilter(NUMBER, "in", longNumbers)};
        DynamicObjectCollection auditCommentGroupsForIds = QueryServiceHelper.query("wf_auditcommentgroup", "id", groupFiltersForId);
        if(auditCommentGroupsForIds != null && !auditCommentGroupsForIds.isEmpty()){
            for (DynamicObject auditCommentGroupsForId : auditCommentGroupsForIds) {
                long groupId = auditCommentGroupsForId.getLong("id");
                groupIds.add(groupId);
            }
        }
        addDynamicObjects(entityNumber, lists, groupIds);
    }
    
    /**
     * Returns the data of the first resource named with bpmn20.json that has data, or an empty
     * string when there is none.
     */
    private static String getDefaultSchemeResource(DynamicObject[] resources) {
        String defaultResource = "";
        for (DynamicObject resource : resources) {
            String data = resource.getString("data");
            String name = resource.getString("name");
            if (!WfUtils.isEmpty(data) && name.endsWith("bpmn20.json")) {
                defaultResource = data;
                break;
            }
        }
        return defaultResource;
    }
    
    /**
     * Gathers bill summary numbers by process type. For audit flows they come from the mobile form
     * key of audit tasks; for business flows they come from user task and call activity summary
     * fields plus the newest relation-card summaries of bills in the process. Other types gather
     * nothing. All entity rows are then scanned by number.
     */
    private static Set<Long> findIdsWhenMatchForBillSummary(String entityNumber, BpmnModel bpmnModel){
        Set<Long> ids  = new HashSet<>();
        
        // A model without a main process, or with no elements, yields an empty set.
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        if(WfUtils.isNullObject(process)){
            return ids;
        }
        
        List<FlowElement> flowElementList = process.getFlowElementList();
        if(CollectionUtil.isEmpty(flowElementList)){
            return ids;
        }

        Set<String> billSummaryNumbers = new HashSet<>();
        String processType = process.getProcessType();
        if (ProcessType.AuditFlow.name().equals(processType)) {
            List<AuditTask> auditTasks = process.findFlowElementsOfType(AuditTask.class);
            for (AuditTask auditTask : auditTasks) {
                // An audit task may carry no bill setting; it then names no summary.
                BillSetting billSetting = auditTask.getBillSetting();
                String mobilFormKey = billSetting == null ? null : billSetting.getMobilFormKey();
                if (!WfUtils.isEmpty(mobilFormKey)) {
                    // Only mobile form keys ending in $ name a summary; the $ is removed to get
                    // its number.
                    String billSummeryNumber = getBillSummeryNumber(mobilFormKey);
                    if (WfUtils.isNotEmpty(billSummeryNumber)) {
                        billSummaryNumbers.add(billSummeryNumber);
                    }
                }
            }
        } else if (ProcessType.BizFlow.name().equals(processType)) {
            // Both the business-flow and float-layer summary fields are collected from each user
            // task and each call activity.
            for (FlowElement flowElement : flowElementList) {
                if (flowElement instanceof UserTask) {
                    UserTask userTask = (UserTask) flowElement;
                    String bizFlowBillSummary = userTask.getBizFlowBillSummary();
                    if (WfUtils.isNotEmpty(bizFlowBillSummary)) {
                        billSummaryNumbers.add(bizFlowBillSummary);
                    }
                    String floatLayerBillSummary = userTask.getFloatLayerBillSummary();
                    if (WfUtils.isNotEmpty(floatLayerBillSummary)) {
                        billSummaryNumbers.add(floatLayerBillSummary);
                    }
                } else if (flowElement instanceof CallActivity) {
                    CallActivity callActivity = (CallActivity) flowElement;
                    String bizFlowBillSummary = callActivity.getBizFlowbillSummary();
                    if (WfUtils.isNotEmpty(bizFlowBillSummary)) {
                        billSummaryNumbers.add(bizFlowBillSummary);
                    }
                    String floatLayerBillSummary = callActivity.getFloatLayerBillSummary();
                    if (WfUtils.isNotEmpty(floatLayerBillSummary)) {
                        billSummaryNumbers.add(floatLayerBillSummary);
                    }
                } 
            }
            Set<String> billNumbers = getBillNumbersInProcess(flowElementList);
            //如果流程关联了一些特定的实体，则自动将这些实体的手机单据摘要也一并进行导入
            QFilter billNumberFilter = new QFilter("billtype", "in", billNumbers);
            // Only the relation card and stacked relation card scenes are added automatically for
            // bills that the process touches.
            Set<String> scenes = new HashSet<String>();
            scenes.add(BillSummaryType.billRelationCardSummary.name());
            scenes.add(BillSummaryType.billRelationStackedCardSummary.name());
            QFilter sceneFilter = new QFilter("scene", "in", scenes);
            // Rows are ordered by newest modify time first, and bills.add accepts a scene and bill
            // type pair only once. So only the latest summary per pair is taken; for example, of
            // two stacked-card summaries for one bill, the newer one is kept.
            DynamicObjectCollection billSummarys  = QueryServiceHelper.query("wf_mbillsummary_cfg", "scene,number,billtype_id", new QFilter[]{billNumberFilter,sceneFilter}, "modifytime desc");
            if(billSummarys != null && billSummarys.size() > 0){
                Set<String> bills = new HashSet<String>(billSummarys.size());
                for (DynamicObject billSummary : billSummarys) {
                    String billType = billSummary.getString("billtype_id");
                    String scene = billSummary.getString("scene");
                    String key = String.format("%s_%s", scene,billType);
                    if(bills.add(key))
                        billSummaryNumbers.add(billSummary.getString("number"));
                }
            }
        }
        // The whole entity is read, and rows whose number was collected supply the ids.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, IDNUMBER, null);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString(NUMBER);
            if (billSummaryNumbers.contains(number)) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }
    
    /**
     * Collects the bill entity numbers used by the process elements. Bill tasks add both their
     * target and source entity. User tasks, call activities and wait tasks add their entity
     * number. Auto and broadcast tasks store an entity id, which is turned into a number through
     * MetadataDao.
     */
    private static Set<String> getBillNumbersInProcess(List<FlowElement> flowElementList) {
        Set<String> billNumbers = new HashSet<>();
        if (CollectionUtil.isNotEmpty(flowElementList)) {
            for (FlowElement flowElement : flowElementList) {
                   if (flowElement instanceof BillTask) {
                    BillTask billTask = (BillTask) flowElement;
                    billNumbers.add(billTask.getEntityNumber());
                    billNumbers.add(billTask.getSourceEntityNumber());
                   }
                // This chain is separate from the BillTask check above, so an element matching
                // both contributes numbers from both.
                if (flowElement instanceof UserTask) {
                    billNumbers.add(((UserTask) flowElement).getEntityNumber());
                } else if (flowElement instanceof CallActivity) {
                    billNumbers.add(((CallActivity) flowElement).getEntityNumber());
                } else if(flowElement instanceof AutoTask) {
                    AutoTask autoTask = (AutoTask) flowElement;
                    String entityId = autoTask.getEntityId();
                    String entityNumber = MetadataDao.getNumberById(entityId);
                    billNumbers.add(entityNumber);
                }else if(flowElement instanceof WaitTask) {
                    billNumbers.add(((WaitTask) flowElement).getEntityNumber());
                }else if(flowElement instanceof BroadcastTask) {
                    BroadcastTask broadcastTask = (BroadcastTask) flowElement;
                    String entityId = broadcastTask.getEntityId();
                    String entityNumber = MetadataDao.getNumberById(entityId);
                    billNumbers.add(entityNumber);
                }
            }
        }
        return billNumbers;
    }
    
    /**
     * Example: "abc$" gives "abc". A key without a trailing $ gives an empty string, which the
     * caller skips.
     */
    private static String getBillSummeryNumber(String mobilFormKey){
        if(WfUtils.isNotEmpty(mobilFormKey) && mobilFormKey.endsWith("$")){
            return mobilFormKey.substring(0, mobilFormKey.length() - 1);
        }
        return "";
    }

    /**
     * Returns the ids of entity rows whose number equals the number of an audit comment on any
     * audit task in the main process. Tasks without a comment model contribute nothing.
     */
    private static Set<Long> findIdsWhenMatchForAuditComment(String entityNumber, BpmnModel bpmnModel){
        Set<Long> ids  = new HashSet<>();
        
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        if(WfUtils.isNullObject(process)){
            return ids;
        }
        
        List<AuditTask> auditTasks = process.findFlowElementsOfType(AuditTask.class);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, IDNUMBER, null);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long pkId = dynamicObject.getLong("id");
            String number = dynamicObject.getString(NUMBER);
            // Every row is compared with every comment of every task, so the cost grows with rows
            // times comments.
            for (AuditTask auditTask : auditTasks) {
                if(auditTask.getAuditCommentModel() != null){
                    List<AuditComment> auditComments = auditTask.getAuditCommentModel().getAuditComments();
                    for (AuditComment auditComment : auditComments) {
                        if (number.equals(auditComment.getNumber())) {
                            ids.add(pkId);
                        }
                    }
                }
            }
        }
        return ids;
    }
    
    private static void addDynamicObjects(String entityNumber, List<DynamicObject> lists, Set<Long> ids) {
        // Full objects are loaded by primary key for the entity's type, and all of them are
        // appended to lists.
        DynamicObject[] objects = BusinessDataReader.load(ids.toArray(new Long[ids.size()]),
                EntityMetadataCache.getDataEntityType(entityNumber), Boolean.FALSE);
        if (objects != null && objects.length > 0) {
            for (DynamicObject object : objects) {
                lists.add(object);
            }
        }
    }
    
    public static void checkProcessTypeConsistent(String processNumber, String processType, boolean manageCenter) {
        // Looks for a process with the same key but a different type, in process definitions when
        // manageCenter is true and in models otherwise.
        QFilter[] filters = new QFilter[] {new QFilter("key", "=", processNumber), new QFilter("type", "!=", processType)};
        String entity = manageCenter ? "wf_processdefinition" : "wf_model";
        if(QueryServiceHelper.exists(entity, filters)){
            // The message names the existing type: when importing an AuditFlow, the clash is with
            // the label loaded under ImportExportProcessUtil_1; otherwise it is with the label
            // under ImportExportProcessUtil_2.
            String text = ModelType.AuditFlow.name().equals(processType) ? ResManager.loadKDString("业务流", "ImportExportProcessUtil_1", "bos-wf-engine", new Object[0]) : ResManager.loadKDString("审批流", "ImportExportProcessUtil_2", "bos-wf-engine", new Object[0]);
            throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为“%1$s”的“%2$s”，流程类型不一致，不能导入。", "ImportExportProcessUtil_3", "bos-wf-engine", new Object[0]), processNumber, text));
        }
    }

    /**
     * 获取资源数据中properties.orgUnitId的值
     * @param resources 资源集合
     * @param tarResourceId 目标资源ID，为0时不按ID过滤
     * @param tarResourceNameSuffix 目标资源名称后缀，为空时不按名称过滤
     * @return 组织ID，未找到时为0
     */
    public static long getOrgIdFromResource(List<DynamicObject> resources, long tarResourceId,
            String tarResourceNameSuffix) {
        if (resources == null || resources.size() == 0) {
            return 0;
        }

        // Stays 0 until some resource yields a non-zero organization id.
        long orgId = 0;
        // Resources are tried in list order. A resource qualifies when the id filter is off or
        // matches, and the suffix filter is off, the name is empty or the name ends with the
        // suffix. For example, with id 0 and suffix "bpmn20.json", both x.bpmn20.json and unnamed
        // resources are tried.
        for (DynamicObject resource : resources) {
            long resourceId = resource.getLong("id");
            String name = resource.getString("name");
            // ID和名称不一定同时存在
            if ((tarResourceId == 0 || resourceId == tarResourceId) && (WfUtils.isEmpty(tarResourceNameSuffix)
                    || WfUtils.isEmpty(name) || name.endsWith(tarResourceNameSuffix))) {
                // The loop stops at the first non-zero id; a resource that yields 0 lets the
                // search continue.
                orgId = getOrgIdFormResource(resource);
                if (orgId != 0) {
                    break;
                }
            }
        }
        return orgId;
    }
    
    /**
     * Reads properties.orgUnitId from the resource JSON. The data column is preferred over
     * content, and 0 is returned for a null resource, empty text, a missing properties node, a
     * missing or zero id, or text that cannot be parsed.
     */
    private static long getOrgIdFormResource(DynamicObject resource) {
        if(resource == null) {
            return 0;
        }
        String data = resource.getString("data");
        String content = resource.getString("content");
        String resourceData = "";
        if(WfUtils.isNotEmpty(data)) {
            resourceData = data;
        }else if(WfUtils.isNotEmpty(content)) {
            resourceData = content;
        }
        if(WfUtils.isEmpty(resourceData))
            return 0;
        try {
            JSONObject jsonResource = JSONObject.parseObject(resourceData);
            if(jsonResource == null || jsonResource.getJSONObject("properties") == null) {
                return 0;
            }
            Long newOrgId = jsonResource.getJSONObject("properties").getLong("orgUnitId");
            if (newOrgId == null || newOrgId == 0) {
                return 0;
            }else
                return newOrgId.longValue();
        } catch (Exception e) {
            // A parse failure is only logged, and the method then returns 0.
            logger.error("json序列化异常",e);
        }
        return 0;
    }

}

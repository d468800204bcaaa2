/*
 * Builds per-language JSON of multi-language text for a workflow configuration scheme, looked up
 * either from a process instance or from a scheme id. Both paths first try a cached string keyed
 * by scheme id. Otherwise they resolve the scheme's BPMN JSON resource id and its parent scheme's
 * resource id, load those wf_resource rows with their multi-language content, and merge parent and
 * scheme values per language. The merged result is written back to the same cache, so later calls
 * on either path reuse it. A stored language value counts only if it is a JSON object with both
 * "data" and "lang" keys, and only its "data" object is kept.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

public class ProcessMultiLangDataHelper
{
  /**
   * Key names a stored language value must contain before its DATA object is copied into a result.
   */
  private String DATA = "data";
  private String LANG = "lang";
  private Log log = LogFactory.getLog(getClass());
  
  /**
   * Resolves the scheme through the cached instance-to-scheme id and returns its cached data when
   * present. Any exception is logged with its stack trace and yields an empty JSONObject, so
   * callers never receive null.
   */
  public JSONObject getConfigSchemeMultiLangData(Long processInstanceId)
  {
    try
    {
      Long schemeId = WfCacheHelper.getCachedSchemeId(processInstanceId);
      if (WfUtils.isNotEmpty(schemeId))
      {
        String cache = WfCacheHelper.getSchemeMultiLangDatas(schemeId);
        if (WfUtils.isNotEmpty(cache)) {
          return JSON.parseObject(cache);
        }
      }
      // Reached when the scheme id or its data is not cached; the database path checks the cache
      // again once it knows the scheme id.
      return getMultiLangData(processInstanceId);
    }
    catch (Exception e)
    {
      this.log.error(
        String.format("获取流程 %s 的多语言数据出错，原因：%s", new Object[] { processInstanceId, WfUtils.getExceptionStacktrace(e) }));
    }
    return new JSONObject();
  }
  
  /**
   * Finds the scheme through the history process instance's FSCHEMEID with one SQL subquery, then
   * loads the scheme's own resource and, if it has a parent scheme, the parent's.
   */
  private JSONObject getMultiLangData(Long processInstanceId)
  {
    String sql = String.format(
      "SELECT FID, FPARENTSCHEME, FBPMNJSON FROM T_WF_DYNCONFSCHEME WHERE FID = (SELECT FSCHEMEID FROM %s WHERE FID = ?);", new Object[] {
      TableNameConstant.getHiProcInstTableName() });
    
    Long schemeId = null;
    Long parentSchemeId = null;
    Long bpmnJsonId = null;
    // The try/catch/finally closes the DataSet whether or not reading fails; a close error after a
    // read error is attached to it as suppressed.
    DataSet ds = DB.queryDataSet("wf.engine.querySchemeInfoByProcInstId", DBRoute.workflow, sql, new Object[] {processInstanceId});Throwable e = null;
    try
    {
      Iterator<Row> iter = ds.iterator();
      // Only the first row is read.
      if (iter.hasNext())
      {
        Row row = iter.next();
        schemeId = row.getLong("FID");
        bpmnJsonId = row.getLong("FBPMNJSON");
        parentSchemeId = row.getLong("FPARENTSCHEME");
      }
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (ds != null) {
        if (e != null) {
          try
          {
            ds.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          ds.close();
        }
      }
    }
    // No matching scheme row leaves schemeId null, and the empty result is not cached.
    if (WfUtils.isEmpty(schemeId)) {
      return new JSONObject();
    }
    // The scheme's data may be cached even when the instance-to-scheme mapping was not, so this
    // avoids reloading resources.
    String cache = WfCacheHelper.getSchemeMultiLangDatas(schemeId);
    if (WfUtils.isNotEmpty(cache)) {
      return JSON.parseObject(cache);
    }
    List<Long> ids = new ArrayList();
    ids.add(bpmnJsonId);
    
    Long parentBpmnJsonId = null;
    if (WfUtils.isNotEmpty(parentSchemeId))
    {
      // Same close pattern as above, applied to the parent scheme query.
      sql = "SELECT FBPMNJSON FROM T_WF_DYNCONFSCHEME WHERE FID = ?;";
      DataSet ds1 = DB.queryDataSet("wf.engine.querySchemeJsonIdBySchemeId", DBRoute.workflow, sql, new Object[] { parentSchemeId });Throwable e1 = null;
      try
      {
        Iterator<Row> iter = ds1.iterator();
        if (iter.hasNext())
        {
          Row row = iter.next();
          parentBpmnJsonId = row.getLong("FBPMNJSON");
        }
      }
      catch (Throwable e2)
      {
        e1 = e2;throw e2;
      }
      finally
      {
        if (ds1 != null) {
          if (e1 != null) {
            try
            {
              ds1.close();
            }
            catch (Throwable e2)
            {
              e1.addSuppressed(e2);
            }
          } else {
            ds1.close();
          }
        }
      }
      // Added whether or not a parent row was found; parentBpmnJsonId stays null when none was.
      ids.add(parentBpmnJsonId);
    }
    return getMultiLangDataByResourceId(schemeId, ids, bpmnJsonId, parentBpmnJsonId);
  }
  
  /**
   * Returns empty without caching when the inputs are missing, no resource rows match, or the
   * scheme's own content is absent; only a built result is cached.
   */
  private JSONObject getMultiLangDataByResourceId(Long schemeId, List<Long> resourceIds, Long bpmnJsonId, Long parentBpmnJsonId)
  {
    if ((schemeId == null) || (resourceIds == null) || (resourceIds.size() == 0)) {
      return new JSONObject();
    }
    QFilter[] filters = { new QFilter("id", "in", resourceIds) };
    
    ORM orm = ORM.create();
    // Multi-language loading makes getLocaleString return every stored language, not just the
    // current one.
    orm.hint().setLoadMultiLang(true);
    DynamicObjectCollection resources = orm.query("wf_resource", String.format("%s,%s", new Object[] { "id", "content" }), filters);
    if ((resources == null) || (resources.size() == 0)) {
      return new JSONObject();
    }
    ILocaleString multiData = null;
    ILocaleString parentMultiData = null;
    for (DynamicObject resource : resources)
    {
      Long resourceId = Long.valueOf(resource.getLong("id"));
      // If both ids are equal, the row counts only as the scheme's own content, parentMultiData
      // stays null and no merge happens.
      if (resourceId.equals(bpmnJsonId))
      {
        multiData = resource.getLocaleString("content");
      }
      else if (resourceId.equals(parentBpmnJsonId))
      {
        parentMultiData = resource.getLocaleString("content");
      }
    }
    if (multiData == null) {
      return new JSONObject();
    }
    JSONObject result = null;
    if (parentMultiData == null) {
      result = getMultiDataJSON(multiData);
    } else {
      result = getMultiDataJSON(multiData, parentMultiData);
    }
    // Stored as a JSON string under the scheme id, the key both public lookups read first.
    WfCacheHelper.putSchemeMultiLangDatas(schemeId, JSON.toJSONString(result));
    return result;
  }
  
  /**
   * Same result as the instance path, but starts from a scheme id and reads the scheme rows
   * through entity queries; null or 0 returns empty, and failures are logged and return empty.
   */
  public JSONObject getMultiLangDataBySchemeId(Long schemeId)
  {
    if ((schemeId == null) || (schemeId.longValue() == 0L)) {
      return new JSONObject();
    }
    try
    {
      String cache = WfCacheHelper.getSchemeMultiLangDatas(schemeId);
      if (WfUtils.isNotEmpty(cache)) {
        return JSON.parseObject(cache);
      }
      DynamicObject scheme = QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,parentschemeid,jsonresourceid", new QFilter[] {
        new QFilter("id", "=", schemeId) });
      if (scheme == null) {
        return new JSONObject();
      }
      Long parentSchemeId = Long.valueOf(scheme.getLong("parentschemeid"));
      Long bpmnJsonId = Long.valueOf(scheme.getLong("jsonresourceid"));
      Long parentBpmnJsonId = null;
      List<Long> bpmnJsonIdList = new ArrayList(2);
      bpmnJsonIdList.add(bpmnJsonId);
      // A parentschemeid of 0 means the scheme has no parent.
      if ((parentSchemeId != null) && (parentSchemeId.longValue() != 0L))
      {
        DynamicObject parentScheme = QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,jsonresourceid", new QFilter[] {
          new QFilter("id", "=", parentSchemeId) });
        // A missing parent row leaves the scheme's own data unmerged.
        if (parentScheme != null)
        {
          bpmnJsonIdList.add(Long.valueOf(parentScheme.getLong("jsonresourceid")));
          parentBpmnJsonId = Long.valueOf(parentScheme.getLong("jsonresourceid"));
        }
      }
      return getMultiLangDataByResourceId(schemeId, bpmnJsonIdList, bpmnJsonId, parentBpmnJsonId);
    }
    catch (Exception e)
    {
      this.log.error("多语言词条解析失败:", e);
    }
    return new JSONObject();
  }
  
  /**
   * Converts one resource's content without parent merge or caching, and only when the resource's
   * data is non-empty.
   */
  public JSONObject getResourceMultiLangData(ResourceEntity resource)
  {
    if ((resource != null) && (!WfUtils.isEmpty(resource.getData())))
    {
      ILocaleString multiData = resource.getContent();
      if (WfUtils.isEmpty(multiData))
      {
        this.log.debug("resource's content is null!");
        return new JSONObject();
      }
      return getMultiDataJSON(multiData);
    }
    this.log.debug("resource is null or resource's data is empty!");
    return new JSONObject();
  }
  
  /**
   * Languages whose value is empty, lacks "data" or "lang", or whose "data" is not an object are
   * left out. Example: zh_CN holding {"lang":"zh_CN","data":{"a":"x"}} yields {"zh_CN":{"a":"x"}}.
   */
  private JSONObject getMultiDataJSON(ILocaleString data)
  {
    JSONObject ret = new JSONObject();
    JSONObject value = null;JSONObject jsonData = null;
    for (String key : data.keySet()) {
      if ((value = getValidatedMultiJSON(data.get(key))) != null)
      {
        jsonData = value.getJSONObject(this.DATA);
        if (jsonData != null) {
          ret.put(key, jsonData);
        }
      }
    }
    return ret;
  }
  
  private JSONObject getMultiDataJSON(ILocaleString data, ILocaleString parentData)
  {
    JSONObject ret = new JSONObject();
    Set<String> keys = data.keySet();
    JSONObject value = null;JSONObject parentValue = null;
    JSONObject jsonData = null;JSONObject parentJsonData = null;
    // A scheme with no language entries at all takes the parent's data for each valid parent
    // language.
    if (keys.isEmpty()) {
      for (String multiKey : parentData.keySet()) {
        parentJsonData = null;
        if ((parentValue = getValidatedMultiJSON(parentData.get(multiKey))) != null) {
          parentJsonData = parentValue.getJSONObject(this.DATA);
        }
        if (parentJsonData != null) {
          ret.put(multiKey, parentJsonData);
        }
      }
    } else {
      // Otherwise only the scheme's own language keys are produced. Each key takes the parent's
      // data where the scheme has none, the scheme's data where the parent has none, or the
      // parent's data overlaid by the scheme's values.
      for (String key : keys) {
        jsonData = null;parentJsonData = null;
        if ((value = getValidatedMultiJSON(data.get(key))) != null) {
          jsonData = value.getJSONObject(this.DATA);
        }
        if ((parentValue = getValidatedMultiJSON(parentData.get(key))) != null) {
          parentJsonData = parentValue.getJSONObject(this.DATA);
        }
        if (jsonData == null)
        {
          // Puts null for this language when neither the scheme nor the parent has valid data.
          ret.put(key, parentJsonData);
        }
        else if (parentJsonData != null)
        {
          ret.put(key, getMergedJSONData(parentJsonData, jsonData));
        }
        else
        {
          ret.put(key, jsonData);
        }
      }
    }
    return ret;
  }
  
  /**
   * Starts from the parent's entries and writes each scheme key whose value is non-null, read as a
   * string; parent-only keys survive. Example: parent {a:"1",b:"2"} with scheme {b:"3"} gives
   * {a:"1",b:"3"}.
   */
  private JSONObject getMergedJSONData(JSONObject parentJsonData, JSONObject jsonData)
  {
    JSONObject ret = new JSONObject(parentJsonData);
    Set<String> keys = jsonData.keySet();
    String value = null;
    for (String key : keys)
    {
      value = jsonData.getString(key);
      if (value != null) {
        ret.put(key, value);
      }
    }
    return ret;
  }
  
  /**
   * Returns the parsed object only for a non-empty string containing both required keys; otherwise
   * null, which callers treat as no data for that language.
   */
  private JSONObject getValidatedMultiJSON(String json)
  {
    if (WfUtils.isNotEmpty(json))
    {
      JSONObject datas = JSON.parseObject(json);
      if ((datas.containsKey(this.DATA)) && (datas.containsKey(this.LANG))) {
        return datas;
      }
    }
    return null;
  }
}

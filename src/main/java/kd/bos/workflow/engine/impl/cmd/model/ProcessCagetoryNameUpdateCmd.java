/*
 * Refreshes the name and description of process categories from the business cloud or business app
 * record whose id equals the category's application id. It loads all categories and indexes them
 * by application id. It then queries bos_devportal_bizcloud and bos_devportal_bizapp with the same
 * id filter and multi-language loading on, and updates each category that found a matching record.
 * Any exception is logged at debug level and reported as false; otherwise the result is true.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * 跑个数，然后更新名称，可调用。
 */
public class ProcessCagetoryNameUpdateCmd implements Command<Boolean>{
	private Log logger = LogFactory.getLog(ProcessCagetoryNameUpdateCmd.class);
	
	@Override
   public Boolean execute(CommandContext commandContext) {
	   try {
		   List<ProcessCategoryEntity> processCategoryEntitys = commandContext.getProcessCategoryEntityManager().getAllProcessCategoryEntity();
		   logger.debug(String.format("ProcessCagetoryUpdate:processCategoryEntitys size:%s", processCategoryEntitys.size()));
		   List<String> applicationIdList = new ArrayList<String>(processCategoryEntitys.size());
		   // If two categories share an application id, the later one replaces the earlier in this
		   // map, so only the later one gets updated.
		   Map<String, ProcessCategoryEntity> processCategoryEntityMap = new HashMap<String, ProcessCategoryEntity>(processCategoryEntitys.size());
		   for (ProcessCategoryEntity processCategoryEntity : processCategoryEntitys) {
			   String applicationId = processCategoryEntity.getApplicationId();
			   applicationIdList.add(applicationId);
			   processCategoryEntityMap.put(applicationId, processCategoryEntity);
		   }
		   logger.debug(String.format("applicationIdList is:%s", applicationIdList));
		   QFilter[] filters = new QFilter[]{new QFilter("id", "in", applicationIdList)};
		   ORM orm = ORM.create();
		   // Loads every language of name and description, so the categories receive the full
		   // multi-language values.
		   orm.hint().setLoadMultiLang(true);
		   DynamicObjectCollection bizClouds = orm.query("bos_devportal_bizcloud", "id,name,description", filters);
		   DynamicObjectCollection bizApps =  orm.query("bos_devportal_bizapp", "id,name,description", filters);
		   DynamicObjectCollection bizAll = new DynamicObjectCollection();
		   bizAll.addAll(bizClouds);
		   // bizApps are added after bizClouds, so if an id exists in both tables, the app's name
		   // and description overwrite the cloud's in the maps below.
		   bizAll.addAll(bizApps);
		   Map<String, ILocaleString> idNameMap = new HashMap<String, ILocaleString>(bizAll.size());
		   Map<String, ILocaleString> idDescriptionMap = new HashMap<String, ILocaleString>(bizAll.size());
		   for (DynamicObject bizCloud : bizAll) 
		   {
			   idNameMap.put(bizCloud.getString("id"), bizCloud.getLocaleString("name"));
			   idDescriptionMap.put(bizCloud.getString("id"), bizCloud.getLocaleString("description"));
		   }
		   Set<Entry<String, ILocaleString>> numberNameMapEntrySet = idNameMap.entrySet();
		   Set<Entry<String, ILocaleString>> numberDescriptionMapEntrySet = idDescriptionMap.entrySet();
		   // Only ids found in the query results are visited, so categories without a matching
		   // cloud or app record are left unchanged.
		   for (Entry<String, ILocaleString> entry : numberNameMapEntrySet) 
		   {
			   String id = entry.getKey();
			   ILocaleString name = entry.getValue();
			   ProcessCategoryEntity processCategoryEntity = processCategoryEntityMap.get(id);
			   processCategoryEntity.setILocaleStringName(name);
			   // Finds the description by a case-insensitive scan. Both maps were filled with the
			   // same keys, so the matching id is always present.
			   for (Entry<String, ILocaleString> desEntry : numberDescriptionMapEntrySet) 
			   {
					if(desEntry.getKey().equalsIgnoreCase(id))
					{
						processCategoryEntity.setILocaleStringDescription(desEntry.getValue());
						break;
					}
			   }
			   // One update per matched category, issued inside the loop.
			   commandContext.getProcessCategoryEntityManager().update(processCategoryEntity);
		   }
	   } catch (Exception e) {
		   logger.debug(String.format("ProcessCagetoryUpdate:error:%s", WfUtils.getExceptionStacktrace(e)));
		   return Boolean.FALSE;
	   }
	   return true;
	}

}

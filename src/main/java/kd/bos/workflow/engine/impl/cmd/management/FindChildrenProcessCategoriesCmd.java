/*
 * Returns the child process categories of parentId, filtered for the requesting form. An empty
 * formId, "wf_model" or "bpm_model" returns every child category whose process type is not
 * NoCodeFlow. For any other form, the direct child ids are read with SQL, and only those used by
 * at least one process definition of the relevant type are kept. When parentId is 10000, a child
 * is also kept if one of its own children is used by such a definition. The surviving ids are
 * loaded as entities, or an empty list is returned when none survive.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;

public class FindChildrenProcessCategoriesCmd implements Command<List<ProcessCategoryEntity>> {
	
	private Long parentId;
	private String formId;
	
	public FindChildrenProcessCategoriesCmd(Long parentId, String formId) {
		this.parentId = parentId;
		this.formId = formId;
	}
	
	@Override
	public List<ProcessCategoryEntity> execute(CommandContext commandContext) {
		List<ProcessCategoryEntity> result = new ArrayList<>();
		ProcessCategoryEntityManager categoryManager = commandContext.getProcessCategoryEntityManager();
		// The model forms filter on the category's own processtype column, not on
		// process-definition usage.
		if (WfUtils.isEmpty(formId) || "wf_model".equals(this.formId) || "bpm_model".equals(this.formId)) {
			EntityQueryBuilder<ProcessCategoryEntity> eb = categoryManager.createQueryBuilder();
			eb.addFilter("parentid", parentId);
			eb.addFilter("processtype", "!=", ModelType.NoCodeFlow.name());
			return categoryManager.findByQueryBuilder(eb);
		}
		Set<Long> categoryIds = new HashSet<>(16);
		// The map keys are the direct child ids; each value collects that child's qualifying
		// grandchildren and is only filled in the parentId 10000 branch.
		String sql = "SELECT FID FROM T_WF_PROCCATE WHERE FPARENTID = ?;";
		Map<Long, List<Long>> map = new HashMap<>(16);
		try (DataSet ds = DB.queryDataSet("wf.engine.findChildrenProcessCategory", DBRoute.workflow, sql, new Object[] {this.parentId})){
			for (Row row : ds) {
				map.put(row.getLong("FID"), new ArrayList<Long>());
			}
		}
		String condition = "";
		// wf_processdefinition counts only AuditFlow definitions, bpm_processmanage counts only
		// BizFlow definitions, and any other form counts every definition except NoCodeFlow.
		if ("wf_processdefinition".equals(this.formId)) {
			condition = String.format(" WHERE FTYPE = '%s'", ModelType.AuditFlow.name());
		} else if ("bpm_processmanage".equals(this.formId)) {
			condition = String.format(" WHERE FTYPE = '%s'", ModelType.BizFlow.name());
		} else {
			condition = String.format(" WHERE FTYPE != '%s'", ModelType.NoCodeFlow.name());
		}
		// Selects each distinct category id used by a matching definition, aliased FID so the loop
		// reads the same column name.
		sql = String.format("SELECT DISTINCT FCATEGORYID FID FROM T_WF_PROCDEF %s", condition);
		Set<Long> ids = new HashSet<>(16);
		try (DataSet ds = DB.queryDataSet("wf.engine.findHasProcessesCategory", DBRoute.workflow, sql)){
			for (Row row : ds) {
				ids.add(row.getLong("FID"));
			}
		}
		// Only the category with id 10000 looks one level deeper. For example, if child 20 has no
		// definitions but its child 30 does, then 30 is added to map[20] and 20 is kept.
		if (this.parentId.longValue() == 10000L) {
			
			// Fetches every grandchild at once, with only the id and parent id fields.
			QFilter[] filters = new QFilter[] {new QFilter("parentid", "in", map.keySet())};
			String fields = String.format("%s, %s", "id", "parentid");
			List<ProcessCategoryEntity> categories = categoryManager.findByQueryFilters(filters, fields, null);
			if (!categories.isEmpty()) {
				for (ProcessCategoryEntity category : categories) {
					List<Long> children = map.get(category.getParentId());
					if (children == null) {
						continue;
					}
					// Only grandchildren that are themselves used by a definition count toward
					// keeping their parent.
					if (!ids.contains(category.getId())) {
						continue;
					}
					children.add(category.getId());
				}
				for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
					Long key = entry.getKey();
					// A child is dropped only when it has no definitions itself and no qualifying
					// grandchild.
					if (!ids.contains(key) && entry.getValue().isEmpty()) {
						continue;
					}
					categoryIds.add(key);
				}
			} else {
				// With no grandchildren at all, the rule reduces to keeping children that have
				// their own definitions.
				categoryIds = filterFromMap(map, ids);
			}
		} else {
			categoryIds = filterFromMap(map, ids);
		}
		// Avoids querying with an empty id list; the empty result list is returned instead.
		if (!categoryIds.isEmpty()) {
			return categoryManager.findByQueryFilters(new QFilter[] {new QFilter("id", "in", categoryIds)});
		}
		return result;
	}
	
	/**
	 * Returns the direct child ids that also appear in ids, which are the categories with matching
	 * definitions.
	 */
	private Set<Long> filterFromMap(Map<Long, List<Long>> map, Set<Long> ids) {
		Set<Long> keys = map.keySet();
		Set<Long> categoryIds = new HashSet<>(keys.size());
		for (Long key : keys) {
			if (ids.contains(key)) {
				categoryIds.add(key);
			}
		}
		return categoryIds;
	}
}

/*
 * Opens either a bill's detail form or a bill list in a new main tab when a card link in the
 * relation graph is clicked. The single-bill path switches to the list path when the entity is
 * configured to open a list on card click. Both paths turn string keys into Long when the entity's
 * primary key is long. Both then pass through setCommonParameter, which uses permStrategy and the
 * target app to either grant access outright or leave the rights check to the opened form. Before
 * building the list, filterIdsByPermission drops ids the user may not list. Failures are shown as
 * a localized notification and logged rather than thrown.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 说明: 单据卡片跳转链接管理器
 *
 */
public class CardLinkManager {

	private Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Strategy handed to BizFlowGraphUtil.needVerifyPermission together with the entity number;
	 * the no-argument constructor uses "all".
	 */
	private String permStrategy;
	
	public CardLinkManager() {
		this("all");
	}
	
	public CardLinkManager(String permStrategy) {
		this.permStrategy = permStrategy;
	}

	/**
	 * 点击跳转单据详情页面
	 * 
	 * @param view
	 * @param entityNumber
	 * @param businessKey
	 */
	public void clickShowSingleBillLink(IFormView view, String entityNumber, String businessKey) {
		try {
			// 若单据配置卡片点击跳转列表，则打开列表
			if (BizFlowGraphUtil.isCardClickOpenList(entityNumber)) {
				// The list path gets a one-element id list, with the entity's display name as the
				// title; the return that follows means no detail form is opened.
				List<String> ids = new ArrayList<>();
				ids.add(businessKey);

				MainEntityType entityType =
						EntityMetadataCache.getDataEntityType(entityNumber);
				String entityName = String.valueOf(
						entityType.getDisplayName());

				this.clickShowBillListLink(view, entityName, entityNumber, ids);
				return;
			}

			BillShowParameter showParameter = new BillShowParameter();
			// 设置查看状态
			showParameter.setBillStatus(BillOperationStatus.VIEW);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setFormId(entityNumber);
			// pkId stays the raw string unless the primary key is long or Long; for example,
			// "1024" becomes 1024L for a long key but stays "1024" for a string key.
			Object pkId = businessKey;
			try {
				MainEntityType entityType =
						EntityMetadataCache.getDataEntityType(entityNumber);
				Class<?> pkType = entityType.getPrimaryKey().getPropertyType();
				if (pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
					pkId = Long.valueOf(businessKey);
				}
			} catch (Exception e) {
				// A failed metadata lookup or a non-numeric key is only logged, and the form still
				// opens with the string key.
				logger.error("Failed to convert businessKey to Long: " + businessKey +
						", " +WfUtils.getExceptionStacktrace(e));
			}
			showParameter.setPkId(pkId);

			setCommonParameter(view, showParameter, entityNumber);
			view.showForm(showParameter);
		} catch (Exception e) {
			// Any failure while building or showing the form reaches the user as a localized
			// operation-failed message carrying the exception text.
			view.showErrorNotification(String.format(
					ResManager.loadKDString("操作失败，原因：%s", "CardLinkManager_2",
							"bos-wf-engine"),
					e.getMessage()));
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 点击跳转列表页面
	 * 
	 * @param view
	 * @param title
	 * @param entityNumber
	 * @param ids
	 */
	public void clickShowBillListLink(IFormView view, String title, String entityNumber, List<String> ids) {
		clickShowBillListLink(view, title, entityNumber, null, ids);
	}

	/**
	 * 点击跳转列表页面
	 * 
	 * @param view
	 * @param title
	 * @param entityNumber
	 * @param billType
	 * @param ids 
	 */
	public void clickShowBillListLink(IFormView view, String title, String entityNumber, BillTypeInfo billType,
			List<String> ids) {
		try {
			// 过滤出有列表权限的单据id
			ids = filterIdsByPermission(ids, entityNumber, view);
			ListShowParameter showParameter = new ListShowParameter();
			// With no bill type, the list opens on the entity itself; with one, the bill type's id
			// and layout are used, and its name, when present, replaces the caption title.
			if (billType == null) {//单据类型为空，则默认打开平台列表
				showParameter.setBillFormId(entityNumber);
			}else {//使用扩展能力显示列表
				showParameter.setBillTypeId(billType.getId());
				showParameter.setBillFormId(billType.getLayout());
				if (billType.getName() != null) {
					title = billType.getName();
				}
			}

			ListFilterParameter filterParameter = new ListFilterParameter();
			// pkType stays null if the metadata lookup fails, and the ids are then linked as
			// strings.
			Class<?> pkType = null;
			try {
				MainEntityType entityType =
						EntityMetadataCache.getDataEntityType(entityNumber);
				pkType = entityType.getPrimaryKey().getPropertyType();
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}

			if (ids == null || ids.isEmpty()) {
				// A null or empty list, including one emptied by the permission filter, gets the
				// always-false filter 1 != 1, so the list opens empty instead of showing every
				// bill.
				filterParameter.setFilter(new QFilter("1", "!=", 1));
				showParameter.setListFilterParameter(filterParameter);
			}else {
				if (pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
					// Long keys are linked as numbers so they match a long primary key; string
					// keys are linked unchanged.
					List<Long> longIds = BizFlowUtil.getLongBusinessKeys(ids);
					for (Long id : longIds) {
						showParameter.addLinkQueryPkId(id);
					}
				} else {
					for (String id : ids) {
						showParameter.addLinkQueryPkId(id);
					}
				}
			}
			
			
			showParameter.setCaption(String.format(
					ResManager.loadKDString("%s列表", "CardLinkManager_1", "bos-wf-engine"),
					title));

			setCommonParameter(view, showParameter, entityNumber);
			view.showForm(showParameter);
		} catch (Exception e) {
			view.showErrorNotification(String.format(
					ResManager.loadKDString("操作失败，原因：%s", "CardLinkManager_2",
							"bos-wf-engine"),
					e.getMessage()));
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 过滤出有列表权限的单据id
	 * 
	 * @param ids
	 * @param entityNumber
	 * @param view
	 * @return
	 */
	private List<String> filterIdsByPermission(List<String> ids, String entityNumber, IFormView view) {
		
		// Ids come back unchanged when the input is null or empty, when the strategy needs no
		// check, or when the entity number is empty; only in the remaining case does the current
		// form's app id drive the filtering.
		if (ids == null || ids.isEmpty()) {
			return ids;
		}
		// 不需要校验权限
		if (!BizFlowGraphUtil.needVerifyPermission(entityNumber, permStrategy)) {
			return ids;
		}
		if (WfUtils.isEmpty(entityNumber)) {
			return ids;
		}
		
		String appId = view.getFormShowParameter().getAppId();
		return BizFlowGraphUtil.filterBillIdsByPermission(ids, entityNumber, appId);
	}
	
	private void setCommonParameter(IFormView view, FormShowParameter showParameter, String entityNumber) {
		// Every form opened from a card skips the license check and opens in a new main tab.
		showParameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (!BizFlowGraphUtil.needVerifyPermission(entityNumber, permStrategy)) {// 根据权限策略和单据标识，是否免校验权限
			showParameter.setHasRight(true);
		} else {
			// The app id used for the same-app test is derived from the entity number and the
			// current form's app id.
			String appId = BizFlowGraphUtil.getAppId(entityNumber, view.getFormShowParameter().getAppId());
			PermissionService permissionService = ServiceFactory
					.getService(PermissionService.class);
			//是否相同应用，相同应用无需校验权限
            boolean notNeedCheckPerm = permissionService.notNeedCheckPermForEntityInApp(appId,
                    entityNumber);
            // When the permission service reports that the entity needs no check in that app,
            // access is granted outright. Otherwise the opened form is told to skip its own app
            // check and to check rights against the app that owns the form, looked up from the
            // entity number.
            if(notNeedCheckPerm) {
            	// 相同应用，无需校验
            	showParameter.setHasRight(true);
            }else {
            	showParameter.setCustomParam("PERM_IGNORE_CHECKAPP", true);
            	//设置跳转的校验应用id
            	String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
            	showParameter.setCustomParam("checkRightAppId", originalAppId);
            }
		}
	}
}

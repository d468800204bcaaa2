/*
 * Builds engine entities from DynamicObject data, either by reflection or through the entity
 * manager of the current command context, and stamps creator, modifier and date fields on a
 * DynamicObject. Stamping sets only properties the object's type declares and skips a fixed set of
 * entity names. It keeps an existing creator on three entities and, during migration, keeps dates
 * that are already present.
 */
package kd.bos.workflow.engine;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.service.WfJobThreadTruck;

public class EntityUtil {

	/**
	 * These field names go to resetDate, while addCreateAndModifyInfo checks the same names as
	 * literals, so both must change together.
	 */
	private static final String CREATEDATE = "createDate";
	private static final String CREATETIME = "createtime";
	private static final String MODIFYDATE = "modifyDate";
	private static final String MODIFYTIME = "modifytime";

	public static <T extends Entity> T createEntity(Class<? extends Entity> managedEntityClass) {
		// The cast is unchecked, so asking for a type that differs from the created class fails
		// with ClassCastException where the caller uses the result, not here.
		return (T) TypesContainer.createInstance(managedEntityClass);
	}

	public static <T extends Entity> T createEntity(Class<? extends Entity> managedEntityClass,
			DynamicObject dynamicObject) {
		if (managedEntityClass == null) {
			throw new RuntimeException(" failed to  Create Instance,Class is Null.");
		}
		try {
			// getConstructor finds only a public constructor taking exactly one DynamicObject. If
			// there is none, the NoSuchMethodException is wrapped below with the class name, and
			// the original exception is kept as the cause.
			return (T) managedEntityClass.getConstructor(DynamicObject.class).newInstance(dynamicObject);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException
				| InvocationTargetException | SecurityException e) {
			throw new RuntimeException(
					String.format("%s failed to  Create Instance: %s", managedEntityClass.getName(), e.getMessage()),
					e);
		}
	}

	/**
	 * DynamicObject集合转成entity集合
	 * 
	 * @param clazz
	 * @param dynamicObjectCollection
	 * @return
	 */
	public static <T extends Entity> List<T> toEntityCollection(Class<? extends Entity> clazz,
			DynamicObjectCollection dynamicObjectCollection) {
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			return new ArrayList<>();
		}
		AbstractEntityManager<T> manager = null;
		List<T> ret = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			// The manager is looked up only on the first row, so a null or empty input returns
			// early without needing a command context. Every row then goes through the same
			// manager.create, and input order is kept.
			if (manager == null) {
				manager = Context.getCommandContext().getProcessEngineConfiguration()
						.getEntityManagerByEntityClass(clazz);
			}
			ret.add(manager.create(dynamicObject));
		}
		return ret;
	}

	public static DynamicObject addCreateAndModifyInfo(DynamicObject dynObj, boolean flag) {

		// 不需要修改时间的实体，先过滤，再设置
		String entityName = dynObj.getDynamicObjectType().getName();
		// dynObj must not be null, because its type is read before any check. Example: a
		// wf_hicomment object comes back unchanged even with flag true.
		if (entityInNotModifyList(entityName)) {
			return dynObj;
		}
		DataEntityPropertyCollection dc = dynObj.getDataEntityType().getProperties();
		// With flag true the creator fields are stamped as well; with false only the modifier
		// fields are touched.
		if (flag) {
			if (dc.get("creatorId") != null) {
				resetCreatorId(dynObj);
			}
			if (dc.get("createDate") != null) {
				EntityUtil.resetDate(dynObj, CREATEDATE);
			}
			if (dc.get("createtime") != null) {
				EntityUtil.resetDate(dynObj, CREATETIME);
			}

		}
		if (dc.get("modifierId") != null) {
			dynObj.set("modifierId", WfUtils.getCurrentUser());
		}
		if (dc.get("modifyDate") != null) {
			EntityUtil.resetDate(dynObj, MODIFYDATE);
		}
		if (dc.get("modifytime") != null) {
			EntityUtil.resetDate(dynObj, MODIFYTIME);
		}
		return dynObj;
	}

	private static void resetCreatorId(DynamicObject dynObj) {
		if (dynObj == null || dynObj.getDynamicObjectType() == null) {
			return;
		}
		if (dynObj.get("creatorId") == null) {
			dynObj.set("creatorId", WfUtils.getCurrentUser());
			return;
		}
		String entityName = dynObj.getDynamicObjectType().getName();
		// On these three entities an existing creator is kept; on any other entity it is replaced
		// by the current user even when already set.
		if (EntityNumberConstant.EXECUTION.equals(entityName)
				|| EntityNumberConstant.MYINITIATEPROCESS.equals(entityName)
				|| EntityNumberConstant.HIPROCINST.equals(entityName)) {
			return;
		}
		dynObj.set("creatorId", WfUtils.getCurrentUser());
	}

	private static void resetDate(DynamicObject dynObj, final String dateField) {
		boolean resetDate = true;
		Object migrate = WfJobThreadTruck.get("migrate");
		// Boolean.parseBoolean accepts only "true", ignoring case. So a migrate value of "TRUE"
		// keeps existing dates, while "yes" or "1" still overwrites them with now.
		if (WfUtils.isNotEmptyString(migrate) && Boolean.parseBoolean(String.valueOf(migrate))) {
			resetDate = false;
		}
		if (resetDate) {
			dynObj.set(dateField, WfUtils.now());
		} else {
			if (dynObj.get(dateField) == null) {
				dynObj.set(dateField, WfUtils.now());
			}
		}
	}

	private static boolean entityInNotModifyList(String entityName) {
		// A switch on a String throws NullPointerException for a null name, and its case labels
		// must be compile-time constants.
		switch (entityName) {
			case EntityNumberConstant.HIJOBRECORD:
			case EntityNumberConstant.EVENTJOB:
			case "evt_hiabnormalsubs":
			case EntityNumberConstant.HICOMMENT:
				return true;
			default:
				return false;
		}
	}

}

/*
 * Field names of the administrator record, shared by the entity getters and setters, its
 * persistent-state map and the manager's query filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

public final class AdministratorConstants {

	public static final String USERID = "userid";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String BUSAPPID = "busappid";
	public static final String BUSPROCESSID = "busprocessid";
	public static final String ADMINTYPE = "admintype";
	public static final String ADMINID = "adminid";
	public static final String ADMINNAME = "adminname";
	public static final String PARENTID = "parentid";
	public static final String ORGENTRY = "orgentry";
	/**
	 * Dotted names reach into fields of the org or app entry rows instead of the header record.
	 */
	public static final String ORG_ID = "orgentry.orgid";
	public static final String ORG_INCLUDESUBORG = "orgentry.includesuborg";
	public static final String APP_BIZAPP = "appentry.bizapp";
    
}

/*
 * Implements the dead-letter job record as a thin view over the inherited dynamicObject. Each
 * getter and setter reads or writes one named property, keyed by the constants declared on
 * DeadLetterJobEntity. One constructor takes a metadata type name and builds an empty
 * DynamicObject of that type; another wraps an existing DynamicObject. getPersistentState extends
 * the superclass map with the error and descriptive fields. Some accessors share storage: both
 * stack-trace getter/setter pairs use one key, and orgUnitId reuses the orgunit property.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.WfUtils;

public class DeadLetterJobEntityImpl extends AbstractWfJobEntityImpl implements DeadLetterJobEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Type name given to the String constructor; when it is empty, getDynObjTypeName falls back to
     * the superclass value.
     */
    private String dynObjTypeName;

    public DeadLetterJobEntityImpl() {
        super();
    }
    /**
     * The field is assigned before getDynObjTypeName is called, so the metadata lookup uses the
     * given name rather than the fallback. If the lookup or DynamicObject creation throws, only
     * the message is logged at info level. The constructor then returns without assigning
     * dynamicObject.
     */
    public DeadLetterJobEntityImpl(String dynObjTypeName){
        this.dynObjTypeName = dynObjTypeName;
        try {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.getDynObjTypeName());
            this.dynamicObject = new DynamicObject(type);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    @Override
    public String getDynObjTypeName(){
        if(WfUtils.isNotEmpty(this.dynObjTypeName)){
            return this.dynObjTypeName;
        }else{
            return super.getDynObjTypeName();
        }
    }

    /**
     * Wraps an already loaded row; the type-name field stays null, so getDynObjTypeName returns
     * the superclass value.
     */
    public DeadLetterJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Starts from the superclass map, cast unchecked to Map<String,Object>, and adds eight
     * properties under their constant keys; orgviewid, processtype, orgunit and bizapp are not
     * added here.
     */
    @Override
    public Object getPersistentState() {
        @SuppressWarnings("unchecked")
        Map<String,Object> persistentState = (Map<String, Object>) super.getPersistentState();

        persistentState.put(DeadLetterJobEntity.ERRORCODE, getErrorCode());
        persistentState.put(DeadLetterJobEntity.ERRORTYPE, getErrorType());
        persistentState.put(DeadLetterJobEntity.SOLUTION, getSolution());
        persistentState.put(DeadLetterJobEntity.EXCEPTIONSTACKTRACE, getExceptionStackMessage());
        persistentState.put(DeadLetterJobEntity.SUBJECT, getSubject());
        persistentState.put(DeadLetterJobEntity.ENTRABILLNAME, getEntrabillname());
        persistentState.put(DeadLetterJobEntity.KEYVERSION, getKeyversion());
        persistentState.put(DeadLetterJobEntity.ELEMENTNAME, getElementName());

        return persistentState;
    }

    @Override
    public String toString() {
        return "DeadLetterJobEntity [id=" + getId() + "]";
    }

    /**
     * Reads and writes the same exceptionStackMessage property as getExceptionStackMessage and
     * setExceptionStackMessage, so either pair sees the value written through the other.
     */
    @SimplePropertyAttribute(name = DeadLetterJobEntity.EXCEPTIONSTACKTRACE)
    public String getExceptionStacktrace() {
        return dynamicObject.getString(DeadLetterJobEntity.EXCEPTIONSTACKTRACE);
    }

    public void setExceptionStacktrace(String exception) {
        dynamicObject.set(DeadLetterJobEntity.EXCEPTIONSTACKTRACE,exception);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ERRORCODE)
    public String getErrorCode() {
        return dynamicObject.getString(DeadLetterJobEntity.ERRORCODE);
    }

    @Override
    public void setErrorCode(final String errorCode) {
        dynamicObject.set(DeadLetterJobEntity.ERRORCODE, errorCode);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ERRORTYPE)
    public String getErrorType() {
        return dynamicObject.getString(DeadLetterJobEntity.ERRORTYPE);
    }

    @Override
    public void setErrorType(final String errorType) {
        dynamicObject.set(DeadLetterJobEntity.ERRORTYPE, errorType);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.SOLUTION)
    public String getSolution() {
        return dynamicObject.getString(DeadLetterJobEntity.SOLUTION);
    }

    @Override
    public void setSolution(String solution) {
        // The text passes through WfUtils.subStringForMax with a limit of 1900 before storage, so
        // getSolution returns the stored value rather than the original argument.
        dynamicObject.set(DeadLetterJobEntity.SOLUTION, WfUtils.subStringForMax(solution,1900));
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.EXCEPTIONSTACKTRACE)
    public String getExceptionStackMessage() {
        return dynamicObject.getString(DeadLetterJobEntity.EXCEPTIONSTACKTRACE);
    }

    @Override
    public void setExceptionStackMessage(String exceptionStackMessage) {
        dynamicObject.set(DeadLetterJobEntity.EXCEPTIONSTACKTRACE, exceptionStackMessage);
    }

    @Override
    public void setSubject(ILocaleString subject) {
        // The same 1900 limit is applied to the locale string through WfUtils.subILocaleString;
        // entrabillname, keyversion and elementName are stored as given.
        dynamicObject.set(DeadLetterJobEntity.SUBJECT,WfUtils.subILocaleString(subject,1900));
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.SUBJECT)
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString(DeadLetterJobEntity.SUBJECT);
    }

    @Override
    public void setEntrabillname(ILocaleString entrabillname) {
        dynamicObject.set(DeadLetterJobEntity.ENTRABILLNAME, entrabillname);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ENTRABILLNAME)
    public ILocaleString getEntrabillname() {
        return dynamicObject.getLocaleString(DeadLetterJobEntity.ENTRABILLNAME);
    }

    @Override
    public void setKeyversion(ILocaleString keyversion) {
        dynamicObject.set(DeadLetterJobEntity.KEYVERSION, keyversion);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.KEYVERSION)
    public ILocaleString getKeyversion() {
        return dynamicObject.getLocaleString(DeadLetterJobEntity.KEYVERSION);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ELEMENTNAME)
    public ILocaleString getElementName() {
        return dynamicObject.getLocaleString(DeadLetterJobEntity.ELEMENTNAME);
    }

    @Override
    public void setElementName(ILocaleString elementName) {
        dynamicObject.set(DeadLetterJobEntity.ELEMENTNAME, elementName);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ORGUNITID)
    public Long getOrgUnitId() {
        // There is no separate orgUnitId storage: both accessors route to the orgunit property, so
        // after setOrgUnitId(5L), getOrgUnit() returns 5.
        return getOrgUnit();
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        setOrgUnit(orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ORGVIEWID)
    public String getOrgViewId() {
        return dynamicObject.getString(DeadLetterJobEntity.ORGVIEWID);
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set(DeadLetterJobEntity.ORGVIEWID, orgViewId);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(DeadLetterJobEntity.PROCESSTYPE);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set(DeadLetterJobEntity.PROCESSTYPE, processType);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.ORGUNIT)
    public Long getOrgUnit() {
        // The property may hold either a referenced DynamicObject or a raw id. For a referenced
        // object its "id" is returned; otherwise the value is read directly as a Long.
        Object orgUnit = dynamicObject.get(DeadLetterJobEntity.ORGUNIT);
        if (orgUnit instanceof DynamicObject)
            return ((DynamicObject) orgUnit).getLong("id");
        else
            return dynamicObject.getLong(DeadLetterJobEntity.ORGUNIT);
    }

    @Override
    public void setOrgUnit(Long orgUnit) {
        dynamicObject.set(DeadLetterJobEntity.ORGUNIT, orgUnit);
    }

    @Override
    @SimplePropertyAttribute(name = DeadLetterJobEntity.BIZAPP)
    public String getBizApp() {
        // Same two-shape handling as getOrgUnit, but the id is read as a String.
        Object bizApp = dynamicObject.get(DeadLetterJobEntity.BIZAPP);
        if (bizApp instanceof DynamicObject)
            return ((DynamicObject) bizApp).getString("id");
        else return dynamicObject.getString(DeadLetterJobEntity.BIZAPP);
    }

    @Override
    public void setBizApp(String bizApp) {
        // Stores the plain string, so a later get returns it through the non-DynamicObject branch.
        dynamicObject.set(DeadLetterJobEntity.BIZAPP, bizApp);
    }
}

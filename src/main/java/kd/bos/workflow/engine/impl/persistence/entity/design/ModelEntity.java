/*
 * Declares the writable side of a process design model. It adds setters to the read accessors
 * inherited from Model, plus accessors for the designer's stored ids, flags and template data.
 * ModelEntityImpl implements these by reading and writing fields of a DynamicObject whose keys
 * come from DesignConstants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.repository.Model;

public interface ModelEntity extends Model, DesignerEntity {

    void setName(ILocaleString name);

    ProcessCategoryEntity getCategoryEntity();

    /**
     * ModelEntityImpl also returns this id as the model's resource id.
     */
    Long getBPMNXMLID();

    void setBPMNXMLID(Long bpmnxmlid);

    Long getPNGID();

    void setPNGID(Long pngid);

    Long getGraphId();

    void setGraphId(Long graphid);

    String getEntraBillId();

    void setEntraBillId(String entrabillid);

    void setDescription(String description);

    void setDescription(ILocaleString description);

    String getEntraBill();

    void setEntraBill(String entrabill);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgunitid);

    String getOrgViewId();

    void setOrgViewId(String orgviewid);

    String getOperation();

    void setOperation(String operation);

    String getType();

    void setType(String type);

    void setModifierId(Long modifier);

    Long getModifierId();

    void setCreatorId(Long creator);

    Long getCreatorId();

    void setPublish(boolean publish);

    boolean isPublish();

    void setDiscard(boolean discard);

    boolean isDiscard();

    String getApplicationId();

    void setApplicationId(String applicationId);

    String getBusinessId();

    void setBusinessId(String businessid);

    void setTemplateId(Long templateId);

    String getTemplateNumber();

    void setTemplateNumber(String templateNumber);

    String getPrimarySubprocess();

    void setPrimarySubprocess(String primarySubprocess);

    String getBizApp();

    void setBizApp(String app);

    void setCreator(Long creator);

    /**
     * Typed Object because ModelEntityImpl may hold either a referenced record or a Long here;
     * getCreatorId reduces either one to an id.
     */
    Object getCreator();

    void setModifier(Long modifier);

    /**
     * Typed Object for the same reason as getCreator; getModifierId gives the id.
     */
    Object getModifier();

    boolean isPreset();

    void setPreset(boolean preset);
}

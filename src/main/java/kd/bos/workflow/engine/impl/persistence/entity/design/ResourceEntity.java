/*
 * Stored resource record: localized content and the language marked as current, a plain data
 * string, a name read back through getName_2, a deployment link that can only be set, and a
 * generated flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_resource.
 */
public interface ResourceEntity extends Entity {

    ILocaleString getContent();

    String getCurrentLanguage();

    String getData();

    String getName_2();

    void setContent(ILocaleString content);

    void setCurrentLanguage(String currentLanguage);

    void setData(String data);

    void setDeploymentId(long deploymentId);

    void setName(String name);

    boolean isGenerated();

    void setGenerated(boolean generated);
}

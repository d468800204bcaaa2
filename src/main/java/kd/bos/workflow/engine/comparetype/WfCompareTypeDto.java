package kd.bos.workflow.engine.comparetype;

import kd.bos.entity.filter.CompareTypeDto;

/**
 * A compare type whose values are data of another entity than the field's own, e.g. "belongs to
 * workflow role" on a user field takes wf_role values.
 */
public class WfCompareTypeDto extends CompareTypeDto {

    private static final long serialVersionUID = 3425687321094761263L;
    private String entityId;

    public WfCompareTypeDto(String id, String name, String entityId) {
        super(id, name);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}

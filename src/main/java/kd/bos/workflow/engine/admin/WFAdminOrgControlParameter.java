package kd.bos.workflow.engine.admin;

/**
 * What a level-control query is asked for: the administrator, the entity and the scene.
 */
public class WFAdminOrgControlParameter {

    private final long userId;
    private final String entityNumber;
    private final String scene;

    public WFAdminOrgControlParameter(long userId, String entityNumber, String scene) {
        this.userId = userId;
        this.entityNumber = entityNumber;
        this.scene = scene;
    }
}

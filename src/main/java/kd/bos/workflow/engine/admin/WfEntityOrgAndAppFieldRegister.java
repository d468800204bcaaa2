/*
 * Records, per entity number, which field of that entity holds the organisation and which holds
 * the application, for workflow administrator permission checks. get lazily builds the single
 * instance under a lock and runs init to seed defaults for several workflow entities, and register
 * adds or replaces entries in one static map. A lookup for an unregistered entity returns a new,
 * unstored entry whose application field is "bizapp" and whose organisation field is "orgunit".
 */
package kd.bos.workflow.engine.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 【流程管理员权限控制使用的业务实体内部业务单元/应用字段注册信息】
 * 功能描述：该类主要存储业务单元所在业务实体内部的业务单元字段/应用字段
 *
 */
public class WfEntityOrgAndAppFieldRegister {

    /**
     * key：业务实体编码
     * value：EntityOrgAndAppField 应用和业务单元实体
     */
    private static Map<String, EntityOrgAndAppField> fields = new HashMap<>();
    //ReentrantLock 可重入锁，同一个lock可以再次获取锁
    private static ReentrantLock lock = new ReentrantLock();
    private static WfEntityOrgAndAppFieldRegister instance;
    private static final String ORGUNIT = "orgunit";
    private static final String BIZAPP = "bizapp";

    /**
     * 单例模式获取实例
     *
     * @return 实例
     */
    public static WfEntityOrgAndAppFieldRegister get() {
        lock.lock();
        try {
            if (instance == null) {
                instance = new WfEntityOrgAndAppFieldRegister();
                instance.init();
            }
        } finally {
            lock.unlock();
        }
        return instance;
    }

    private void init() {
        // Arguments are entity, organisation field, then application field. A null marks a missing
        // field: wf_role has no application field and wf_billsubjectmodel has no organisation
        // field.
        register("wf_model", "orgunitid", "bizapp");
        register("wf_proctemplate", "org", "bizapp");
        register("wf_processdefinition", "orgunitid", "bizapp");
        register("wf_processinfo", "orgid", "bizapp");
        register("wf_participativeprocdef", "orgunitid", "bizapp");
        register("wf_role", "orgunit", null);
        register("wf_keyauditor", "orgunit", null);
        register("wf_billsubjectmodel", null, "bizapp");
        // An application field may be a dotted path through related data, as here, not only a
        // plain field name.
        register("wf_mbillsummary_cfg", null, "billtype.bizappid.id");

    }


    /**
     * 根据唯一的实体编码获得定义在该业务实体中的应用/业务单元
     *
     * @param entityNumber 业务实体编码
     * @return EntityOrgAndAppField实体
     */
    public EntityOrgAndAppField getOrgAndAppFieldByEntityNumber(String entityNumber) {
        // 排除无值情况，给一个默认的
        return Optional.ofNullable(fields.get(entityNumber)).orElseGet(() -> new EntityOrgAndAppField(entityNumber, BIZAPP, ORGUNIT));
    }


    /**
     * 增加业务单元等信息到注册器中
     * @param entityNumber 业务实体编码
     * @param orgField  所在业务实体的业务单元字段:(orgunit)
     * @param appField  所在业务实体的应用字段:(bizapp)
     */
    public void register(String entityNumber, String orgField, String appField) {
        // register takes the organisation field before the application field, while the
        // three-argument constructor takes them the other way round; the setters keep each value
        // in its named field.
        EntityOrgAndAppField e = new EntityOrgAndAppField();
        e.setEntityNumber(entityNumber);
        e.setOrgField(orgField);
        e.setAppField(appField);
        fields.put(entityNumber, e);
    }

    /**
     * 【介绍】
     * 功能描述：该类主要存储业务实体的应用字段和组织字段的
     *
     */
    static class EntityOrgAndAppField {

        /**
         * 业务实体编码
         */
        private String entityNumber;

        /**
         * 所在业务实体的应用字段:(bizapp)
         */
        private String appField;

        /**
         * 所在业务实体的业务单元字段:(orgunit)
         */
        private String orgField;

        /**
         * Argument order is entity, application field, organisation field, the reverse of
         * register's order for the two field names.
         */
        public EntityOrgAndAppField(String entityNumber, String appField, String orgField) {
            this.entityNumber = entityNumber;
            this.appField = appField;
            this.orgField = orgField;
        }

        public EntityOrgAndAppField() {
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getAppField() {
            return appField;
        }

        public void setAppField(String appField) {
            this.appField = appField;
        }

        public String getOrgField() {
            return orgField;
        }

        public void setOrgField(String orgField) {
            this.orgField = orgField;
        }
    }
}

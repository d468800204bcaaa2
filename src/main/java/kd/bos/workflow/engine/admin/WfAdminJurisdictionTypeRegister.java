/*
 * Maps an entity number plus a usage scene to the jurisdiction type that limits what a workflow
 * administrator can manage. The first call to get creates the single instance under a lock and
 * runs init to seed defaults; later calls return that instance. register and lookups use one
 * static map shared by every caller, and a pair with no entry falls back to includeSub.
 */
package kd.bos.workflow.engine.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.workflow.engine.admin.enumeration.WfAdminJurisdictionalLimitScene;
import kd.bos.workflow.engine.admin.enumeration.WfAdminJurisdictionalLimitType;

/**
 * 【流程管理允许设置的管理范围类型注册信息】
 * 功能描述：该类主要存储不同业务实体对应的允许设置的流程管理员管理范围
 */
public class WfAdminJurisdictionTypeRegister {

    /**
     * key: 实体编码#使用场景 拼接而成
     * value: 管理范围类型
     */
    private static Map<String, String> types = new HashMap<>();
    private static WfAdminJurisdictionTypeRegister instance;
    //ReentrantLock 可重入锁，同一个lock可以再次获取锁
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * 单例模式获取实例
     *
     * @return 本类实例对象
     */
    public static WfAdminJurisdictionTypeRegister get() {
        //加锁
        lock.lock();
        try {
            //创建单例，加锁保证只创建并初始化一个实例
            if (instance == null) {
                instance = new WfAdminJurisdictionTypeRegister();
                // Runs while the lock is still held, so a concurrent get waits until the defaults
                // are registered before it can return the instance.
                instance.init();
            }
        } finally {
            lock.unlock();
        }
        return instance;
    }

    private void init() {
        // Every default uses the listview scene, so wf_model becomes key "wf_model#listview" with
        // type "includeSub"; the same entities under edit or F7 scenes are not seeded.
        register("wf_model", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB.getValue());
        register("wf_proctemplate", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB.getValue());
        register("wf_processdefinition", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB_SUP.getValue());
        register("wf_role", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB_SUP.getValue());
        register("wf_keyauditor", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB_SUP.getValue());
        register("wf_billsubjectmodel", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB.getValue());
        register("wf_mbillsummary_cfg", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB.getValue());
        register("wf_delegatetask", WfAdminJurisdictionalLimitScene.LISTVIEW.getValue(), WfAdminJurisdictionalLimitType.INCLUDE_SUB.getValue());
    }

    /**
     * 根据实体编码与使用场景唯一性获取该业务实体所配置管理范围类型
     *
     * @param entityNumber 业务实体编码
     * @param scene        使用场景
     * @return String
     */
    public String getTypeByEntityNumberAndScene(String entityNumber, String scene) {
        // For ("wf_role", "edit") the key "wf_role#edit" has no entry, so the result is
        // "includeSub", while ("wf_role", "listview") gives "includeSubSup".
        String key = entityNumber + "#" + scene;
        // 排除无值
        return Optional.ofNullable(types.get(key)).orElseGet(WfAdminJurisdictionalLimitType.INCLUDE_SUB::getValue);
    }


    /**
     * 增加注册信息
     * @param entityNumber 业务实体编码
     * @param scene 管理范围使用场景
     * @param type 管理范围级别
     */
    public void register(String entityNumber, String scene, String type) {
        String key = entityNumber + "#" + scene;
        // A second registration for the same entity and scene replaces the earlier type.
        types.put(key, type);
    }

}

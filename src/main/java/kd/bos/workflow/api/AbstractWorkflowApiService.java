/*
 * Base web-API plugin for workflow services. Its static helpers find a DispatchService and call a
 * named service method through kd.bos.service.ServiceFactory, either on the "bos" app or on the
 * app that serves a given app id. Its instance helpers turn user numbers into user ids from cached
 * bos_user records, check whether a task exists in wf_hitaskinst, and list participant user ids
 * for a task from wf_participant. The helpers share no state.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AbstractWorkflowApiService implements IBillWebApiPlugin {

    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Resolves the app id to the app that hosts its services before the lookup, so the call
     * reaches that app's dispatcher.
     */
    private static DispatchService serviceLookup(String appId) {
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return ServiceLookup.lookup(DispatchService.class, serviceAppId);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName,
        Object... paras) {
        DispatchService service = serviceLookup(appId);
        // Calls the service by name through ServiceFactory and passes the arguments on unchanged.
        return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... paras) {
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
    }

    public void assertInServiceAndLog(String methodName, Map<String, Object> map) {
    }

    /* 
     * 根据用户的number，获取用户对象id
     */
    public Long getUserIdByNumber(String userNumber) {
        // A null or blank number returns null without a query; otherwise the first id from the
        // list lookup is returned, or null when nothing matched.
        if (StringUtils.isNotBlank(userNumber)) {
            List<String> userNumbers = new ArrayList<>(1);
            userNumbers.add(userNumber);
            List<Long> userIds = getUserIdsByNumbers(userNumbers);
            if (userIds.isEmpty()) {
                return null;
            }
            return userIds.get(0);
        }
        return null;
    }

    /* 
     *根据用户的number集合，获取用户对象id集合
     */
    public List<Long> getUserIdsByNumbers(List<String> userNumbers) {
        // Ids come in the order of the map from loadFromCache, not the input order; numbers with
        // no user are just absent, so the list can be shorter than the input.
        List<Long> userIds = new ArrayList<>(userNumbers.size());
        QFilter numberFilter = new QFilter("number", "in", userNumbers);
        QFilter[] numberFilters = {numberFilter};
        // Loads only the id property of users whose number is in the list.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id", numberFilters);
        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            DynamicObject userObject = userEntry.getValue();
            if (userObject != null) {
                Long userId = userObject.getLong("id");
                if (StringUtils.isNotBlank(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    public boolean isTaskExist(Long taskId) {
        // Looks the task id up as a primary key of wf_hitaskinst.
        return QueryServiceHelper.exists("wf_hitaskinst", taskId);
    }

    /**
     * 根据任务id，获取可以审批任务的所用户id
     */
    public List<Long> getUserIdsByTaskId(Long taskId) {
        List<Long> userIds = new ArrayList<>();
        // An "in" filter with a single id matches the rows of this one task; an id is added for
        // each row, so duplicates are kept.
        QFilter taskIdFilter = new QFilter("taskId", "in", taskId);
        QFilter[] taskIdFilters = {taskIdFilter};
        Map<Object, DynamicObject> participantMap =
            BusinessDataServiceHelper.loadFromCache("wf_participant", "userid", taskIdFilters);
        for (Map.Entry<Object, DynamicObject> userEntry : participantMap.entrySet()) {
            DynamicObject userObject = userEntry.getValue();
            if (userObject != null) {
                Long userId = userObject.getLong("userid");
                if (StringUtils.isNotBlank(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }
}

/*
 * Gathers static helpers shared by the workflow engine. They cover emptiness checks and id
 * normalization, string and locale-string cutting, joining and replacing, and user names with
 * duplicate-name marking. They also cover business object and entity name lookup, operation
 * logging, vote pass rules, user time zone formatting, and restoring the request context for
 * asynchronous jobs. Process-wide static state includes the sync-run flags, the portal form names,
 * the detected host IP, and two precompiled patterns for reading captions out of form metadata
 * JSON. Most lookups catch and log failures and return an empty value or null instead of throwing,
 * so callers must test what comes back.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.NewPortalServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.relservice.BusinessObjectQueryHelper;
import kd.bos.workflow.relservice.biz.BusinessObjectQueryContextHelper;
import kd.bos.workflow.relservice.biz.context.BusinessObjectQueryContext;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfComMultiLangUtil;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 工作流内部自带的工具类
 */
@SuppressWarnings("unchecked")
public class WfUtils {
    private static final String ENTITY_NAME = "entityName";
    /**
     * Business app id written into operation logs whose app type is BPMAPPNUMBER;
     * addOpLogByAppType and addLog pick it.
     */
    public static final String BPMAPPID = "194JD185SVFC";
    /**
     * Business app id of the workflow app; the default app id for operation logs when none is
     * named or the app type is "wf".
     */
    public static final String APPIDFORWF = "a479ec06000000ac";
    public static final String APPIDFORWFTASK = "wftask";
    /**
     * Business app id stamped on every log written by addOpLogForMsgCenter.
     */
    public static final String APPID_WF_MSG = "L+YYPU4WNDE";
    public static final String WFAPPNUMBER = "wf";
    public static final String BPMAPPNUMBER = "bpm";
    public static final String TASKHANDLECONTEXT = "taskHandleContext";
    /**
     * Database route used by the SQL form of getEntityProperties.
     */
    public static final DBRoute WFS = new DBRoute("wfs");
    private static final String PC_MAIN_CONSOLE = "pc_main_console";
    /**
     * Old-portal form name fetched from the portal service by getPcMainConsole; until a non-blank
     * value is stored here, every call asks the service again.
     */
    private static String PC_MAIN_CONSOLE_FROM_SERVICE = null;
    private static final String HOME_PAGE = "home_page";
    /**
     * New-portal form name cached by getHomePage in the same way as PC_MAIN_CONSOLE_FROM_SERVICE.
     */
    private static String HOME_PAGE_FROM_SERVICE = null;
    private static final Log logger = LogFactory.getLog(WfUtils.class);
    /**
     * Raised when the workflow.runtime.sync property is "true" and OR-ed into isSyncRun's table
     * setting; setSyncRunning is its only writer and never sets it back to false.
     */
    private static boolean localSyncRun = false;
    /**
     * Raised when the property is "smart"; makes isSyncRunSmart true and syncRunSmartMaxJob return
     * 3 without reading the config table.
     */
    private static boolean smartSyncRun = false;
    private static final String USERID = "userId";
    private static final String ORGID = "orgId";
    private static final String BOS_USER = "bos_user";
    private static final String NUMBER = "number";
    private static final String ISPASS = "ispass";
    private static final String ISOVER = "isover";
    private static final String FTRUENAME = "ftruename";
    private static final String CLIENT = "client";
    /**
     * IPv4 address found by getServerHost; once set, later calls return it without scanning
     * network interfaces again.
     */
    private static String curNodeIp;
    private static final String BYBILLNAME = "bybillname";
    private static final String[] ids = new String[]{"127", "0", "0", "1"};
    private static final String DESENSITIZED_IP = "******";
    /**
     * Matches "Caption": {...} in form metadata JSON, with group 1 holding the text between the
     * braces; [^}]* stops at the first closing brace, so the block is read as flat key/value text.
     */
    private static final Pattern captionPattern;
    /**
     * Matches one "key":"value" pair; group 1 is the key, group 2 the value, which may be empty
     * but cannot contain a double quote.
     */
    private static final Pattern keyValuePattern;

    static {
        // Applies the JVM startup value of the property once when the class loads.
        setSyncRunning(System.getProperty("workflow.runtime.sync", "false"));
        // Re-applies the property whenever the configuration center reports a change to this key;
        // the lambda ignores newValue and reads System.getProperty again.
        ConfigurationUtil.observeChange("workflow.runtime.sync", (key, newValue) -> {
            setSyncRunning(System.getProperty("workflow.runtime.sync", "false"));
        });
        // 正则表达式：提取"Caption"部分的内容
        captionPattern = Pattern.compile("\"Caption\"\\s*:\\s*\\{([^}]*)\\}");
        // 正则表达式：提取键值对("key":"value")
        keyValuePattern = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"");
    }

    /**
     * Maps the property text to a flag: "smart" raises smartSyncRun, "true" raises localSyncRun,
     * and anything else, including "false" or null, changes nothing. Values such as "smart5" do
     * not match here; only the table path in syncRunSmartMaxJob reads a number after the prefix.
     */
    private static void setSyncRunning(String syncRunning) {
        if ("smart".equals(syncRunning)) {
            smartSyncRun = true;
        } else if ("true".equals(syncRunning)) {
            localSyncRun = true;
        }
    }

    /**
     * Returns the old-portal form name from the portal service and keeps the first non-blank
     * answer in a static field. If the service throws, the error is logged and the built-in
     * "pc_main_console" is returned without caching, so the next call asks the service again.
     */
    public static String getPcMainConsole() {
        if (isEmpty(PC_MAIN_CONSOLE_FROM_SERVICE)) {
            try {
                PC_MAIN_CONSOLE_FROM_SERVICE = PortalMainFormServiceHelper.getOldPortalForm();
            } catch (Throwable ex) {
                logger.error(String.format("init pc_main_console is error, errorInfo is : %s", WfUtils.getExceptionStacktrace(ex)));
                return PC_MAIN_CONSOLE;
            }
        }
        return PC_MAIN_CONSOLE_FROM_SERVICE;
    }

    /**
     * Same lazy fetch-and-cache as getPcMainConsole for the new-portal form, falling back to
     * "home_page" when the service throws.
     */
    public static String getHomePage() {
        if (isEmpty(HOME_PAGE_FROM_SERVICE)) {
            try {
                HOME_PAGE_FROM_SERVICE = PortalMainFormServiceHelper.getNewPortalForm();
            } catch (Throwable ex) {
                logger.error(String.format("init home_page is error, errorInfo is : %s", WfUtils.getExceptionStacktrace(ex)));
                return HOME_PAGE;
            }
        }
        return HOME_PAGE_FROM_SERVICE;
    }

    /**
     * 是否是测试模式
     */
    public static boolean isTesting() {
        // True when the current trace is flagged as a test or the configuration marks a
        // performance test; getOrCreate makes a trace holder if the thread has none.
        return WfTraceType.getOrCreate().isTesting() || WfConfigurationUtil.isPerformanceTesting();
    }

    /**
     * AI features count as enabled only when the configuration center holds a non-empty value for
     * the model API key; the value itself is not checked further.
     */
    public static boolean isAIEnabled() {
        Object configCenterVal = WfConfigurationUtil.getConfigCenterVal("aimodeling.glm.api.key");
        return configCenterVal != null && StringUtils.isNotEmpty(configCenterVal.toString());
    }

    /**
     * Reads the workflow.runtime.sync row of wf_confcenter through the cached loader and treats
     * exactly "true" as synchronous; "smart" or any other text counts as false here. The result is
     * OR-ed with localSyncRun, so a JVM property of "true" forces synchronous running whatever the
     * table says. If several rows match, only the first map entry is read.
     */
    public static boolean isSyncRun() {
        boolean syncRunning = false;
        String FIELD_VALUE = "value";
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", "workflow.runtime.sync")};
        Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
        if (config != null && !config.isEmpty()) {
            syncRunning = "true".equals(config.entrySet().iterator().next().getValue().getString("value"));
        }

        return syncRunning || localSyncRun;
    }

    /**
     * Smart mode is true when the JVM flag is raised. Otherwise the default is also true, and only
     * a stored value that does not start with "smart" turns it off, so a missing row still gives
     * true. A stored "smart4" counts as smart.
     */
    public static boolean isSyncRunSmart() {
        if (smartSyncRun) {
            return true;
        } else {
            boolean isSmart = true;
            String FIELD_VALUE = "value";
            QFilter[] filters = new QFilter[]{new QFilter("key", "=", "workflow.runtime.sync")};
            Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
            if (config != null && !config.isEmpty()) {
                String val = config.entrySet().iterator().next().getValue().getString("value");
                isSmart = val != null && val.startsWith("smart");
            }

            return isSmart;
        }
    }

    /**
     * Job limit for smart sync mode: 3 by default and always 3 when the JVM flag is raised. A
     * stored "smart" followed by digits yields those digits, so "smart5" gives 5 and plain "smart"
     * keeps 3. Text such as "smartX" makes Integer.parseInt throw NumberFormatException to the
     * caller.
     */
    public static int syncRunSmartMaxJob() {
        if (smartSyncRun) {
            return 3;
        } else {
            int maxCount = 3;
            String FIELD_VALUE = "value";
            QFilter[] filters = new QFilter[]{new QFilter("key", "=", "workflow.runtime.sync")};
            Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
            if (config != null && !config.isEmpty()) {
                String val = config.entrySet().iterator().next().getValue().getString("value");
                if (val != null && val.startsWith("smart") && val.length() > "smart".length()) {
                    maxCount = Integer.parseInt(val.substring("smart".length()));
                }
            }

            return maxCount;
        }
    }

    /**
     * Keeps the first max characters; null and strings within the limit come back unchanged, so
     * "abcdef" with max 4 gives "abcd". A negative max makes substring throw.
     */
    public static String subStringForMax(String value, int max) {
        return value != null && value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Keeps as many whole split-separated parts as fit within max characters, counting the
     * separators between kept parts, and stops at the first part that would overflow. One leading
     * and one trailing separator are stripped first. Example: "a,bb,ccc", max 5, split ",": "a" is
     * 1, "a,bb" is 4, adding ",ccc" would make 8, so the result is "a,bb". A first part longer
     * than max gives an empty string; null, empty or max of zero or less return the input.
     */
    public static String subStringForMaxBySplit(String value, int max, String split) {
        if (value != null && !value.isEmpty() && max > 0) {
            if (value.endsWith(split) && value.length() >= split.length()) {
                value = value.substring(0, value.length() - split.length());
            }

            if (value.startsWith(split) && value.length() >= split.length()) {
                value = value.substring(split.length());
            }

            StringBuilder result = new StringBuilder();
            // Pattern.quote makes the separator literal, so "|" or "." are not read as regex
            // syntax.
            String[] parts = value.split(Pattern.quote(split));
            int currentLength = 0;

            for (String part : parts) {
                int newLength = currentLength + part.length();
                // The separator only counts once something has been kept, so the first part adds
                // just its own length.
                if (currentLength > 0) {
                    newLength += split.length();
                }

                if (newLength > max) {
                    break;
                }

                if (currentLength > 0) {
                    result.append(split);
                }

                result.append(part);
                currentLength = newLength;
            }

            return result.toString();
        } else {
            return value;
        }
    }

    /**
     * Cuts every language value in place with subStringForMax and returns the same object, so the
     * caller's locale string is changed; only existing keys are written.
     */
    public static ILocaleString subILocaleString(ILocaleString value, int max) {
        if (value != null && !value.isEmpty()) {
            for (Map.Entry<String, String> entry : value.entrySet()) {
                String val = entry.getValue();
                value.put(entry.getKey(), subStringForMax(val, max));
            }
        }

        return value;
    }

    /**
     * Linear, case-sensitive search; null entries are skipped and a null value never matches. A
     * null array throws NullPointerException.
     */
    public static boolean exist(String[] arr, String value) {
        for (String tmp : arr) {
            if (tmp != null && tmp.equals(value)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isTestingPlan() {
        return false;
    }

    /**
     * 多语言是否为空(至少有一个语言是有值的)<br>
     */
    public static boolean isEmpty(ILocaleString value) {
        // Empty means null, no keys, or every language value null or whitespace; a single
        // non-blank language makes it non-empty.
        if (value == null || value.keySet().isEmpty()) {
            return true;
        } else {
            Set<String> langSet = value.keySet();
            for (String lang : langSet) {
                if (WfUtils.isNotEmpty(value.get(lang))) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isNotEmpty(ILocaleString value) {
        return !isEmpty(value);
    }

    /**
     * 字符串值是否为空
     */
    public static boolean isEmpty(String value) {
        // Whitespace-only text such as "  " counts as empty because it is trimmed before the
        // length test.
        return value == null || value.trim().length() <= 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * 对象是否是空对象
     */
    public static boolean isNullObject(Object obj) {
        return obj == null;
    }

    public static boolean isNotNullObject(Object obj) {
        return !isNullObject(obj);
    }

    /**
     * 对象是否是空字符串(null,"","  ")
     */
    public static boolean isEmptyString(Object value) {
        // Only text-like values are tested: strings, numbers, characters, booleans and string
        // builders are converted with toString and checked for blankness. Any other non-null
        // object, such as a map or a date, is reported as not empty without being inspected. A
        // number never prints blank, so 0 counts as not empty.
        if (value == null) {
            return true;
        } else if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Character) && !(value instanceof Boolean) && !(value instanceof StringBuffer) && !(value instanceof StringBuilder)) {
            return false;
        } else {
            return isEmpty(value.toString());
        }
    }

    /**
     * 对象是否不是空字符串(''或null)
     */
    public static boolean isNotEmptyString(Object value) {
        // Unlike isEmptyString, every non-null object is converted with toString, so a list is
        // judged on its printed form and an empty list, printed "[]", counts as not empty.
        if (value == null) {
            return false;
        } else {
            return isNotEmpty(value.toString());
        }
    }

    /**
     * 获取traceType
     *
     * @param defaultVal
     */
    public static String getTraceType(String defaultVal) {
        // A null default becomes "WORKFLOW"; the current trace's type wins whenever a trace exists
        // and has a type set.
        defaultVal = defaultVal != null ? defaultVal : "WORKFLOW";
        return WfTraceType.get() != null && WfTraceType.get().getTraceType() != null ? WfTraceType.get().getTraceType() : defaultVal;
    }

    /**
     * Copies the request fields a background job needs into a plain map under the keys
     * restoreRequestContext reads back; the test flag comes from the current trace, not the
     * context. Tenant, account, trace and session ids are not stored, because the restore side
     * takes them from the thread that runs the job.
     */
    public static Map<String, Object> dumpRequestContext(RequestContext context) {
        Map<String, Object> requestContext = new HashMap();
        requestContext.put("userId", context.getUserId());
        requestContext.put("userName", context.getUserName());
        requestContext.put("orgId", context.getOrgId());
        requestContext.put("clientUrl", context.getClientUrl());
        requestContext.put("unitTest", WfTraceType.getOrCreate().isTesting());
        requestContext.put("loginIp", context.getLoginIP());
        requestContext.put("clientFullContextPath", context.getClientFullContextPath());
        requestContext.put("client", context.getClient());
        return requestContext;
    }

    /**
     * Writes a saved map back into the given context. orgId is parsed from its text form, so a
     * Long or a numeric string both work, while a missing value or the text "null" leaves the org
     * unset. The test flag and the srcLang language are applied only when present;
     * dumpRequestContext does not write srcLang.
     */
    private static void restoreRequestContext(RequestContext context, Map<String, Object> requestContext) {
        context.setUserId((String) requestContext.get("userId"));
        context.setUserName((String) requestContext.get("userName"));
        if (requestContext.get("orgId") != null && !requestContext.get("orgId").equals("null")) {
            context.setOrgId(Long.parseLong(String.valueOf(requestContext.get("orgId"))));
        }

        context.setClientUrl((String) requestContext.get("clientUrl"));
        context.setLoginIP((String) requestContext.get("loginIp"));
        context.setClientFullContextPath((String) requestContext.get("clientFullContextPath"));
        context.setClient((String) requestContext.get("client"));
        Object unitTest = requestContext.get("unitTest");
        if (unitTest != null) {
            WfTraceType.getOrCreate().setTesting((Boolean) unitTest);
        }

        if (requestContext.get("srcLang") != null) {
            context.setLang(Lang.from((String) requestContext.get("srcLang")));
        }

    }

    public static void restoreRequestContext(JobEntity wfJob) {
        // Restores from the JSON held in the job's handler configuration; see
        // restoreRequestContext(String).
        restoreRequestContext(wfJob.getJobHandlerConfiguration());
    }

    /**
     * Rebuilds the request context for an asynchronous job from the payload's _requestContext_
     * entry, and does nothing when synchronous running is on. Tenant, account, trace and global
     * session ids are read from the current context before RequestContext.create replaces it, then
     * copied onto the new one. The job therefore keeps the running thread's tenant and trace while
     * taking user, org and client data from the payload.
     */
    public static void restoreRequestContext(String configuration) {
        if (isSyncRun()) {
            return;
        }
        Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
        Map<String, Object> context = (Map)payload.get("_requestContext_");
        // These reads must come before create(), which installs a fresh context for the thread.
        String traceId = RequestContext.get().getTraceId();
        String tenantId = RequestContext.get().getTenantId();
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        String globalSessionId = RequestContext.get().getGlobalSessionId();
        RequestContext rc = RequestContext.create();
        restoreRequestContext(rc, context);
        rc.setAccountId(accountId);
        rc.setTraceId(traceId);
        rc.setTenantCode(tenantCode);
        rc.setTenantId(tenantId);
        rc.setGlobalSessionId(globalSessionId);
        // Runs last so a no-login session id can replace the global session id just copied from
        // the old context.
        fixGlobalSessionId2NoLogin(payload);
    }

    /**
     * Switches the thread's global session id to a no-login one for no-code flows. A top-level
     * processType other than NoCodeFlow stops it at once. If noLoginRequired sits at top level, it
     * and noLoginGlobalSessionId are read there; otherwise processType, the flag and the id are
     * read from the variables map. The id is only set when the flag is Boolean.TRUE and the id is
     * not blank.
     */
    private static void fixGlobalSessionId2NoLogin(Map<String, Object> payload) {
        if (payload.containsKey("processType") && !ModelType.NoCodeFlow.name().equals(payload.get("processType"))) {
            return;
        }

        if (payload.containsKey("noLoginRequired")) {
            if (Boolean.TRUE.equals(payload.get("noLoginRequired"))) {
                String noLoginGlobalSessionId = (String)payload.get("noLoginGlobalSessionId");
                if (StringUtils.isNotBlank(noLoginGlobalSessionId)) {
                    RequestContext.get().setGlobalSessionId(noLoginGlobalSessionId);
                }
            }
        } else {
            Object variables = payload.get("variables");
            if (!(variables instanceof Map)) {
                return;
            }

            if (!ModelType.NoCodeFlow.name().equals(((Map)variables).get("processType"))) {
                return;
            }

            if (Boolean.TRUE.equals(((Map)variables).get("noLoginRequired"))) {
                String noLoginGlobalSessionId = (String)((Map)variables).get("noLoginGlobalSessionId");
                if (StringUtils.isNotBlank(noLoginGlobalSessionId)) {
                    RequestContext.get().setGlobalSessionId(noLoginGlobalSessionId);
                }
            }
        }

    }

    /**
     * Same rebuild as restoreRequestContext(String) but replaces the saved userId with the given
     * one before restoring, and does not apply the no-login session id. The put writes into the
     * map parsed from JSON, so a payload without _requestContext_ raises NullPointerException.
     */
    public static void restoreRequestContext(String configuration, String userId) {
        if (!isSyncRun()) {
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map<String, Object> context = (Map)payload.get("_requestContext_");
            context.put("userId", userId);
            String traceId = RequestContext.get().getTraceId();
            String tenantId = RequestContext.get().getTenantId();
            String tenantCode = RequestContext.get().getTenantCode();
            String accountId = RequestContext.get().getAccountId();
            String globalSessionId = RequestContext.get().getGlobalSessionId();
            RequestContext rc = RequestContext.create();
            restoreRequestContext(rc, context);
            rc.setAccountId(accountId);
            rc.setTraceId(traceId);
            rc.setTenantCode(tenantCode);
            rc.setTenantId(tenantId);
            rc.setGlobalSessionId(globalSessionId);
        }
    }

    /**
     * Removes and returns the value, so a second pop of the same key gives null; a null map also
     * gives null.
     */
    public static Object pop(Map<String, Object> payload, String property) {
        if (payload != null) {
            return payload.remove(property);
        } else {
            return null;
        }
    }

    /**
     * License-verification and license-limit engine errors, matched by error code ignoring case,
     * are reduced to their message; every other throwable yields its full stack trace, and null
     * yields a fixed marker text.
     */
    public static String getExceptionStacktrace(Throwable exception) {
        if (exception == null) {
            return "exception is null!!!!";
        } else if (exception instanceof WFEngineException && ((WFEngineException)exception).getErrorCode() != null && (WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(((WFEngineException)exception).getErrorCode().getCode()) || WFErrorCode.licenseExceedLimitException().getCode().equalsIgnoreCase(((WFEngineException)exception).getErrorCode().getCode()))) {
            return exception.getMessage();
        } else {
            return ExceptionUtils.getStackTrace(exception);
        }
    }

    /**
     * A LocaleString resolves itself through getLocaleValue. Any other ILocaleString is tried in
     * order: current language, then GLang, then the system default language, then zh_CN. Blank
     * values fall through the first two steps, but the default-language step only falls through on
     * null, so a blank default-language value is returned. Null input gives an empty string.
     */
    public static String getLocaleValue(ILocaleString val) {
        if (val == null) {
            return "";
        } else {
            String localValue;
            if (val instanceof LocaleString) {
                localValue = val.getLocaleValue();
            } else {
                localValue = val.get(Lang.get().toString());
                logger.info("当前语言为:{}", Lang.get().toString());
                if (StringUtils.isBlank(localValue)) {
                    localValue = val.getRawValue("GLang");
                    if (StringUtils.isBlank(localValue)) {
                        String defaultLangNumber = InteServiceHelper.getDefaultLangNumber();
                        localValue = val.getRawValue(defaultLangNumber);
                        if (localValue == null) {
                            localValue = val.getRawValue(Lang.zh_CN.toString());
                        }
                    }
                }
            }

            return localValue;
        }
    }

    /**
     * Drops the last ten characters of the class name, lowercases the rest and adds the "wf_"
     * prefix: "TaskEntityImpl" gives "wf_task". Names shorter than ten characters throw
     * StringIndexOutOfBoundsException.
     */
    public static String getDynObjectTypeName(String className) {
        return "wf_" + className.substring(0, className.length() - 10).toLowerCase();
    }

    /**
     * Loads id, name, number, picture and open id of a bos_user through the cache. Any failure is
     * logged and an info built from null is returned, so the result is never null but its fields
     * may be empty.
     */
    public static User findUserById(long userId) {
        try {
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id,name,number,picturefield,useropenid");
            return new UserInfo(user);
        } catch (Exception e) {
            logger.warn(getExceptionStacktrace(e));
            return new UserInfo((DynamicObject) null);
        }
    }

    /**
     * 获取多语言用户名称
     * @param userIds
     * @return
     */
    public static ILocaleString getILocaleUsersName(List<Long> userIds) {
        // Builds, for each supported language, a comma-joined list of user names in the order of
        // userIds; a user without a name in that language contributes its GLang name.
        ILocaleString userName= new LocaleString();
        if(userIds == null || userIds.isEmpty()) {
            return userName;
        }
        Lang[] languages = WfUtils.getSupportLangs();
        for(Long uid : userIds) {
            ILocaleString uName= WfUtils.findUserName(uid);
            if(uName==null){
                logger.debug("unfinduser:"+uid);
                continue;
            }
            for(Lang language: languages){
                String lang = language.toString();
                String name = (WfUtils.isEmpty(uName.getItem(lang))?uName.get("GLang"):uName.getItem(lang));
                // The first name for a language is stored directly and later ones are appended
                // after a comma, so "Ann" then "Bob" gives "Ann,Bob".
                if(WfUtils.isEmpty(userName.getItem(lang)))
                    userName.setItem(lang,name);
                else
                    userName.setItem(lang,String.format("%s,%s",userName.getItem(lang),name));
            }
        }
        return userName;
    }

    /**
     * Joins each user's name, as printed by the locale string's toString, with commas and then
     * cuts the leading comma. Users whose name has no value in the current language are left out;
     * a null list throws NullPointerException.
     */
    public static String getUsersName(List<Long> userIds) {
        StringBuilder usb = new StringBuilder();
        ILocaleString userName = null;
        for (Long uid : userIds) {
            userName = WfUtils.findUserName(uid);
            if (null != userName && userName.getLocaleValue() != null) {
                usb.append(",").append(userName);
            }
        }
        if (usb.length() > 0)
            return usb.substring(1);
        else
            return "";
    }

    /**
     * @Description 获取多语言用户名称
     * @param userId
     * @return ILocaleString
     */
    public static ILocaleString findUserName(Long userId) {
        // Returns the user's name per supported language plus GLang, adding the user number in
        // brackets when another user shares the name, e.g. "Li(0012)". Null or 0 gives an empty
        // locale string and -1 gives the automatic approver's name. Lookup errors are logged and
        // whatever was filled is kept. Finally, if the request language has no value, the GLang
        // value is copied into it.
        ILocaleString userName = new LocaleString();
        // isEmpty(Long) also treats 0 as empty, so id 0 never reaches the lookup.
        if (userId == null || isEmpty(userId)) {
            return userName;
        } else {
            if (userId.equals(-1L)) {
                return getAutoApproverName();
            }
            try {
                ILocaleString userNameTemp = new LocaleString();
                User user = findUserById(userId);
                if (user == null) {
                    return userName;
                }
                ILocaleString nameFromUser = user.getName();
                if (isEmpty(nameFromUser)) {
                    return userName;
                }
                for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                    userNameTemp.put(lang.name(), nameFromUser.get(lang.name()));
                }
                // GLang takes the name object's toString and is the fallback copied into the
                // request language at the end.
                userNameTemp.put("GLang", nameFromUser.toString());
                Object number = null;
                String name = userNameTemp.getLocaleValue();
                // Duplicates are checked with the name in the current language, and the number is
                // only fetched when that name repeats.
                if (isNotEmpty(name) && isUserNameRepeat(name, userId)) {
                    number = user.getNumber();
                }
                Set<String> userKeySet = userNameTemp.keySet();
                String value = null;
                for (String key : userKeySet) {
                    value = userNameTemp.get(key);
                    if (value != null && !isEmpty(value)) {
                        // A value that already contains the number is kept as is, so the number is
                        // never added twice.
                        if (isNotEmptyString(number) && number != null && !value.contains(number.toString())) {
                            userName.put(key, String.format("%s(%s)", value, number));
                        } else {
                            userName.put(key, String.format("%s", value));
                        }
                    }
                }
            } catch (Exception ex) {
                logger.warn(getExceptionStacktrace(ex));
            }
            String lang = RequestContext.get().getLang().toString();
            if (isNotEmpty(userName) && isEmpty(userName.get(lang))) {
                userName.put(lang, userName.get("GLang"));
            }
            return userName;
        }
    }

    /**
     * 获取用户名(简体中文)
     * @param userId
     * @return
     */
    public static String findUserNameForSimplifiedCHINESE(Long userId) {
        // Returns only the simplified Chinese name; -1 maps to the automatic-approval prompt text,
        // while null, 0 and lookup errors give null.
        String userName = null;
        if (isNotEmpty(userId)) {
            if (userId.equals(-1L)) {
                return ResManager.loadKDString("自动审核", "WfUtils_5", "bos-wf-engine", new Object[0]);
            } else {
                try {
                    User user = findUserById(userId);
                    if (null == user) {
                        return userName;
                    }
                    ILocaleString userNameLocal = user.getName();
                    if (null == userNameLocal) {
                        return userName;
                    }
                    return userNameLocal.getLocaleValue_zh_CN();
                } catch (Exception ex) {
                    logger.warn(getExceptionStacktrace(ex));
                }
            }
        }
        return userName;
    }

    /**
     * 判断用户名是否重复
     */
    public static boolean isUserNameRepeat(String userName, Long userId) {
        // Checks one name through the batch path, so the same configuration switch, cache and
        // table lookup apply.
        Map<String,Boolean> userNameRepeatMap =  batchIsUserNameRepeat(Collections.singletonList(userName));
        if(userNameRepeatMap == null) {
            return false;
        }

        return Boolean.TRUE.equals(userNameRepeatMap.get(userName));
    }


    /**
     * 批量用户名是否重复, 数量超过50的，从数据库判断
     */
    public static Map<String, Boolean> batchIsUserNameRepeat(List<String> userNameList) {
        // Maps every input name to whether another user shares it in the current language,
        // starting all at false. When the duplicate-name setting is off nothing is looked up. Up
        // to 50 distinct names are first checked in the cache and only misses go to
        // t_wf_secuserrepeat; above 50 the cache is skipped and every name is queried. Names found
        // are marked true and cached; names not found are not cached, so they are queried again
        // next time.
        if (userNameList == null || userNameList.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> result = new HashMap<>(userNameList.size());
        for(String userName: userNameList) {
            result.put(userName, false);
        }

        // 判断数据库是否开启用户名重复格式配置
        boolean enableUserNameRepeatFormat = WfConfigurationUtil.isEnableUserNameRepeatFormat();
        if(!enableUserNameRepeatFormat) {
            return result;
        }

        // 用户名去重
        Set<String> userNameSet = new HashSet<>(userNameList);
        // 缓存中无数据但是记录需要从数据库查询的方法
        List<String> dbUserNameList;
        // Example: 3 distinct names with 1 cached as repeated leaves 2 to query; if all 3 are
        // cached the method returns without touching the database.
        if(userNameSet.size() <= 50) {
            // 先判断缓存中是否存在数据
            List<String> cacheRepeatUserNameList = getUserNameRepeatByCache(new ArrayList<>(userNameSet));
            cacheRepeatUserNameList.forEach(data -> {
                result.put(data, true);
            });
            List<String> otherUserNameList = userNameSet.stream().filter(userName->{
                return !cacheRepeatUserNameList.contains(userName);
            }).collect(Collectors.toList());

            if (isEmptyForCollection(otherUserNameList)) {
                return result;
            }
            dbUserNameList = new ArrayList<>(otherUserNameList);
        } else {
            dbUserNameList = new ArrayList<>(userNameSet);
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // appendIn binds each name as a parameter, and flocaleid limits matches to the request
        // language, the same language that keys the cache.
        sqlBuilder.append("select ftruename as truename from t_wf_secuserrepeat where", new Object[0]).appendIn("ftruename", dbUserNameList.toArray()).append("and flocaleid = ?", new Object[]{RequestContext.get().getLang()});

        try {
            DataSet ds = DB.queryDataSet("isUserNameRepeat", DBRoute.workflow, sqlBuilder);
            // Hand-written try-with-resources: the data set is always closed, and a close failure
            // after an error is attached as suppressed rather than hiding the first error. Query
            // failures are then logged and the names stay false.
            Throwable e = null;
            try {
                Iterator iterator = ds.iterator();
                while(iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    String trueName = row.getString("truename");
                    if(StringUtils.isNotEmpty(trueName)){
                        result.put(trueName, true);
                        WfCacheHelper.putRepeatUserNameFlag(trueName, RequestContext.get().getLang().name());
                    }
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("查询用户名是否重复异常", e);
        }

        return result;
    }

    /**
     * 在缓存中查找用户重复标识。
     * 此方法通过遍历给定的用户名列表，检查并获取每个用户的重复标识。
     * 如果用户的重复标识存在，则将该用户名添加到返回结果列表中。
     *
     * @param userNameList 用户名列表，用于查找重复标识。
     * @return 返回一个包含存在重复标识的用户名的列表。
     */
    public static List<String> getUserNameRepeatByCache(List<String> userNameList) {
        // 如果用户名列表为空，则返回空列表
        if (isEmptyForCollection(userNameList)) {
            return new ArrayList<>(0);
        }
        // 用于存储存在重复标识的用户名
        List<String> repeatUserNameList = new ArrayList<>();
        // 遍历用户名列表，检查并获取每个用户的重复标识
        userNameList.forEach(userName -> {
            // Any non-null flag counts as repeated; the cache key includes the current language
            // name, so a flag set for one language does not apply to another.
            String repeatFlag = WfCacheHelper.getRepeatUserNameFlag(userName, RequestContext.get().getLang().name());
            // 如果用户名存在重复标识，则将该用户名添加到结果列表中
            if (null != repeatFlag) {
                repeatUserNameList.add(userName);
            }
        });
        return repeatUserNameList;
    }

    /**
     * 清除重复的用户信息
     * 此方法用于从缓存中删除指定用户ID列表对应用户的重复标识
     * 通过用户ID获取用户的名字，并根据语言清除相应的重复标识
     *
     * @param userIdList 用户ID列表，用于指定要处理的用户
     */
    public static void clearRepeatUserName(List<Long> userIdList) {
        // 检查用户ID列表是否为空，如果为空则直接返回，不进行任何操作
        if (isEmptyForCollection(userIdList)) {
            return;
        }
        // 获取对应用户ID列表的bos用户数据映射
        Map<String, Set<String>> bosUserDataMap = getBosUserData(userIdList);
        // 检查映射是否为空，如果不为空则处理其中的用户
        if (null != bosUserDataMap && bosUserDataMap.size() > 0) {
            // 遍历映射中的每个语言键
            bosUserDataMap.keySet().forEach(lang -> {
                // 获取特定语言下的用户名集合
                Set<String> userNameSet = bosUserDataMap.get(lang);
                // 检查用户名集合是否为空，如果为空则跳过当前语言的处理
                if (isEmptyForCollection(userNameSet)) {
                    return;
                }
                // 遍历用户名集合，清除每个用户的重复标识
                userNameSet.forEach(userName -> {
                    WfCacheHelper.clearRepeatUserNameFlag(userName, lang);
                });
            });
        }
    }

    /**
     * Groups the names of the given users by language code, one set per language, so equal names
     * of different users collapse into one entry. Load errors are logged and give an empty map,
     * and blank names are left out.
     */
    public static Map<String, Set<String>> getBosUserData(List<Long> idList) {
        if (CollectionUtils.isEmpty(idList)) {
            return new HashMap<>(0);
        }
        Map<Object, DynamicObject> respData = new HashMap<>(idList.size());
        try {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", idList)};
            respData = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name,number", filters);
        } catch (Exception ex) {
            logger.warn(getExceptionStacktrace(ex));
        }

        if(respData == null || respData.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Set<String>> langMap = new HashMap<>();
        Collection<DynamicObject> userCollection = respData.values();
        userCollection.forEach(userData->{
            User userInfo = new UserInfo(userData);
            ILocaleString userName = userInfo.getName();
            if(null == userData) {
                return;
            }
            for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                String localUserName = userName.get(lang.name());
                if(!isEmpty(localUserName)) {
                    Set<String> userNameSet = langMap.computeIfAbsent(lang.name(),k-> new HashSet<>());
                    userNameSet.add(localUserName);
                }
            }
        });
        return langMap;
    }

    /**
     * 获取用户名
     */
    public static String getUserNameForFinal(Long userId, String userName, String userNumber) {
        // Appends the user number in brackets only when a number is given and the name is shared,
        // e.g. "Wang(1001)"; otherwise returns the name. A null or 0 id or a blank name gives an
        // empty string.
        String userNameForFinal = null;
        if (isEmpty(userId) || isEmpty(userName)) {
            return "";
        }
        if (isNotEmpty(userNumber) && isUserNameRepeat(userName, userId)) {
            return userName + "(" + userNumber + ")";
        } else {
            return userName;
        }
    }

    /**
     * 批量获取用户名
     */
    public static Map<Long,String> batchGetUserNameForFinal(List<Map<String, Object>> userInfoList) {
        // Resolves display names for many users with a single batch duplicate check. Each map
        // supplies userName, userId and userNumber; entries without a name or with a non-numeric
        // id are skipped, and the result is keyed by the parsed id.
        if(userInfoList == null || userInfoList.isEmpty()) {
            return Collections.emptyMap();
        }

        List<String> userNameList = new ArrayList<>(userInfoList.size());
        for(Map<String, Object> userInfo : userInfoList) {
            Object userName = userInfo.get("userName");
            if(userName == null) {
                continue;
            }
            userNameList.add(userName.toString());
        }
        Map<String,Boolean> userNameRepateMap = batchIsUserNameRepeat(userNameList);

        Map<Long, String> result = new HashMap<>(userInfoList.size());
        for(Map<String, Object> userInfo : userInfoList) {
            Object userIdObj = userInfo.get("userId");
            if(userIdObj == null || !StringUtils.isNumeric(userIdObj.toString())) {
                continue;
            }
            Long userId = Long.parseLong(userIdObj.toString());
            Object userNameObj = userInfo.get("userName");
            if(userNameObj == null) {
                continue;
            }
            boolean isRepate = Boolean.TRUE.equals(userNameRepateMap != null && userNameRepateMap.get(userNameObj.toString()));
            String finalName = isRepate ? String.format("%s(%s)",userNameObj,userInfo.get("userNumber")) : userNameObj.toString();
            result.put(userId, finalName);
        }
        return result;
    }

    /**
     * 替换多语言值
     */
    public static void replaceLocaleString(ILocaleString src, ILocaleString val, String newVal) {
        // For each language present in both, strips round brackets from the source and from the
        // old value, then replaces each occurrence of the old value plus one following comma with
        // newVal. The old value is used as a regex, so "." or "+" inside it act as patterns. A
        // trailing ASCII or full-width comma is then removed. Example: src "A(1),B(2)", val
        // "A(1)", newVal "" gives "B2".
        if (!isEmpty(src) && !isEmpty(val) && newVal != null) {
            String srcValForReplace = null;
            String tgtValForReplace = null;
            for (String key : src.keySet()) {
                String srcVal = src.get(key);
                String tgtVal = val.get(key);
                if (WfUtils.isNotEmpty(srcVal) && WfUtils.isNotEmpty(tgtVal)) {
                    srcValForReplace = srcVal.replaceAll("\\(", "").replaceAll("\\)", "");
                    tgtValForReplace = tgtVal.replaceAll("\\(", "").replaceAll("\\)", "");
                    String nv = srcValForReplace.replaceAll(String.format("%s,?", tgtValForReplace), newVal);
                    nv = !nv.endsWith("，") && !nv.endsWith(",") ? nv : nv.substring(0, nv.length() - 1);
                    src.put(key, nv);
                }
            }

        }
    }

    /**
     * Replaces every literal occurrence per language; a language is skipped when src, val or
     * newVal has no value for it.
     */
    public static void replaceLocaleString(ILocaleString src, ILocaleString val, ILocaleString newVal) {
        if (!isEmpty(src) && !isEmpty(val) && !isEmpty(newVal)) {
            for (String key : src.keySet()) {
                String value = src.get(key);
                if (value != null && val.get(key) != null && newVal.get(key) != null) {
                    src.put(key, value.replace(val.get(key), newVal.get(key)));
                }
            }

        }
    }

    /**
     * Same as the locale-to-locale replaceLocaleString, but only the first occurrence in each
     * language is replaced.
     */
    public static void replaceFirstLocaleString(ILocaleString src, ILocaleString val, ILocaleString newVal) {
        if (!isEmpty(src) && !isEmpty(val) && !isEmpty(newVal)) {
            for (String key : src.keySet()) {
                String value = src.get(key);
                if (value != null && val.get(key) != null && newVal.get(key) != null) {
                    src.put(key, StringUtils.replace(value, val.get(key), newVal.get(key), 1));
                }
            }

        }
    }

    /**
     * Deletes every literal occurrence of val's text per language and then drops one trailing
     * ASCII or full-width comma: "A,B" minus "B" gives "A," and then "A". A leading comma stays,
     * so removing "A" from "A,B" gives ",B".
     */
    public static void removeLocaleString(ILocaleString src, ILocaleString val) {
        if (!isEmpty(src) && !isEmpty(val)) {
            for (String key : src.keySet()) {
                String value = src.get(key);
                if (value != null && val.get(key) != null) {
                    String sn = value.replace(val.get(key), "");
                    sn = !sn.endsWith("，") && !sn.endsWith(",") ? sn : sn.substring(0, sn.length() - 1);
                    src.put(key, sn);
                }
            }

        }
    }

    /**
     * 当前登录用户
     */
    public static Long getCurrentUser() {
        // Parses the request's user id; a non-numeric id throws NumberFormatException.
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /**
     * 判断long值是否为空
     */
    public static boolean isEmpty(Long val) {
        // Zero counts as empty, matching normalizeId, which turns id 0 into null.
        return val == null || val == 0;
    }

    public static boolean isNotEmpty(Long val) {
        return !isEmpty(val);
    }

    /** By the value's kind: a locale string, an id (0 is empty) or any other value's text. */
    public static boolean isNotEmpty(Object value) {
        // Other number types such as Integer fall through to the string check, so an Integer 0
        // counts as not empty.
        if (value instanceof ILocaleString) {
            return isNotEmpty((ILocaleString) value);
        }
        if (value instanceof Long) {
            return isNotEmpty((Long) value);
        }
        return isNotEmptyString(value);
    }

    /**
     * 主键如果为0，规约为null,数据表的主键一般都是从1开始
     *
     */
    public static Long normalizeId(long id) {
        if (id == 0L) {
            return null;
        }
        return id;
    }

    public static Long normalizeId(Long id) {
        if (id != null && id != 0L) {
            return id;
        }
        return null;
    }

    public static Long normalizeId(String val) {
        if (isNotEmpty(val)) {
            // Blank text gives null, "0" and "00" give null, and non-numeric text throws
            // NumberFormatException.
            return Long.parseLong(val) == 0L ? null : Long.valueOf(val);
        }
        return null;
    }

    public static String idToString(Long taskid) {
        if (taskid == null) {
            return null;
        }
        return String.valueOf(taskid);
    }

    /**
     * Dispatches on the runtime type: Integer 0, Long 0 and numeric text equal to 0 become null;
     * any other object, such as a BigDecimal zero, is returned unchanged.
     */
    public static Object normalizeId(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Integer) {
            return (Integer) obj == 0 ? null : obj;
        }
        if (obj instanceof Long) {
            return WfUtils.normalizeId((Long) obj);
        }
        if (obj instanceof String) {
            return WfUtils.normalizeId((String) obj);
        }
        return obj;
    }

    /**
     * 类似于Guava中的Preconditions.checkNotNull
     *
     **/
    public static <T> T requireNonNull(T arg) {
        if (arg == null) {
            throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{ResManager.loadKDString("空指针", "WfUtils_2", "bos-wf-engine", new Object[0])});
        }
        return arg;
    }


    /**
     * 根据调用方法名生成算法key
     */
    public static String createAlgoKey(String className) {
        // Index 2 of the stack is the method that called this one (0 is getStackTrace, 1 is this
        // method), so "TaskService" called from complete() gives "bos.wf.TaskService.complete".
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        return "bos.wf." + className + "." + methodName;
    }

    /**
     * 根据业务主键和实体标识，找到业务实体的实体实例
     */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
        return findBusinessObject(businessKey, entityNumber, (String)null);
    }

    public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields) {
        return findBusinessObject(businessKey, entityNumber, fields, new HashMap());
    }

    /**
     * Returns the business object for the key. When no field list is given, it is cached in the
     * command context under findbizobj_<entity>.<key>; a field-limited load neither reads nor
     * writes that cache, so a partial object is never served as a full one. A missing record
     * (bos.orm.read.dataNotExist) is logged as deleted and any other error is logged; both give
     * null.
     */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields, Map<String, Object> variables) {
        if (isEmpty(businessKey)) {
            return null;
        } else {
            try {
                CommandContext commandContext = Context.getCommandContext();
                String cacheKey = String.format("findbizobj_%s.%s", entityNumber, businessKey);
                if (commandContext != null && fields == null) {
                    DynamicObject obj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
                    if (obj != null) {
                        return obj;
                    }
                }

                BusinessObjectQueryContext context = BusinessObjectQueryContextHelper.buildContext(businessKey, entityNumber, variables);
                DynamicObject dynObj = BusinessObjectQueryHelper.findBusinessObject(businessKey, entityNumber, fields, context);
                // A null result is stored too; it reads back as null, so the next call queries
                // again.
                if (commandContext != null && fields == null) {
                    commandContext.getCachedDynamicObj().put(cacheKey, dynObj);
                }

                return dynObj;
            } catch (Exception e) {
                if (e instanceof KDException) {
                    KDException kdException = (KDException)e;
                    ErrorCode errorCode = kdException.getErrorCode();
                    if (errorCode == null || !"bos.orm.read.dataNotExist".equals(errorCode.getCode())) {
                        logger.error(e);
                        return null;
                    }

                    logger.info("单据：" + businessKey + "，已被删除");
                } else {
                    logger.error(e);
                }

                return null;
            }
        }
    }

    /**
     * Builds the bill display page URL through the query helper using a context for this key and
     * entity; a blank key or entity number gives null.
     */
    public static String buildTrdBillShowPageURL(String businessKey, String entityNumber) {
        if (!isEmpty(businessKey) && !isEmpty(entityNumber)) {
            BusinessObjectQueryContext context = BusinessObjectQueryContextHelper.buildContext(businessKey, entityNumber, new HashMap());
            return BusinessObjectQueryHelper.buildTrdBillShowPageURL(businessKey, entityNumber, context);
        } else {
            return null;
        }
    }

    /**
     * Same as the two-argument form, but passes formkey to the query context as an extra parameter
     * when it is given.
     */
    public static String buildTrdBillShowPageURL(String businessKey, String entityNumber, String formkey) {
        if (!isEmpty(businessKey) && !isEmpty(entityNumber)) {
            BusinessObjectQueryContext context = BusinessObjectQueryContextHelper.buildContext(businessKey, entityNumber, new HashMap());
            if (context != null && isNotEmpty(formkey)) {
                context.addExtraQueryParam("formkey", formkey);
            }

            return BusinessObjectQueryHelper.buildTrdBillShowPageURL(businessKey, entityNumber, context);
        } else {
            return null;
        }
    }

    /**
     * Uses the trace-number expression configured for the entity in wf_billsubjectmodel, evaluated
     * against the loaded business object. If no expression is set or it evaluates to blank, the
     * task bill number is used instead. The result is cut to 255 characters.
     */
    public static String getBizTraceNo(String entityNumber, String businessKey) {
        String bizTraceNo = null;
        QFilter[] filters = new QFilter[]{new QFilter("entityNumber", "=", entityNumber)};
        DynamicObject result = QueryServiceHelper.queryOne("wf_billsubjectmodel", "biztraceno", filters);
        if (result != null) {
            bizTraceNo = result.getString("biztraceno");
            if (isNotEmpty(bizTraceNo)) {
                DynamicObject dynamicObject = findBusinessObject(businessKey, entityNumber);
                BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
                bizTraceNo = ExpressionCalculatorUtil.contentParser(bizTraceNo, dynamicObject, bizScope, false);
            }
        }

        if (isEmpty(bizTraceNo)) {
            return TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey);
        } else {
            return subStringForMax(bizTraceNo, 255);
        }
    }

    /**
     * 根据业务标识判断是否单据已被删除
     *
     */
    public static boolean exist(String entityNumber, Object businessKey) {
        return exist(entityNumber, businessKey, new HashMap());
    }

    /**
     * Asks the query helper whether the record still exists; any error during the check is logged
     * and read as not existing.
     */
    public static boolean exist(String entityNumber, Object businessKey, Map<String, Object> variables) {
        if (StringUtils.isEmpty(String.valueOf(businessKey))) {
            return false;
        } else {
            try {
                BusinessObjectQueryContext context = BusinessObjectQueryContextHelper.buildContext(String.valueOf(businessKey), entityNumber, variables);
                return BusinessObjectQueryHelper.exist(entityNumber, businessKey, context);
            } catch (Exception e) {
                logger.info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey, e.getMessage()));
                return false;
            }
        }
    }

    public static String getServerHost() {
        if (isNotEmpty(curNodeIp)) {
            return curNodeIp;
        } else {
            Enumeration allNetInterfaces = null;
            InetAddress ip = null;
            boolean hasGet = false;
            String ipStr = null;

            String hostIp;
            try {
                allNetInterfaces = NetworkInterface.getNetworkInterfaces();

                NetworkInterface netInterface;
                while(allNetInterfaces.hasMoreElements()) {
                    netInterface = (NetworkInterface)allNetInterfaces.nextElement();
                    Enumeration addresses = netInterface.getInetAddresses();

                    while(addresses.hasMoreElements()) {
                        ip = (InetAddress)addresses.nextElement();
                        if (ip instanceof Inet4Address) {
                            ipStr = ip.getHostAddress();
                            if (ipStr != null && !ipStr.equals(getTargetAddRess())) {
                                curNodeIp = ipStr;
                                hasGet = true;
                                // This break only leaves the address loop; hasGet then ends the
                                // interface loop.
                                break;
                            }
                        }
                    }

                    if (hasGet) {
                        break;
                    }
                }

                hostIp = ipStr;
            } catch (SocketException e) {
                return getTargetAddRess();
            }

            return hostIp;
        }
    }

    private static String getTargetAddRess() {
        return StringUtils.join(ids, '.');
    }

    /**
     * Parses each string as a long in iteration order; a non-numeric entry throws
     * NumberFormatException, and null or empty input gives an empty array.
     */
    public static Long[] stringListToLongArray(Collection<String> otherSrcBills) {
        if (otherSrcBills != null && !otherSrcBills.isEmpty()) {
            Long[] ret = new Long[otherSrcBills.size()];
            int i = 0;

            for (String st : otherSrcBills) {
                ret[i] = Long.parseLong(st);
                ++i;
            }

            return ret;
        } else {
            return new Long[0];
        }
    }

    /**
     * Splits on the separator and keeps only pieces that are not blank.
     */
    public static Collection<String> stringToStringCollection(String val, String split) {
        List<String> list = new ArrayList();
        if (isNotEmpty(val)) {
            String[] arr = StringUtils.split(val, split);

            for (String t : arr) {
                if (isNotEmpty(t)) {
                    list.add(t);
                }
            }
        }

        return list;
    }

    /**
     * Like stringToStringCollection, but each non-blank piece must be a plain long literal or
     * Long.valueOf throws NumberFormatException.
     */
    public static Collection<Long> stringToCollection(String val, String split) {
        List<Long> list = new ArrayList();
        if (isNotEmpty(val)) {
            String[] arr = StringUtils.split(val, split);

            for (String t : arr) {
                if (isNotEmpty(t)) {
                    list.add(Long.valueOf(t));
                }
            }
        }

        return list;
    }

    /**
     * Appends each element followed by the separator, then removes the final character; with a
     * one-character separator that is the trailing separator, so [1, 2] with "," gives "1,2".
     */
    public static String listToString(Collection<?> userIds, String split) {
        StringBuilder sb = new StringBuilder();
        if (userIds != null && !userIds.isEmpty()) {
            for (Object obj : userIds) {
                sb.append(obj).append(split);
            }
        }

        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        } else {
            return sb.toString();
        }
    }

    /**
     * 列表转换成字符串带'',自动去掉最后一个分隔符
     */
    public static String listToStringWithQuotes(Collection<?> keys, String split) {
        // Same as listToString with each element in single quotes, so [a, b] with "," gives
        // "'a','b'".
        StringBuilder sb = new StringBuilder();
        if (keys != null && !keys.isEmpty()) {
            for (Object obj : keys) {
                sb.append("'").append(obj).append("'").append(split);
            }
        }

        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        } else {
            return sb.toString();
        }
    }

    /**
     * Appends each arg followed by split to pref, then drops the final character: pref "x:", split
     * ",", args {"a","b"} gives "x:a,b".
     */
    public static String strAppend(String pref, String split, String[] args) {
        StringBuilder sb = new StringBuilder(pref);
        if (args != null) {
            for (String arg : args) {
                sb.append(arg).append(split);
            }
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 获取节点的默认意见
     *
     */
    public static DecisionOption getDefaultDecision(AuditTask auditTask) {
        // Returns the first option flagged as default, or null when the task, its options or a
        // default option is missing.
        if (auditTask != null && auditTask.getDecisionOptions() != null) {
            for (DecisionOption decision : auditTask.getDecisionOptions()) {
                if (decision.isDefaultDecision()) {
                    return decision;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the first option whose number equals the given text ignoring case, or null when
     * there is none.
     */
    public static DecisionOption getDecisionOption(AuditTask auditTask, String autoDecisionWhenMatch) {
        if (auditTask != null && auditTask.getDecisionOptions() != null) {
            for (DecisionOption option : auditTask.getDecisionOptions()) {
                if (option.getNumber().equalsIgnoreCase(autoDecisionWhenMatch)) {
                    return option;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * 获取实体相关 operation 的多语言名称
     */
    public static String getOperationName(String entityNumber, String value) {
        // Reads the operation's name map from entity metadata and returns the entry for the
        // request language; a failed lookup or missing name gives null, while blank inputs give an
        // empty string, so callers must handle both.
        if (!isEmpty(value) && !isEmpty(entityNumber)) {
            Map<String, Object> map = null;

            try {
                map = EntityMetadataCache.getDataEntityOperate(entityNumber, value);
            } catch (Exception e) {
                logger.warn(getExceptionStacktrace(e));
            }

            return map != null && map.get("name") != null ? (String) ((Map) map.get("name")).get(RequestContext.get().getLang().name()) : null;
        } else {
            return "";
        }

    }

    /**
     * 获取实体相关 operation 的多语言名称 国际化
     */
    public static ILocaleString getOperationLocaleName(String entityNumber, String operation) {
        // Unlike getOperationName, metadata errors are not caught here, and a missing name gives
        // an empty locale string rather than null.
        ILocaleString localName = new LocaleString();
        Map<String, Object> opInfo = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
        if (opInfo != null && !opInfo.isEmpty()) {
            Map<String, String> name = (Map)opInfo.get("name");
            if (isNotEmptyForMap(name)) {
                localName = LocaleString.fromMap(name);
            }
        }
        return localName;
    }

    /**
     * 检查工作流框架是否满足授权
     */
    public static void checkLicense() {
        // Throws the license-verification error when the CP_WFS group is not licensed;
        // getExceptionStacktrace later prints that error by message only.
        LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup("CP_WFS");
        if (!ret.getHasLicense()) {
            throw new WFEngineException(WFErrorCode.licenseVerifyException(), null);
        }
    }

    /**
     * 将动态string类型转化为string数组
     */
    private static String[] processObjects(Object... objects) {
        // String.valueOf turns null elements into "null". With no args the array is empty, so
        // callers reading strArgs[0] need at least one argument.
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            strings[i] = String.valueOf(objects[i]);
        }
        return strings;
    }

    /**
     * 记录工作流操作日志
     */
    public static void addOpLog(String entityNumber, String opKey, String opName, MultiLangEnumBridge descBridge, Object... args) {
        // Exceptions are logged as warnings and not rethrown, so a logging failure does not fail
        // the calling operation.
        try {
            addOpLogByAppType(WFAPPNUMBER, entityNumber, opKey, opName, descBridge, args);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * 按应用类型记录操作日志
     */
    public static void addOpLogByAppType(String appType, String entityNumber, String opKey, String opName, MultiLangEnumBridge descBridge, Object... args) {
        // Picks the business app id from the app type: "wf" and "bpm" map to their ids, and any
        // other type leaves it unset.
        try {
            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opName, descBridge, args);
            if (WFAPPNUMBER.equals(appType)) {
                info.setBizAppID(APPIDFORWF);
            } else if (BPMAPPNUMBER.equals(appType)) {
                info.setBizAppID(BPMAPPID);
            }

            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }
    }

    /**
     * Same record as addOpLogByAppType but with the caller's app id used directly.
     */
    public static void addOpLogByAppId(String appId, String entityNumber, String opKey, String opName, MultiLangEnumBridge descBridge, Object... args) {
        try {
            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opName, descBridge, args);
            info.setBizAppID(appId);
            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }
    }

    /**
     * Fills the log record from the current request (user, org, client type, IP) and the server
     * time. Without a description bridge the first argument becomes the plain description, so at
     * least one argument is required; with a bridge all arguments fill its placeholders.
     */
    private static OpLogAppInfo getOpLogInfo(String entityNumber, String opKey, String opName, MultiLangEnumBridge descBridge, Object... args) {
        OpLogAppInfo info = new OpLogAppInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setBizObjID(entityNumber);
        info.setOrgID(RequestContext.get().getOrgId());
        info.setOpTime(now());
        info.setClientType(RequestContext.get().getClient());
        info.setClientIP(RequestContext.get().getLoginIP());
        info.setOpName(opKey, opName);
        String[] strArgs = processObjects(args);
        if (descBridge == null) {
            info.setOpDescription(strArgs[0]);
        } else {
            info.setOpDesc(descBridge, strArgs);
        }

        return info;
    }

    /**
     * Bridge-named variant that records under the workflow app id.
     */
    public static void addOpLog(String entityNumber, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        try {
            addOpLogByAppId(APPIDFORWF, entityNumber, opKey, opNameBridge, descBridge, args);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Records under the message-center app id, with the bill number as the log keyword so entries
     * can be found by bill.
     */
    public static void addOpLogForMsgCenter(String entityNumber, String billNo, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        try {
            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opNameBridge, descBridge, args);
            info.setBizAppID(APPID_WF_MSG);
            info.setKeyWord(billNo);
            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }
    }

    public static void addOpLogByAppId(String appId, String entityNumber, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        try {
            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opNameBridge, descBridge, args);
            info.setBizAppID(appId);
            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }
    }

    /**
     * Records under the workflow app id with a result status, which defaults to "1" when blank;
     * failures are logged with the full exception.
     */
    public static void addOpLogByAppIdWithStatus(String entityNumber, String opKey, String resultStatus, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        try {
            String appId = APPIDFORWF;
            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opNameBridge, descBridge, args);
            info.setBizAppID(appId);
            info.setStatus(StringUtils.isNotBlank(resultStatus) ? resultStatus : "1");
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.warn("addOpLogByAppIdWithStatus_warn, e = ", e);
        }

    }

    /**
     * Like addOpLogByAppIdWithStatus, but a blank appId falls back to the workflow app id.
     */
    public static void addOpLogWithStatus(String appId, String entityNumber, String opKey, String resultStatus, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        try {
            if (StringUtils.isBlank(appId)) {
                appId = APPIDFORWF;
            }

            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opNameBridge, descBridge, args);
            info.setBizAppID(appId);
            info.setStatus(StringUtils.isNotBlank(resultStatus) ? resultStatus : "1");
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.warn("addOpLogByAppIdWithStatus_warn, e = ", e);
        }

    }

    /**
     * Bridge-named twin of the string addOpLogByAppType with the same app type mapping.
     */
    public static void addOpLogByAppType(String appType, String entityNumber, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        try {
            OpLogAppInfo info = getOpLogInfo(entityNumber, opKey, opNameBridge, descBridge, args);
            if (WFAPPNUMBER.equals(appType)) {
                info.setBizAppID(APPIDFORWF);
            } else if (BPMAPPNUMBER.equals(appType)) {
                info.setBizAppID(BPMAPPID);
            }

            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }
    }

    /**
     * Same fields as the string getOpLogInfo; only the operation name comes from a bridge.
     */
    private static OpLogAppInfo getOpLogInfo(String entityNumber, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, Object... args) {
        OpLogAppInfo info = new OpLogAppInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setBizObjID(entityNumber);
        info.setOrgID(RequestContext.get().getOrgId());
        info.setOpTime(now());
        info.setClientType(RequestContext.get().getClient());
        info.setClientIP(RequestContext.get().getLoginIP());
        info.setOpName(opKey, opNameBridge);
        String[] strArgs = processObjects(args);
        if (descBridge == null) {
            info.setOpDescription(strArgs[0]);
        } else {
            info.setOpDesc(descBridge, strArgs);
        }

        return info;
    }

    @Deprecated
    public static void addLog(String entityNumber, String opName, String opDescription) {
        try {
            addLog(entityNumber, opName, opDescription, WFAPPNUMBER);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }

    }

    @Deprecated
    public static void addLog(String entityNumber, String opName, String opDescription, String appType) {
        try {
            AppLogInfo info = getAppLogInfo(entityNumber, opName, opDescription);
            if (WFAPPNUMBER.equals(appType)) {
                info.setBizAppID(APPIDFORWF);
            } else if (BPMAPPNUMBER.equals(appType)) {
                info.setBizAppID(BPMAPPID);
            }

            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }

    }

    @Deprecated
    public static void addLogByAppId(String entityNumber, String opName, String opDescription, String appId) {
        try {
            AppLogInfo info = getAppLogInfo(entityNumber, opName, opDescription);
            info.setBizAppID(appId);
            LogServiceHelper.addLog(info);
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
        }

    }

    @Deprecated
    private static AppLogInfo getAppLogInfo(String entityNumber, String opName, String opDescription) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setBizObjID(entityNumber);
        info.setOrgID(RequestContext.get().getOrgId());
        info.setOpTime(now());
        info.setClientType(RequestContext.get().getClient());
        info.setClientIP(RequestContext.get().getLoginIP());
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        return info;
    }

    public static String getAppIdForEntity(String entitynumber) {
        // Reads the app id from the cached form configuration of the entity.
        return FormMetadataCache.getFormConfig(entitynumber).getAppId();
    }

    /**
     * 获取单据所属应用id，优先取masterid，否则取id
     *
     */
    public static String getApplicationIdByBillId(String entraBillId) {
        String applicationId = "";
        DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(entraBillId);
        if (dynamicObject != null) {
            Object masterIdObj = dynamicObject.get("masterid");
            if (isNotEmptyString(masterIdObj)) {
                applicationId = masterIdObj.toString();
            } else {
                Object idObj = dynamicObject.get("id");
                applicationId = idObj != null ? idObj.toString() : "";
            }
        }

        return applicationId;
    }

    public static String checkPath(String path) {
        // Replaces every "../" with "#", so "a/../b" becomes "a/#b".
        return path.replace("../", "#");
    }

    public static String getFullPachForStaticResource(String relativePath) {
        // Prefixes the relative path with the domain context URL as is; no slash is added or
        // removed, unlike getAbsAvatarPathDefault.
        return UrlService.getDomainContextUrl() + relativePath;
    }

    /** 判断 集合 是否为空
     * 
     * @param collection
     * @return boolean
     */
    public static boolean isEmptyForCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /** 判断 集合 是不是 非 空
     * 
     * @param collection
     * @return boolean
     */
    public static boolean isNotEmptyForCollection(Collection collection) {
        return !isEmptyForCollection(collection);
    }

    /** 判断 map 是不是 空
     * 
     * @param map
     * @return boolean
     */
    public static boolean isEmptyForMap(Map map) {
        return map == null || map.isEmpty();
    }

    /** 判断 map 是不是 非 空
     * 
     * @param map
     * @return boolean
     */
    public static boolean isNotEmptyForMap(Map map) {
        return !isEmptyForMap(map);
    }

    /**
     * Formats the title, a full-width colon and the items separated by full-width commas, dropping
     * the last comma: "Delete" with [A, B] gives "Delete：A，B". An empty list yields the localized
     * "select data" prompt instead.
     */
    private static String getOpDescriptionForLog(String preTitle, List numbers) {
        if (isNotEmptyForCollection(numbers)) {
            StringBuilder opDescriptionForLog = new StringBuilder();
            opDescriptionForLog.append(preTitle).append('：');
            for (Object primaryKey : numbers) {
                opDescriptionForLog.append(primaryKey).append('，');
            }
            return opDescriptionForLog.substring(0, opDescriptionForLog.length() - 1);
        } else {
            return ResManager.loadKDString("请选择要执行的数据。", "WfUtils_3", "bos-wf-engine", new Object[0]);
        }
    }

    @Deprecated
    public static void addLogForBatch(String entityNumber, String opName, String preTitle, List numbers) {
        addLogForBatch(entityNumber, opName, preTitle, numbers, null);
    }

    /**
     * Same text that addLogForBatch logs, with detailInfo appended after a space when present.
     */
    public static String getFinalInfo(String preTitle, List numbers, String detailInfo) {
        StringBuilder finalInfo = new StringBuilder();
        finalInfo.append(getOpDescriptionForLog(preTitle, numbers));
        if (isNotEmpty(detailInfo)) {
            finalInfo.append(' ').append(detailInfo);
        }
        return finalInfo.toString();
    }

    /**
     * Returns the user's name, or a localized job-number label built from the number when the name
     * is blank; null when the user is not found. userId must not be null because it is unboxed.
     */
    public static Object getUserText(Long userId) {
        Object userText = null;
        Map userInfo = UserServiceHelper.getUserInfoByID(userId.longValue());
        if (isNotEmptyForMap(userInfo)) {
            userText = userInfo.get("name");
            if (isEmptyString(userText)) {
                userText = String.format(ResManager.loadKDString("工号_%1$s", "WfUtils_4", "bos-wf-engine", new Object[0]), userInfo.get("number"));
            }
        }
        return userText;
    }

    @Deprecated
    public static void addLogForBatch(String entityNumber, String opName, String preTitle, List numbers, String detailInfo) {
        StringBuilder finalInfo = new StringBuilder();
        finalInfo.append(getOpDescriptionForLog(preTitle, numbers));
        if (isNotEmpty(detailInfo)) {
            finalInfo.append(' ').append(detailInfo);
        }
        addLog(entityNumber, opName, finalInfo.toString());
    }

    /**
     * 校验字符串是否存在于字符串数组
     */
    public static boolean inArray(String[] arr, String val) {
        // Case-insensitive form of exist; a null array gives false.
        boolean find = false;
        if (arr != null) {
            for (String a : arr) {
                if (a != null && a.equalsIgnoreCase(val)) {
                    find = true;
                    break;
                }
            }
        }

        return find;
    }

    /**
     * Compares votes/total with the fraction by cross-multiplying, so no division or rounding
     * happens: 2 of 3 votes against "2/3" gives 6 against 6, which passes because equality counts.
     * The fraction must be "a/b" with integer parts or parsing throws.
     */
    public static boolean isPassByFraction(int numForVote, int numForTotal, String passFraction) {
        String[] passFractionArr = passFraction.split("/");
        int passFractionOne = Integer.parseInt(passFractionArr[0]);
        int passFractionTwo = Integer.parseInt(passFractionArr[1]);
        return Integer.compare(numForVote * passFractionTwo, numForTotal * passFractionOne) > -1;
    }

    /**
     * A blank type or passByPercent compares the vote percentage with passPercentage, so 3 of 4
     * votes is 75.0 and passes a threshold of 75. passByFraction uses isPassByFraction,
     * passByAnyOne needs one vote, and any other type gives false. With a zero total the division
     * yields NaN or infinity, so 0 of 0 fails and any vote passes.
     */
    public static boolean isPassForVote(String passType, double passPercentage, String passfraction, int numForVote, int numForTotal) {
        boolean pass = false;
        if (!isEmpty(passType) && !"passByPercent".equals(passType)) {
            if ("passByFraction".equals(passType)) {
                pass = isPassByFraction(numForVote, numForTotal, passfraction);
            } else if ("passByAnyOne".equals(passType)) {
                pass = numForVote >= 1;
            }
        } else {
            pass = (double)(numForVote * 100) / Double.parseDouble(String.valueOf(numForTotal)) >= passPercentage;
        }

        return pass;
    }

    /**
     * Decides whether a multi-instance vote has passed and whether it is over. Reaching the target
     * share sets both flags true; finishing every instance below it fails and ends the vote.
     * Otherwise it assumes all remaining instances approve: if that could still reach the target
     * the vote goes on, both false; if not it fails early. Example: 10 instances, 4 done, 2
     * approvals, target 60: now 20, best case (10-4+2)*10 = 80, so it continues.
     */
    public static Map<String, Boolean> isPassByPassProportion(String passType, double passPercentage, String passFraction, int approveResult, int nrOfCompletedInstances, int nrOfInstances) {
        Map<String, Boolean> result = new HashMap();
        double passProportion = (double)(approveResult * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
        double targetPassProportion = 0.0D;
        // Any other type leaves the target at 0, so the first comparison passes even with zero
        // approvals.
        if (isEmpty(passType) || "passByPercent".equals(passType)) {
            targetPassProportion = passPercentage;
        } else if ("passByFraction".equals(passType)) {
            String[] passFractionArr = passFraction.split("/");
            int passFractionOne = Integer.parseInt(passFractionArr[0]);
            int passFractionTwo = Integer.parseInt(passFractionArr[1]);
            targetPassProportion = (double)(passFractionOne * 100) / Double.parseDouble(String.valueOf(passFractionTwo));
        }

        if (passProportion >= targetPassProportion) {
            result.put("ispass", Boolean.TRUE);
            result.put("isover", Boolean.TRUE);
            return result;
        } else if (nrOfCompletedInstances == nrOfInstances) {
            result.put("ispass", Boolean.FALSE);
            result.put("isover", Boolean.TRUE);
            return result;
        } else {
            double ifPassProportion = (double)((nrOfInstances - nrOfCompletedInstances + approveResult) * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
            if (ifPassProportion >= targetPassProportion) {
                result.put("ispass", Boolean.FALSE);
                result.put("isover", Boolean.FALSE);
            } else {
                result.put("ispass", Boolean.FALSE);
                result.put("isover", Boolean.TRUE);
            }

            return result;
        }
    }

    /**
     * 批量更新
     */
    @Deprecated
    public static int executeBatch(String batchSql, List<Object[]> paramsList, Integer batchCount) {
        // Delegates to WfDBUtils.executeBatch.
        return WfDBUtils.executeBatch(batchSql, paramsList, batchCount);
    }

    /**
     * 参数分成多批， 用于处理in 超过 1000个 值的列表
     */
    public static List<String> formatInQueryParam(List<Object> args, int size, boolean hasQuotes) {
        // Splits args into chunks of at most size values and renders each as a bracketed list,
        // quoting values with single quotes when hasQuotes is set and padding with spaces
        // otherwise. Example: 5 args, size 2 gives "( 1 , 2 )", "( 3 , 4 )" and "( 5 )".
        int argsLen = args.size();
        // The +1 adds an empty last round when the count divides evenly (4 args, size 2 loops 3
        // times); the endsWith(",") check skips that empty chunk.
        int loopCount = args.size() / size + 1;
        List<String> ret = new ArrayList(loopCount);

        for(int cursor = 0; cursor < loopCount; ++cursor) {
            int left = cursor * size;
            int right = left + size > argsLen ? argsLen : left + size;
            StringBuilder ps = new StringBuilder();
            ps.append('(');

            for (Object p : args.subList(left, right)) {
                char c = hasQuotes ? '\'' : ' ';
                ps.append(c).append(p).append(c).append(',');
            }

            if (ps.toString().endsWith(",")) {
                ret.add(ps.substring(0, ps.length() - 1) + ')');
            }
        }

        return ret;
    }

    /**
     * 查询数据集合 根据sql
     */
    public static DataSet batchQueryByIn(String sql, List<String> params, String algoKey, boolean cacheException) {
        // Runs sql with each chunk from formatInQueryParam appended and unions the results into
        // one data set. On failure the partial union is closed; the error is rethrown only when
        // cacheException is true, otherwise null is returned. An empty params list also gives
        // null.
        DataSet unionDs = null;

        boolean closeDataSet = false;
        try {
            for (String param : params) {
                DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + param);
                if (unionDs == null) {
                    unionDs = ds;
                    continue;
                }

                unionDs = unionDs.union(ds);
            }
        } catch (Exception e) {
            closeDataSet = true;
            if (cacheException) {
                throw e;
            }
        } finally {
            // 出现异常时关闭已查询的数据集
            if (closeDataSet && unionDs != null) {
                unionDs.close();
                unionDs = null;
            }

        }

        return unionDs;
    }

    /**
     * Deserializes JSON text into valueType; blank text gives null and parse errors are logged and
     * give null.
     */
    public static <T> T transferToTypeValueFromStringValue(String value, Class<?> valueType) {
        T typeValue = null;
        if (isNotEmpty(value)) {
            try {
                typeValue = (T) SerializationUtils.fromJsonString(value, valueType);
            } catch (Exception e) {
                logger.warn(getExceptionStacktrace(e));
            }
        }

        return typeValue;
    }

    /**
     * Reads the entity number from whichever scope type is passed; a business scope prefers the
     * loaded model's entity type name over its stored number. Any other scope type gives null.
     */
    public static String getEntityNumberFromVariableScope(VariableScope variableScope) {
        String entityNumber = null;
        if (variableScope instanceof BusinessModelVariableScope) {
            BusinessModelVariableScope scope = (BusinessModelVariableScope)variableScope;
            if (scope.getModel() != null) {
                entityNumber = scope.getModel().getDataEntityType().getName();
            } else {
                entityNumber = scope.getEntityNumber();
            }
        } else if (variableScope instanceof ExecutionEntityImpl) {
            entityNumber = ((ExecutionEntityImpl)variableScope).getEntityNumber();
        } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
            entityNumber = ((PreComputatorExecutionEntityImpl)variableScope).getEntityNumber();
        } else if (variableScope instanceof TaskEntityImpl) {
            entityNumber = ((TaskEntityImpl) variableScope).getEntityNumber();
        }
        return entityNumber;
    }

    @Deprecated
    public static ILocaleString getMultiLangValue(String value) {
        return WfMultiLangUtils.getMultiLangValue(value);
    }

    @Deprecated
    public static ILocaleString getMultiLangValue(String zhValue, String twValue, String enValue) {
        // Fills only the zh_CN, zh_TW and en_US keys, taken from the matching Locale names.
        ILocaleString result = new LocaleString();
        result.put(Locale.SIMPLIFIED_CHINESE.toString(), zhValue);
        result.put(Locale.TRADITIONAL_CHINESE.toString(), twValue);
        result.put(Locale.US.toString(), enValue);
        return result;
    }

    /**
     * The automatic approver's name in every supported language, from the same prompt-word
     * resource used for user id -1.
     */
    public static ILocaleString getAutoApproverName() {
        return getPromptWordLocaleString("自动审核", "WfUtils_5", "bos-wf-engine");
    }

    /**
     * Returns locale-string variables directly and wraps any other value's text with
     * getMultiLangValue; a missing key or null map gives null.
     */
    public static ILocaleString getLocaleStringVariable(Map<String, Object> variables, String key) {
        if (variables == null) {
            return null;
        } else {
            Object value = variables.get(key);
            if (value instanceof ILocaleString) {
                return (ILocaleString)value;
            } else {
                return value != null ? getMultiLangValue(value.toString()) : null;
            }
        }
    }

    public static WorkflowService getWfService() {
        return ServiceFactory.getService(WorkflowService.class);
    }

    /**
     * Removes, in place, entries whose value is null or blank, using the iterator's remove so the
     * map can change during the loop.
     */
    public static void getCacheMapForFilter(Map<String, String> cacheMap) {
        if (isNotEmptyForMap(cacheMap)) {
            Set<Entry<String, String>> entrySet = cacheMap.entrySet();
            Iterator<Entry<String, String>> setIte = entrySet.iterator();
            Entry<String, String> entry = null;
            while (setIte.hasNext()) {
                entry = setIte.next();
                if (isEmptyString(entry.getValue())) {
                    setIte.remove();
                }
            }
        }
    }

    /**
     * Removes only the entry stored under a null key, if the map holds one.
     */
    public static void mapFilter(Map<String, Object> map) {
        if (null != map && 0 != map.size()) {
            map.remove((Object)null);
        }
    }

    /**
     * 浅拷贝 Map
     *
     */
    public static Map<String, Object> shallowCopyMap(Map<String, Object> sourceMap) {
        // Values are shared with the source, not cloned; a null source gives null.
        Map<String, Object> targetMap = null;

        if (sourceMap != null) {
            targetMap = new HashMap<String, Object>(sourceMap.size());
            targetMap.putAll(sourceMap);
        }

        return targetMap;
    }

    /**
     * Returns the entity's display name for every supported language from its main entity type. A
     * blank number, unknown type, blank name or error gives an empty or partly filled locale
     * string, with errors logged.
     */
    public static LocaleString getEntityNameByNumber(String entityNumber) {
        LocaleString localString = new LocaleString();
        if (WfCommonUtil.isEmpty(entityNumber)) {
            return localString;
        } else {
            try {
                MainEntityType entityType = BusinessObjectQueryHelper.getDataEntityType(entityNumber);
                if (null == entityType) {
                    return localString;
                }
                LocaleString str = entityType.getDisplayName();
                if (WfCommonUtil.isEmpty(str)) {
                    return localString;
                }
                for (Lang lang : WfComMultiLangUtil.getSupportLangs()) {
                    localString.put(lang.name(), str.get(lang.name()));
                }
            } catch (Exception e) {
                logger.error(WfCommonUtil.getExceptionDetailStacktrace(e));
            }

            return localString;
        }
    }

    /**
     * 批量根据业务类型获取名称
     *
     */
    public static Map<String, LocaleString> getEntityNamesByBillTypes(Set<String> billTypeNumbers) {
        // Reads bill type names from bos_billtype in one query; numbers without a name are left
        // out of the result.
        if(billTypeNumbers == null || billTypeNumbers.isEmpty()) {
            return Collections.emptyMap();
        }

        QFilter[] filters = new QFilter[]{new QFilter("number", "in", billTypeNumbers)};
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("bos_billtype", "number,name", filters);
        if (objectCollection.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, LocaleString> result = new HashMap<>(objectCollection.size());
        for(DynamicObject dynamicObject : objectCollection){
            String billTypeNumber = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            if(StringUtils.isNotBlank(name)){
                result.put(billTypeNumber, new LocaleString(name));
            }
        }

        return result;
    }

    /**
     * 批量根据实体编号获取名称
     *
     * @param entityNumbers 实体编号集合
     * @return 实体名称映射map，key为实体编号，value为实体名称，若实体编号不存在则不会被包含在map中
     */
    public static Map<String, LocaleString> getEntityNamesByNumbers(Set<String> entityNumbers){
        if(entityNumbers == null || entityNumbers.isEmpty()) {
            return Collections.emptyMap();
        }

        SqlBuilder sb = new SqlBuilder();
        // 只查询 fnumber 和 fdata 字段
        SqlParameter typeParameter = new SqlParameter(":ftype", 4, RuntimeMetaType.Config.getValue());
        sb.append("select fnumber,fdata from t_meta_form where ftype=? ", new Object[]{typeParameter}).append(" and ", new Object[0]).appendIn("fnumber", entityNumbers.toArray());
        // 在结果集处理中直接映射数据
        return DB.query(DBRoute.meta, sb, (rs)-> {
            Map<String, LocaleString> result = new HashMap<>(entityNumbers.size());

            while (rs.next()) {
                // 从fdata字段中提取Caption部分作为实体名称
                String data = rs.getString("fdata");
                Map<String, String> captiomMap = extractCaptionToMap(data);
                if(!captiomMap.isEmpty()) {
                    LocaleString localeString = LocaleString.fromMap(captiomMap);

                    if (!localeString.isEmpty()) {
                        result.put(rs.getString("fnumber"), localeString);
                    }
                }
            }

            return result;
        });
    }

    /**
     * Finds the first Caption object and returns its string pairs as language to text:
     * {"Caption":{"zh_CN":"A","en_US":"B"}} gives {zh_CN=A, en_US=B}. Values that are not quoted
     * strings are not matched, and no Caption block gives an empty map.
     */
    private static Map<String, String> extractCaptionToMap(String jsonData) {
        // 查找"Caption"对应的对象部分
        Matcher matcher = captionPattern.matcher(jsonData);
        if (!matcher.find()) {
            return Collections.emptyMap();
        }

        String captionContent = matcher.group(1);  // 获取{}中的内容

        // 提取所有键值对
        Matcher kvMatcher = keyValuePattern.matcher(captionContent);
        Map<String, String> captionMap = new HashMap<>();

        while (kvMatcher.find()) {
            String key = kvMatcher.group(1);      // 语言代码（如"en"）
            String value = kvMatcher.group(2);    // 对应值（如"Collection parameters"）
            captionMap.put(key, value);
        }

        return captionMap;
    }

    /**
     * Copies the bill type's multi-language name, loaded from cache by number; a blank type,
     * missing row or error gives an empty locale string.
     */
    private static LocaleString getEntityNameByBillType(String billType) {
        LocaleString entityName = null;
        if (isNotEmpty(billType)) {
            try {
                QFilter[] filters = new QFilter[]{new QFilter("number", "=", billType)};
                DynamicObject billTypeDyobj = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filters);
                if (billTypeDyobj != null) {
                    ILocaleString name = billTypeDyobj.getLocaleString("name");
                    entityName = new LocaleString();

                    for (Entry<String, String> entry : name.entrySet()) {
                        entityName.setItem(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                logger.warn(getExceptionStacktrace(e));
            }
        }

        return null == entityName ? new LocaleString() : entityName;
    }

    /**
     * With only a bill type, uses the bill type name; with only an entity number, the entity name.
     * When both are given and differ, the bill type name is used unless the message task type is
     * "bybillname", which uses the entity name; equal values use the entity name too. An empty
     * result then falls back to the form metadata name.
     */
    public static LocaleString getEntityNameProperty(String entityNumber, String billType) {
        LocaleString entityName = null;
        if (isEmpty(entityNumber)) {
            entityName = getEntityNameByBillType(billType);
        } else if (isEmpty(billType)) {
            entityName = getEntityNameByNumber(entityNumber);
        } else {
            if (!StringUtils.equalsIgnoreCase(entityNumber, billType) && !"bybillname".equals(MessageSystemParamterUtils.getTaskType())) {
                entityName = getEntityNameByBillType(billType);
            } else {
                entityName = getEntityNameByNumber(entityNumber);
            }

            // Both name helpers return a locale string rather than null, so isEmpty can be called
            // directly.
            if (entityName.isEmpty()) {
                String formId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
                if (isEmpty(formId)) {
                    return entityName;
                }

                FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
                if (formMetadata != null) {
                    entityName = formMetadata.getName();
                }
            }
        }

        return entityName;
    }

    /**
     * Entity name from getEntityProperties; a missing entry gives an empty locale string.
     */
    public static LocaleString getEntityName(String entityNumber, String businessKey) {
        LocaleString entityName = null;
        Map<String, Object> entityMap = getEntityProperties(entityNumber, businessKey);
        if (!entityMap.isEmpty()) {
            entityName = (LocaleString)entityMap.get("entityName");
        }

        return null == entityName ? new LocaleString() : entityName;
    }

    /**
     * Resolves the bill type and display name of one business record. For a bill entity with a
     * bill type field, and when the task type is not "bybillname", the record is loaded and its
     * bill type's number and name are used. In every other case, or when that path fails, billType
     * is the entity number and the name is the entity's display name.
     */
    public static Map<String, Object> getEntityProperties(String entityNumber, String businessKey) {
        Map<String, Object> resMap = new HashMap();
        String billType = "";
        LocaleString entityName = null;
        boolean noBillTypeProperty = true;

        try {
            if (isNotEmpty(businessKey) && !"bybillname".equals(MessageSystemParamterUtils.getTaskType())) {
                MainEntityType entityType = BusinessObjectQueryHelper.getDataEntityType(entityNumber);
                if (entityType instanceof BillEntityType) {
                    String billTypeName = ((BillEntityType)entityType).getBillType();
                    if (StringUtils.isNotBlank(billTypeName)) {
                        // A full load, so it can be served from or added to the command-context
                        // cache in findBusinessObject.
                        DynamicObject dynObj = findBusinessObject(businessKey, entityNumber, (String)null);
                        if (dynObj != null) {
                            Object billTypeObjet = dynObj.get(billTypeName);
                            if (billTypeObjet != null) {
                                DynamicObject billTypeDynObj = (DynamicObject)billTypeObjet;
                                Map<String, String> entityNameMap = billTypeDynObj.getLocaleString("name");
                                entityName = LocaleString.fromMap(entityNameMap);
                                billType = billTypeDynObj.getString("number");
                                noBillTypeProperty = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(getExceptionStacktrace(e));
        }

        if (noBillTypeProperty) {
            entityName = getEntityNameByNumber(entityNumber);
            billType = entityNumber;
        }

        resMap.put("billType", billType);
        resMap.put("entityName", entityName);
        return resMap;
    }

    /**
     * Runs the query on the wfs route and returns one map per distinct billtype, with entityNumber
     * set to the bill type and entityName first taken from the optional entityname column. Two
     * batch lookups then replace the names: bill types equal to their entity number get the
     * metadata caption, the rest get the bill type name. The data set is closed even when an error
     * is rethrown.
     */
    public static List<Map<String, Object>> getEntityProperties(String sql, Object[] params) {
        DataSet ds = DB.queryDataSet("WFUtils.getEntityProperties", WFS, sql, params);
        Throwable e = null;

        try {
            Iterator<Row> iterator = ds.iterator();
            Map<String, Map<String, Object>> entitysMap = new HashMap();
            Field entityNameField = null;
            int i = 0;
            Set<String> entityNumbers = new HashSet(10);
            Set<String> billTypesDiff = new HashSet(10);

            while(iterator.hasNext()) {
                Row r = iterator.next();
                String billType = r.getString("billtype");
                // The column is looked up once, on the first row and only for AbstractRow results;
                // the outcome decides whether entityname is read for every later row.
                if (entityNameField == null && i <= 0 && r instanceof AbstractRow) {
                    entityNameField = ((AbstractRow)r).getRowMeta().getField("entityname", false);
                    ++i;
                }

                String entityName = "";
                if (entityNameField != null) {
                    entityName = r.getString("entityname");
                }

                // Only the first row of each bill type is kept; later rows with the same billtype
                // are ignored.
                if (entitysMap.get(billType) == null) {
                    String entityNumber = r.getString("entitynumber");
                    Map<String, Object> m = new HashMap();
                    m.put("entityName", entityName);
                    m.put("entityNumber", billType);
                    if (billType != null && !billType.equalsIgnoreCase(entityNumber)) {
                        billTypesDiff.add(billType);
                    } else {
                        entityNumbers.add(entityNumber);
                    }

                    entitysMap.put(billType, m);
                }
            }

            // 批量更新实体名
            updateEntityName(entitysMap, entityNumbers);
            // 批量更新业务类型名
            updateBillTypeName(entitysMap, billTypesDiff);

            return new ArrayList(entitysMap.values());
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    /**
     * Overwrites entityName with the current-language caption for maps whose entityNumber has a
     * non-empty caption; other maps keep the name from the query.
     */
    private static void updateEntityName(Map<String, Map<String, Object>> entitysMap, Set<String> entityNumbers) {
        if(entitysMap.isEmpty() || entityNumbers.isEmpty()) {
            return;
        }

        Map<String, LocaleString> entityNamesByNumbers = getEntityNamesByNumbers(entityNumbers);
        if(!entityNamesByNumbers.isEmpty()) {
            for(Entry<String, Map<String, Object>> stringMapEntry : entitysMap.entrySet()) {
                Map<String, Object> map = stringMapEntry.getValue();
                String entityNumber = (String)map.get("entityNumber");
                // 获取实体名称
                if(entityNamesByNumbers.containsKey(entityNumber)) {
                    LocaleString localeString = entityNamesByNumbers.get(entityNumber);
                    if(localeString != null && !localeString.isEmpty()) {
                        map.put("entityName", localeString.getLocaleValue());
                    }
                }
            }
        }
    }

    /**
     * Same overwrite using bill type names, matched by the map key.
     */
    private static void updateBillTypeName(Map<String, Map<String, Object>> entitysMap, Set<String> billTypesDiff) {
        if(entitysMap.isEmpty() || billTypesDiff.isEmpty()) {
            return;
        }

        Map<String, LocaleString> entityNamesByBillTypes = getEntityNamesByBillTypes(billTypesDiff);
        if(!entityNamesByBillTypes.isEmpty()) {
            for(Entry<String, Map<String, Object>> stringMapEntry : entitysMap.entrySet()) {
                String billType = stringMapEntry.getKey();
                Map<String, Object> map = stringMapEntry.getValue();
                // 获取业务类型名称
                if(entityNamesByBillTypes.containsKey(billType)) {
                    LocaleString localeString = entityNamesByBillTypes.get(billType);
                    if(localeString != null && !localeString.isEmpty()) {
                        map.put("entityName", localeString.getLocaleValue());
                    }
                }
            }
        }
    }

    /**
     * Parses the object's text as an id; 0 and blank give null, and non-numeric text throws
     * NumberFormatException.
     */
    public static Long getLongValueFromObj(Object obj) {
        return null == obj ? null : normalizeId(obj.toString());
    }

    /**
     * Returns display data for a user, building it when the id is missing and storing it in
     * userInfos. bos_user is read from cache, then from the database. ftruename is uName or the
     * stored name, plus " | job" when isWithJobInfo is set and a main job exists; job errors are
     * logged. A null or empty userInfos is replaced by a local map, so the caller's map is not
     * filled. An unknown user gives an empty map, or null when userInfos already has entries.
     */
    public static Map<String, String> getUserInfo(Map<Long, Map<String, String>> userInfos, Long uid, String uName, boolean isWithJobInfo) {
        if (isEmptyForMap(userInfos) || !userInfos.containsKey(uid)) {
            String userNameForFinal = null;
            QFilter filter = new QFilter("id", "=", uid);
            QFilter[] qFilters = new QFilter[]{filter};
            String fields = "useropenid,name,picturefield,id";
            DynamicObject dynObjs = BusinessDataServiceHelper.loadSingleFromCache("bos_user", fields, qFilters);
            if (null == dynObjs) {
                dynObjs = BusinessDataServiceHelper.loadSingle("bos_user", fields, qFilters);
            }

            if (null != dynObjs) {
                Map<String, String> m = new HashMap();
                Long uId = dynObjs.getLong("id");
                m.put("imgsrc", getAbsAvatarPath(dynObjs.get("picturefield")));
                if (isNotEmpty(uName)) {
                    userNameForFinal = uName;
                } else {
                    userNameForFinal = dynObjs.getString("name");
                }

                if (isNotEmpty(userNameForFinal)) {
                    String job = "";

                    try {
                        job = UserServiceHelper.getUserMainJob(uId);
                    } catch (Exception e) {
                        logger.warn(getExceptionStacktrace(e));
                    }

                    if (job != null && job.length() > 0) {
                        m.put("fjob", job);
                        if (isWithJobInfo) {
                            m.put("ftruename", userNameForFinal + " | " + job);
                        } else {
                            m.put("ftruename", userNameForFinal);
                        }
                    } else {
                        m.put("ftruename", userNameForFinal);
                    }

                    m.put("name", userNameForFinal);
                } else {
                    m.put("ftruename", "");
                }

                if (dynObjs.get("useropenid") != null) {
                    m.put("fopenid", dynObjs.get("useropenid").toString());
                } else {
                    m.put("fopenid", "");
                }

                if (isEmptyForMap(userInfos)) {
                    userInfos = new HashMap();
                }

                userInfos.put(uId, m);
            }
        }

        if (isNotEmptyForMap(userInfos)) {
            return userInfos.get(uid);
        } else {
            return new HashMap();
        }
    }

    /**
     * Converts the key to Long when the entity's primary key is a long property and returns the
     * string otherwise; a blank entity number or unknown entity gives null.
     */
    public static Object getBusinessKeyFromEntityType(String businessKey, String entityNumber) {
        if (isNotEmpty(entityNumber)) {
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            if (null != entity) {
                return entity.getPrimaryKey() instanceof LongProp ? Long.valueOf(businessKey) : businessKey;
            }
        }

        return null;
    }

    @Deprecated
    public static String getPromptWord(String srcTran, String resId, String language, String projectNum) {
        // Creates a prompt-word cache accessor per call and reads one translation.
        PromptWordCacheNew promptWordCacheNew = new PromptWordCacheNew();
        return promptWordCacheNew.getPromptWord(srcTran, resId, language, projectNum);
    }

    @Deprecated
    public static ILocaleString getPromptWordLocaleString(String srcTran, String resId, String projectNum) {
        // One prompt-word lookup per supported language, keyed by language name.
        ILocaleString result = new LocaleString();
        Lang[] langsArr = getSupportLangs();
        for (Lang lang : langsArr) {
            result.put(lang.name(), getPromptWord(srcTran, resId, lang.name(), projectNum));
        }
        return result;
    }

    /**
     * 从服务器端日期时间，转化到用户端日期时间，返回日期
     *
     */
    public static Date parseToUserZoneDate(Date date,boolean onlyDate) {
        // Shifts the time to the user's zone, then formats and re-parses it with the user's date
        // or time pattern, which drops fields the pattern lacks; with a date-only pattern the time
        // of day becomes midnight. With no user format the original, unshifted date is returned.
        // Parse failures become a business exception.
        if(date == null){
            return null;
        }
        try {
            Date dateParse = getUserZoneDate(date);
            //2、转至当前用户的时间格式
            SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
            if (simpleDateFormat == null) {
                return date;
            }
            String dateFormatString = simpleDateFormat.format(dateParse);
            return simpleDateFormat.parse(dateFormatString);
        } catch (ParseException ex) {
            throw new KDBizException(BosErrorCode.filterSqlBuilder, new Object[]{String.format(ResManager.loadKDString("日期时间格式错误，转化失败，原因：%1$s。", "WfUtils_7", "bos-wf-engine", new Object[0]), ex.getMessage())});
        }
    }

    /**
     * 从服务器端日期时间，转化到用户端日期时间，返回字符串
     *
     */
    public static String parseToUserZoneDateString(Date date, boolean onlyDate) {
        // Like parseToUserZoneDate but returns the formatted text; no user format gives null.
        if(date == null){
            return null;
        }
        Date dateParse = getUserZoneDate(date);
        //2、转至当前用户的时间格式
        SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
        if (simpleDateFormat != null) {
            return simpleDateFormat.format(dateParse);
        }
        return null;
    }

    /**
     * 从服务器端日期时间，转化到用户端日期时间，返回字符串
     *
     */
    public static String parseToUserZoneDateString(Date date) {
        return parseToUserZoneDateString(date, false);
    }

    /**
     * 获取当前用户相关的日期时间信息
     *
     */
    public static Date getUserZoneDate(Date date) {
        // Formats the instant with the user-zone formatter and parses that text with the
        // system-zone formatter, so the result's system-zone wall clock equals the user's.
        // Example: 10:00 UTC for a user eight hours ahead, with the system at UTC, becomes a Date
        // reading 18:00 UTC. If either formatter is missing the date is returned unchanged.
        if(date == null){
            return null;
        }
        try {
            DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
            if (userZoneDateFormat == null) {
                return date;
            }
            String dateString = userZoneDateFormat.format(date);
            DateFormat systemTimeZoneDateFormat = KDDateFormatUtils.getSystemTimeZoneDateFormat();
            if (systemTimeZoneDateFormat == null) {
                return date;
            }
            // 再将修改后的时间串转化为date类型的时间
            return systemTimeZoneDateFormat.parse(dateString);
        } catch (ParseException ex) {
            throw new KDBizException(BosErrorCode.filterSqlBuilder, new Object[]{String.format(ResManager.loadKDString("日期时间格式错误，转化失败，原因：%1$s。", "WfUtils_7", "bos-wf-engine", new Object[0]), ex.getMessage())});
        }
    }

    /**
     * 获取当前用户的日期时间格式
     *
     */
    public static SimpleDateFormat getUserDateFormat(boolean date) {
        // true picks the Date format type and false the Time type, applied to the current user's
        // settings; null when either is unavailable. The result is cast to SimpleDateFormat.
        FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
        if (formatObject != null) {
            IFormat format = FormatFactory.get(date ? FormatTypes.Date : FormatTypes.Time);
            if (format != null) {
                return (SimpleDateFormat)format.getFormat(formatObject);
            }
        }
        return null;
    }

    /**
     * Formats with the current user's number or currency settings; null input gives null. Integer
     * and Long numbers get zero minimum fraction digits so 5 prints without a decimal part, and
     * for currency the given currency's number and sign replace the defaults when present.
     */
    public static Object numberOrCurrencyFormat(Object object, FormatTypes type, DynamicObject currency) {
        if (object == null) {
            return null;
        }
        FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
        if (FormatTypes.Number.equals(type) && (object instanceof Integer || object instanceof Long)) {
            /**解决数字格式默认小数点后两位的问题*/
            formatObject.getNumberFormat().setMinimumFractionDigits(0);
        }else if(FormatTypes.Currency.equals(type) && currency != null) {
            String currencyNumber = (String)currency.get("number");
            if(isNotEmpty(currencyNumber)) {
                formatObject.getCurrencyFormat().setCurrencyNumber(currencyNumber);
            }
            String currencySymbols = (String)currency.get("sign");
            if(isNotEmpty(currencySymbols)) {
                formatObject.getCurrencyFormat().setCurrencySymbols(currencySymbols);
            }
        }
        Format format = FormatFactory.get(type).getFormat(formatObject);
        return format==null? null:format.format(object);
    }

    /**
     * 获取服务器时间
     *
     */
    public static Date now() {
        // Server time from the time service, not the local clock.
        return TimeServiceHelper.now();
    }

    /** 判断 数组 是否 不为 空
     * 
     * @param arrays
     * @return boolean
     */
    public static <T> boolean isNotEmptyForArrays(T[] arrays) {
        return !isEmptyForArrays(arrays);
    }

    /** 判断 数组 是否 为 空
     * 
     * @param arrays
     * @return boolean
     */
    public static <T> boolean isEmptyForArrays(T[] arrays) {
        return null == arrays || 0 == arrays.length;
    }

    /** 因为 调用 .trim() 时 会 有 空指针异常 提醒 所以 这里 如果 为 null 填上 一个 空串 而不是返回 null
     * 
     * @param value
     * @return String
     */
    public static String getEmptyStringValue(String value) {
        // Blank or whitespace-only text becomes an empty string; non-blank text is returned
        // untrimmed.
        if (isNotEmpty(value)) {
            return value;
        } else {
            return "";
        }
    }

    @Deprecated
    public static String getEmptyStringValue(ILocaleString value, String language) {
        return WfMultiLangUtils.getValueFromLocalString(value, language);
    }

    /**
     * 截取多语言字段
     * @param str
     * @param length
     * @param suffix
     * @return
     */
    public static ILocaleString substringLocaleStr(ILocaleString str, int length, String suffix) {
        // Cuts every language value to length with substring into a new locale string, passing an
        // empty suffix; the source is left unchanged.
        ILocaleString ret = new LocaleString();
        if (str != null && !str.isEmpty()) {
            Iterator<Entry<String, String>> iter = str.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, String> entry = iter.next();
                String subVal = substring(entry.getValue(), length, "");
                ret.put(entry.getKey(), subVal);
            }
        }
        return ret;
    }

    /**
     * 根据设置的长度，截取字符串
     * @param str
     * @param length
     * @param suffix 拼接在最后边的字符串
     * @return
     */
    public static String substring(String str, int length, String suffix) {
        // Returns the first length minus suffix-length characters followed by the suffix, so the
        // total is exactly length: "abcdef", 5, "..." gives "ab...". Null, text within length, or
        // a non-positive length is returned unchanged; a suffix longer than length makes the cut
        // index negative and throws.
        if ((str == null) || (str.length() <= length) || (length <= 0)) {
            return str;
        }

        if (suffix == null) {
            suffix = "";
        }

        int tmp = length - suffix.length();
        return str.substring(0, tmp) + suffix;
    }

    /**
     * 获取待办用户信息
     * @param dest
     * @return
     */
    public static String getUserFormatInfo(List<Long> dest) {
        // For more than ten users returns the ids joined by commas without looking them up;
        // otherwise returns "name(number)" entries joined by commas, or an empty string when none
        // are found.
        if (dest != null && dest.size() > 10) {
            return listToString(dest, ",");
        } else {
            StringBuilder msg = new StringBuilder();
            List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
            if (ubs != null && !ubs.isEmpty()) {
                for (Map<String, Object> user : ubs) {
                    msg.append(user.get("name")).append('(').append(user.get("number")).append(')').append(',');
                }
            }

            if (msg.length() > 0) {
                return msg.substring(0, msg.length() - 1);
            } else {
                return msg.toString();
            }
        }
    }

    /**
     * 获取组织级字段，组织名称
     *
     */
    @Deprecated
    public static String getOrgName(String orgFun, Long org) {
        // Reads the name property of the org for the given org function; null when the service
        // returns nothing.
        Map<String, Object> ret = OrgServiceHelper.getOrgLongProperty(orgFun, org);
        return ret == null ? null : (String)ret.get("name");
    }

    /**
     * 获取支持的语言
     *
     */
    @Deprecated
    public static Lang[] getSupportLangs() {
        return WfMultiLangUtils.getSupportLangs();
    }

    /**
     * 查询启用的用户
     */
    public static List<Long> filterEnableUsers(List<Long> userIds){
        // Returns only users that are enabled and not forbidden, in the order of the input list,
        // as a new list. Every other id, including ids with no bos_user row, is written to the
        // runtime log as not enabled. Null or empty input is returned as is.
        List<Long> unenbleUser = new ArrayList<>();
        if(userIds == null || userIds.isEmpty()){
            return userIds;
        }
        QFilter filter1 = new QFilter("id", "in", userIds);
        QFilter[] filters1 = new QFilter[]{filter1};
        DynamicObjectCollection userInfos = QueryServiceHelper.query(BOS_USER,"id,enable,name,number,isforbidden", filters1);
        unenbleUser.addAll(userIds);
        userIds = new ArrayList<>();
        if(userInfos!=null && userInfos.size() > 0){
            List<Long> finalUserIds = unenbleUser;

            // The query returns rows in its own order, so they are sorted by each id's position in
            // the input to keep the caller's order.
            List<DynamicObject> sortedUserInfos = userInfos.stream().sorted((obj1, obj2) -> {
                Long id1 = (Long) obj1.get("id");
                Long id2 = (Long) obj2.get("id");
                int index1 = finalUserIds.indexOf(id1);
                int index2 = finalUserIds.indexOf(id2);
                if (index1 == index2) {
                    return 0;
                }
                return index1 > index2 ? 1 : -1;
            }).collect(Collectors.toList());

            for(DynamicObject userInfo : sortedUserInfos){
                boolean enable = userInfo.getBoolean("enable");
                boolean iForbidden = userInfo.getBoolean("isforbidden");
                if(enable && !iForbidden) {
                    // Long.valueOf makes this remove(Object) instead of remove(int index).
                    unenbleUser.remove(Long.valueOf(userInfo.getLong("id")));
                    userIds.add(Long.valueOf(userInfo.getLong("id")));
                }
            }
        }

        if(unenbleUser.size()>0){
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTUNENABLE.getDesc(),RunTimeLog.get().collectAndSubstitution(unenbleUser, "user")));

        }
        return userIds;
    }

    public static boolean isAuditTypeNode(String nodeType) {
        // The node type is compared ignoring case.
        return "UserTask".equalsIgnoreCase(nodeType) || "AuditTask".equalsIgnoreCase(nodeType) || "YunzhijiaTask".equalsIgnoreCase(nodeType);
    }

    /**
     * Builds "field type", or just the field, then lowercases it all: "createTime", "DESC" gives
     * "createtime desc"; a blank field gives an empty string.
     */
    public static String getOrderBy(Object sortField, Object sortType) {
        StringBuilder sb = new StringBuilder();
        if (isNotEmptyString(sortField)) {
            if (isNotEmptyString(sortType)) {
                sb.append(sortField).append(" ").append(sortType);
            } else {
                sb.append(sortField);
            }
        }

        return sb.toString().toLowerCase();
    }

    /**
     * 毫秒转天、小时、分钟、秒
     *
     */
    public static String formatTime(Long ms) {
        // Splits milliseconds into days, hours, minutes and seconds and prints only non-zero parts
        // with localized units, dropping leftover milliseconds. Example: 90061000 ms is 1 day, 1
        // hour, 1 minute and 1 second. Less than one second gives an empty string.
        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Integer dd = hh * 24;

        Long day = ms / dd;
        Long hour = (ms - day * dd) / hh;
        Long minute = (ms - day * dd - hour * hh) / mi;
        Long second = (ms - day * dd - hour * hh - minute * mi) / ss;

        String dayStr = ResManager.loadKDString("天", "WfUtils_8", "bos-wf-engine", new Object[0]);
        String hourStr = ResManager.loadKDString("小时", "WfUtils_9", "bos-wf-engine", new Object[0]);
        String minuteStr = ResManager.loadKDString("分", "WfUtils_10", "bos-wf-engine", new Object[0]);
        String secondStr = ResManager.loadKDString("秒", "WfUtils_11", "bos-wf-engine", new Object[0]);
        StringBuilder sb = new StringBuilder();

        if (day > 0L) {
            sb.append(day).append(dayStr);
        }

        if (hour > 0L) {
            sb.append(hour).append(hourStr);
        }

        if (minute > 0L) {
            sb.append(minute).append(minuteStr);
        }

        if (second > 0L) {
            sb.append(second).append(secondStr);
        }

        return sb.toString();
    }

    /**
     * 将毫秒转换成double类型的小时
     * @param timeMillis 时长(毫秒)
     * @return
     */
    public static double timeMillisConvertToDoubleHour(Long timeMillis) {
        // Converts to hours rounded to two decimals: 5400000 ms gives 1.5 and 1000 ms gives 0.0;
        // null and 0 also give 0.0.
        double result = 0.0;

        if (!isEmpty(timeMillis)) {
            Double doubleTimeMillis = (double)timeMillis;

            result = Math.round(doubleTimeMillis / (double)(1000 * 60 * 60) * 100) / 100.0;
        }
        return result;
    }

    /**
     * 获取头像地址
     */
    public static String getAbsAvatarPath(Object avatarPath) {
        // Blank paths get the default person image with the domain prefix; paths starting with
        // http are kept as is; the built-in administrator avatars get the domain prefix; any other
        // path goes through UrlService.getImageFullUrl.
        String absAvatarPath = null;
        if (StringUtils.isBlank(avatarPath)) {
            absAvatarPath = getAbsAvatarPathDefault("/images/pc/emotion/default_person_82_82.png");
        } else {
            String avatarPathStr = avatarPath.toString().toLowerCase(Locale.getDefault());
            if (avatarPathStr.startsWith("http")) {
                absAvatarPath = avatarPath.toString();
            } else {
                String AVATAR_ADMIN = "/icons/pc/other/superAdministrators_38_38.png";
                String AVATAR_COSMIC_AD = "/private/universe_ad.png";
                String AVATAR_SUPER_AD = "/private/super_ad.png";
                String AVATAR_AUDIT_AD = "/private/audit_ad.png";
                String AVATAR_SAFE_AD = "/private/safe_ad.png";
                if (!AVATAR_ADMIN.equals(avatarPath) && !AVATAR_COSMIC_AD.equals(avatarPath) && !AVATAR_SUPER_AD.equals(avatarPath)
                        && !AVATAR_AUDIT_AD.equals(avatarPath) && !AVATAR_SAFE_AD.equals(avatarPath)) {
                    absAvatarPath = UrlService.getImageFullUrl(avatarPath.toString());
                } else {
                    absAvatarPath = getAbsAvatarPathDefault(avatarPath.toString());
                }
            }
        }

        return absAvatarPath;
    }

    /**
     * 获取单据编号
     */
    public static String getBillNo(DynamicObject model) {
        // Returns the bill number for a main-entity object; null input, other entity types and any
        // throwable give an empty string, with errors logged.
        try {
            if(model == null){
                return "";
            }
            IDataEntityType dataEntityType = model.getDataEntityType();
            if(!(dataEntityType instanceof MainEntityType)){
                return "";
            }
            MainEntityType type = (MainEntityType)dataEntityType;
            return TaskBehaviorUtil.getTaskBillNo(type, model);
        } catch (Throwable error) {
            logger.warn("单据编号获取失败" + error);
            return "";
        }

    }

    /**获取头像全路径, 带域名
     * @param avatarPath
     * @return
     */
    public static String getAbsAvatarPathDefault(String avatarPath) {
        // Removes one trailing slash from the domain URL before appending, since the paths passed
        // in this class start with "/".
        String domainConfig = UrlService.getDomainContextUrl();
        if (null != domainConfig && domainConfig.endsWith("/")) {
            domainConfig = domainConfig.substring(0, domainConfig.length() - 1);
        }
        return domainConfig + avatarPath;
    }

    /**
     * 验证流程业务标识
     * 标识符只能字母、数字或下划线组成，且不能包含:Task、Activity、SubProcess、
     * Node、Element、Gateway、Flow等流程关键字, 且应该以完整单词出现,如不能Taskxxx但可以xxxTask
     */
    public static String validateBusinessId(String businessId) {
        // Returns an empty string when the id is valid, otherwise one localized error. Checks run
        // in order: letters, digits or underscores starting with a letter; at most 80 characters;
        // no reserved word preceded by a letter. So "myTask" and "WorkFlow" are rejected, while
        // "TaskList", "Task" and "Workflow" pass, because the words are case-sensitive and need a
        // letter before them.
        String errorMsg = "";
        if (businessId == null || !Pattern.matches("^[A-Za-z][A-Za-z0-9_]*$", businessId)) {
            errorMsg = String.format(ResManager.loadKDString("%1$s流程标识请使用字母、数字、下划线的组合方式，且必须以字母开头。", "MainProcessValidator_14", "bos-wf-engine", new Object[0]), errorMsg);
        } else if(businessId.length() > 80){
            errorMsg = String.format(ResManager.loadKDString("“流程标识”长度不能超过80个字符。", "MainProcessValidator_16", "bos-wf-engine", new Object[0]), errorMsg);
        } else if (Pattern.matches("([A-Za-z0-9_])*[A-Za-z](Task|Activity|SubProcess|Node|Element|Gateway|Flow|Event)([A-Za-z0-9_])*", businessId)) {
            errorMsg = errorMsg + ResManager.loadKDString("“流程标识”不能包含“Task”、“Activity”、“SubProcess”、“Node”、“Element”、“Gateway”、“Flow”等流程关键字。", "MainProcessValidator_17", "bos-wf-engine", new Object[0]);
        }

        return errorMsg;
    }

    /**
     * 比较两个数组是否完全相同 (有序)
     */
    public static boolean compareToArr(Object[] arr1, Object[] arr2) {
        // Compares element by element in order; either array null, different lengths, or a null
        // element in the first array gives false, even if the second array holds null at that
        // position.
        if (arr1 == null || arr2 == null || arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] == null || !arr1[i].equals(arr2[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * 判断是否显示审批设置
     * @return
     */
    public static boolean isUserDisplaySetting(UserTask task) {
        // Shows approval settings when the task participant asks for it or the global
        // configuration enables it.
        return task.getParticipant().isDisplaySetting() || WfConfigurationUtil.isDisplaySetting();
    }

    /**
     * 获取主岗位
     */
    public static String getUserMainJob(Long userId, String lang) {
        // Reads the user's non-part-time position from bos_userposition with all languages loaded
        // and returns its text in lang, falling back to the default item; null when there is no
        // main position. If several rows match only the first is used.
        String position = null;
        String selectFields = "id,user.id,position";
        QFilter idFilter = new QFilter("user.id", "=", userId);
        QFilter mainFilter = new QFilter("ispartjob", "=", Boolean.FALSE);
        QFilter[] filters = new QFilter[]{idFilter, mainFilter};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection userCol = orm.query("bos_userposition", selectFields, filters);
        DynamicObject dynamicObject = (userCol == null || userCol.size() <= 0) ? null : userCol.get(0);
        if (dynamicObject != null) {
            ILocaleString positionLocaleString = dynamicObject.getLocaleString("position");
            if (isNotEmpty(positionLocaleString)) {
                position = isNotEmpty(positionLocaleString.getItem(lang)) ? positionLocaleString.getItem(lang) : positionLocaleString.getDefaultItem();
            }
            logger.debug("positionLocaleString" + positionLocaleString + ";position:" + position);
        }
        return position;
    }

    /**
     * 获取主岗位
     */
    public static ILocaleString getUserMainJobByUserId(Long userId) {
        // Same query as getUserMainJob, returning the whole multi-language position or an empty
        // locale string.
        String selectFields = "id,user.id,position";
        QFilter idFilter = new QFilter("user.id", "=", userId);
        QFilter mainFilter = new QFilter("ispartjob", "=", Boolean.FALSE);
        QFilter[] filters = new QFilter[]{idFilter, mainFilter};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection userCol = orm.query("bos_userposition", selectFields, filters);
        DynamicObject dynamicObject = (userCol == null || userCol.size() <= 0) ? null : userCol.get(0);
        return dynamicObject != null ? dynamicObject.getLocaleString("position") : new LocaleString();
    }


    /**
     * 判断对象是否为JSON格式
     */
    public static boolean isJSONFormat(Object object) {
        // Only checks the outer braces of the text, so "{x}" passes; isJSONObject performs a real
        // parse.
        if(null != object) {
            String objectStr = object.toString();
            return objectStr.startsWith("{") && objectStr.endsWith("}");
        }
        return  false;
    }

    /**
     * 判断对象是否为JSON对象
     */
    public static boolean isJSONObject(Object object) {
        // Reports whether the JSON parser accepts the text as an object; blank values give false.
        if(StringUtils.isNotBlank(object)){
            try {
                JSONObject.parseObject(object.toString());
            } catch (Exception ex){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 判断对象是否为JSONArray对象
     */
    public static boolean isJSONArray(Object object) {
        // Reports whether the JSON parser accepts the text as an array; blank values give false.
        if(StringUtils.isNotBlank(object)){
            try {
                JSON.parseArray(object.toString());
            } catch (Exception ex){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps are serialized to JSON; any other value is cast to String, so null stays null and other
     * types throw ClassCastException.
     */
    public static String mapToStr(Object obj) {
        String value = "";
        if (obj instanceof Map) {
            value = SerializationUtils.toJsonString(obj);
        } else {
            value = (String) obj;
        }
        return value;
    }

    /**
     * Renders a map as {k1=v1,k2=v2} without JSON quoting and gives the text "null" for null;
     * other values must be strings.
     */
    public static String mapToString(Object object) {
        if (object == null) {
            return "null";
        }

        if (!(object instanceof Map)) {
            return (String) object;
        }
        Map<Object, Object> map = (Map<Object, Object>) object;
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }
        if (!map.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * 对url进行处理，获取所有的参数，返回一个带有处理后的url
     * @param obj 单据对象
     * @param bvs 模型变量范围
     * @param configMap 配置参数
     * @param pk 单据id
     * @return
     */
    public static String buildUrlInfo(DynamicObject obj, VariableScope bvs, Map<String, Object> configMap, String pk){
        // Evaluates each configured value as an expression against the bill and scope. formId and
        // mob_formId become the PC and mobile form ids, and every other key becomes a URL
        // parameter. The message center service then builds the URL and its data entry is
        // returned. A blank pk leaves the id null; a non-numeric pk throws NumberFormatException.
        String formId = "";
        String mobFormId = "";
        Long pkId = null;
        if(!StringUtils.isBlank(pk)){
            pkId = Long.valueOf(pk);
        }
        Map<String,Object> param = new HashMap<>();
        Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Object> entry = it.next();
            if("formId".equals(entry.getKey())){
                formId = (String) ExpressionCalculatorUtil.parseValue(obj, bvs, (String) entry.getValue(),new HashMap());
            }else if("mob_formId".equals(entry.getKey())){
                mobFormId = (String) ExpressionCalculatorUtil.parseValue(obj, bvs, (String) entry.getValue(),new HashMap());
            }else {
                param.put(entry.getKey(),ExpressionCalculatorUtil.parseValue(obj, bvs, (String) entry.getValue(),new HashMap()));
            }
        }
        // Set after the loop, so it overrides any configured src parameter.
        param.put("src","wf");
        final IMessageCenterService service = kd.bos.service.ServiceFactory.getService(IMessageCenterService.class);
        Map<String, Object> builMessageUrl = service.builMessageUrl(formId, mobFormId, pkId, param);
        return (String) builMessageUrl.get("data");
    }

    @Deprecated
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
        return BecUtils.pluginCalculator(pluginMap, edContext);
    }

    /**
     * 包装多语言消息信息
     *
     * @param title
     * @param content
     * @param busineseeKey
     * @param entityNumber
     * @param bvs
     * @param messageInfo
     */
    public static void wrapMessageInfoMutil(String title, String content, String busineseeKey, String entityNumber, BusinessModelVariableScope bvs, MessageInfo messageInfo) {
        // When either title or content parses as a JSON object, both are read as maps of language
        // to template and each template is evaluated for its language. Otherwise both are
        // evaluated once for the request language. The results become the message's multi-language
        // content and title.
        String lang = RequestContext.get().getLang().toString();
        ILocaleString emailContentLocales = new LocaleString();
        ILocaleString emailTitleLocales = new LocaleString();
        if (isJSONObject(title) || isJSONObject(content)) {
            JSONObject contentObj = JSONObject.parseObject(content);
            Set<Map.Entry<String,Object>> entrySetContent = contentObj.entrySet();
            for(Map.Entry<String,Object> entry : entrySetContent){
                emailContentLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String) entry.getValue(),busineseeKey,entityNumber,bvs,entry.getKey(),false));
            }
            JSONObject titleObj = JSONObject.parseObject(title);
            Set<Map.Entry<String,Object>> entrySetTitle = titleObj.entrySet();
            for(Map.Entry<String,Object> entry : entrySetTitle){
                emailTitleLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String) entry.getValue(),busineseeKey,entityNumber,bvs,entry.getKey(),false));
            }
        } else {
            emailContentLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(content,busineseeKey,entityNumber,bvs,lang,false));
            emailTitleLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(title,busineseeKey,entityNumber,bvs,lang,false));
        }
        messageInfo.setMessageContent(emailContentLocales);
        messageInfo.setMessageTitle(emailTitleLocales);
    }

    /**
     * 包装多语言消息信息
     * @param title
     * @param content
     * @param vs
     * @param messageInfo
     */
    public static void wrapMessageInfoMutil(String title, String content, VariableScope vs, MessageInfo messageInfo) {
        // Same as the other wrapMessageInfoMutil but evaluates against a variable scope. Before
        // each evaluation it sets the transient lang variable to that language, which the
        // evaluation can read, and removes it at the end.
        String lang = RequestContext.get().getLang().toString();
        ILocaleString emailContentLocales = new LocaleString();
        ILocaleString emailTitleLocales = new LocaleString();
        if (isJSONObject(title) || isJSONObject(content)) {
            JSONObject contentObj = JSONObject.parseObject(content);
            Set<Map.Entry<String,Object>> entrySetContent = contentObj.entrySet();
            for(Map.Entry<String,Object> entry : entrySetContent){
                vs.setTransientVariable("lang", entry.getKey());
                emailContentLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String) entry.getValue(),null,vs,false));
            }
            JSONObject titleObj = JSONObject.parseObject(title);
            Set<Map.Entry<String,Object>> entrySetTitle = titleObj.entrySet();
            for(Map.Entry<String,Object> entry : entrySetTitle){
                vs.setTransientVariable("lang", entry.getKey());
                emailTitleLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String) entry.getValue(),null,vs,false));
            }
        } else {
            vs.setTransientVariable("lang", RequestContext.get().getLang().toString());
            emailContentLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(content,null,vs,false));
            emailTitleLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(title,null,vs,false));
        }

        vs.removeTransientVariable("lang");
        messageInfo.setMessageContent(emailContentLocales);
        messageInfo.setMessageTitle(emailTitleLocales);
    }

    /**
     * 判断消息渠道是否是邮件
     * @param channelName
     * @return
     */
    public static boolean isEmailChannel(String channelName) {
        return MessageChannelUtils.isEmailChannel(channelName);
    }

    /**
     * 判断数组中是否包含某个
     * @param arrays 数组
     * @param obj 某个对象
     * @return
     */
    public static boolean contains(Object[] arrays, Object obj){
        // Uses equals through a list view; an empty array or a null or blank object gives false.
        if(WfUtils.isNotEmptyForArrays(arrays) && StringUtils.isNotBlank(obj)){
            List<Object> list =  Arrays.asList(arrays);
            return list.contains(obj);
        }
        return false;
    }


    /**
     * 组装?集合用于sql中的sqlParameter
     * @param size
     * @return
     */
    public static String getQuestionMarkList(int size){
        // Builds " ?, ?, ?" for size 3, one placeholder per bound value; zero or negative sizes
        // give an empty string.
        StringBuilder questionMark = new StringBuilder();
        for(int i = 0 ; i < size ; ++i){
            questionMark.append(" ?");
            if(i != size-1){
                questionMark.append(',');
            }
        }
        return questionMark.toString();
    }

    /**
     * 解析地址栏参数
     *
     * @param url
     * @return
     */
    public static Map<String, Object> parseUrlParams(String url) {
        // 解析url
        Map<String, Object> paramMap = new HashMap<>();
        // Takes the text after the last "?" (or the whole string when there is none), splits it on
        // "&" and each pair on "=". Only pCaption and mCaption values are decoded; others stay
        // raw. Keys with a blank value are stored with null, so "f?a=&b=2" gives {a=null, b=2},
        // and pairs without "=" are skipped.
        String[] urlParts = url.split("\\?");
        if (urlParts.length == 0) {
            return paramMap;
        }
        String[] params = urlParts[urlParts.length-1].split("&");
        if(params.length == 0) {
            return paramMap;
        }
        String urlPartKey = null;
        String urlPartValue = null;
        String urlPartValueTemp = null;
        for (String param : params) {
            if (StringUtils.isEmpty(param)){
                continue;
            }
            if (!param.contains("=")) {
                continue;
            }
            String[] keyValue = param.split("=");
            if(keyValue.length==0){
                continue;
            }
            urlPartKey = keyValue[0];
            urlPartValue = null;
            urlPartValueTemp = null;
            if(keyValue.length>1){
                urlPartValueTemp = keyValue[1];
            }
            if(isNotEmpty(urlPartKey) && isNotEmpty(urlPartValueTemp)){
                // pCaption、mCaption参数需要解码，其余参数原样保留
                if("pCaption".equals(urlPartKey) || "mCaption".equals(urlPartKey)){
                    urlPartValue = YunzhijiaCommonUtil.decode(urlPartValueTemp);
                }else{
                    urlPartValue = urlPartValueTemp;
                }
            }
            paramMap.put(urlPartKey,urlPartValue);
        }
        return paramMap;
    }

    /**
     * null becomes an empty string; anything else its toString.
     */
    public static String transBlank(Object value) {
        if (isNullObject(value)){
            return "";
        }
        return value.toString();
    }

    /**
     * True only when the custom parameter tile_menu_mode_enable is "true" in any case and the
     * user's personal setting uses the new portal.
     */
    public static boolean isTileMenuModel() {
        CustomParam customParam = new CustomParam();
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> keys = new HashSet();
        keys.add("tile_menu_mode_enable");
        customParam.setSearchKeySet(keys);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String tileMenuModeEnable = parameterMap.get("tile_menu_mode_enable");
        if (isNotEmpty(tileMenuModeEnable) && "true".equalsIgnoreCase(tileMenuModeEnable)) {
            return NewPortalServiceHelper.isPersonalSettingNewPortal();
        } else {
            return false;
        }
    }

    /**
     * 连接多语言连接符 如 a,b,c join , ,d =>a,b,c,d
     *
     * @param localeStrings
     * @param separator
     * @return
     */
    public static LocaleString joinLocaleString(LocaleString[] localeStrings, String separator) {
        // Joins values language by language across the inputs in order, skipping null inputs; a
        // language not seen before starts fresh. Example: {en:"a,b"} and {en:"d"} with "," give
        // {en:"a,b,d"}. A null array gives null.
        if (localeStrings == null) {
            return null;
        }
        LocaleString result = new LocaleString();
        for (LocaleString localeString : localeStrings) {
            if (localeString == null) {
                continue;
            }
            for (Entry<String, String> stringStringEntry : localeString.entrySet()) {
                String key = stringStringEntry.getKey();
                String value = stringStringEntry.getValue();
                if (result.containsKey(key)) {
                    result.setItem(key, StringUtils.join(new String[]{result.get(key), value}, separator));
                } else {
                    result.setItem(key, value);
                }
            }
        }
        return result;
    }

    /**
     * 整付多语言 a,b join c,d => a,b,c,d
     *
     * @param coverWhenExist 已经存在的数据是否进行覆盖
     * @param localeStrings
     * @return
     */
    public static LocaleString mergeLocaleString(boolean coverWhenExist, LocaleString... localeStrings) {
        // Combines languages from all inputs without joining values: for a language in several
        // inputs the first value wins, or the last when coverWhenExist is true. A null or empty
        // argument list gives null.
        if (localeStrings == null || localeStrings.length == 0) {
            return null;
        }
        LocaleString result = new LocaleString();
        for (LocaleString localeString : localeStrings) {
            if (localeString == null) {
                continue;
            }
            for (Entry<String, String> stringStringEntry : localeString.entrySet()) {
                String key = stringStringEntry.getKey();
                String value = stringStringEntry.getValue();
                if (result.containsKey(key) && !coverWhenExist) {
                    continue;
                }
                result.setItem(key, value);
            }
        }

        return result;
    }

    /**
     * 获取对应语言识别符
     *
     * @param originSymbol 原始识别符
     * @return
     */
    public static String getSymbolByLanguage(String originSymbol) {
        // Returns the full-width form of comma, colon, brackets or semicolon for zh_CN and zh_TW
        // requests and the ASCII form otherwise, accepting either form as input; other symbols
        // come back unchanged. Errors, such as a null symbol in the switch, are logged and return
        // the input.
        try {
            //获取对应的中文符号集
            String language = RequestContext.get().getLang().toString();
            boolean isChinese = StringUtils.equals(language, Lang.zh_CN.name()) || StringUtils.equals(language, Lang.zh_TW.name());
            String result;
            switch (originSymbol) {
                case ",":
                case "，":
                    result = isChinese ? "，" : ",";
                    break;
                case ":":
                case "：":
                    result = isChinese ? "：" : ":";
                    break;
                case "(":
                case "（":
                    result = isChinese ? "（" : "(";
                    break;
                case ")":
                case "）":
                    result = isChinese ? "）" : ")";
                    break;
                case ";":
                case "；":
                    result = isChinese ? "；" : ";";
                    break;
                default:
                    result = originSymbol;

            }
            return result;
        } catch (Exception e) {
            logger.error("getSymbolByLanguage_err, e =", e);
            return originSymbol;
        }
    }


    /**
     * 转换object为long
     *
     * @param objects
     * @return
     */
    public static List<Long> getLongsFromObjs(List<Object> objects) {
        // Numbers are truncated to long and numeric strings parsed; unparsable strings are logged
        // and skipped, and other types are dropped without a log.
        if (isEmptyForCollection(objects)) {
            return new ArrayList<>(1);
        }
        List<Long> result = new ArrayList<>(objects.size());
        for (Object o : objects) {
            if (o instanceof Number) {
                result.add(((Number) o).longValue());
            } else if (o instanceof String) {
                try {
                    result.add(Long.parseLong((String) o));
                } catch (NumberFormatException e) {
                    logger.error(e);
                }
            }
        }
        return result;
    }

    /**
     * 过滤实体在设计器里的已注册，已启用的运行时operation
     *
     * @param metadata
     * @param runtimeOperations
     * @return
     */
    public static List<Operation> filterEntityOperations(EntityMetadata metadata, List<Operation> runtimeOperations) {
        // Keeps runtime operations whose type id, ignoring case, belongs to an enabled design-time
        // operation type that has a service class. Design types are loaded for the metadata's
        // model type, origin app and root entity key; a blank one of these, no design types, or no
        // valid ones give an empty list. Runtime operations without a type are skipped.
        if (metadata == null || runtimeOperations == null || runtimeOperations.isEmpty()) {
            return Collections.emptyList();
        }
        String appNumber = metadata.getOriginAppNumber();
        String modelType = metadata.getModelType();
        String entityNumber = metadata.getRootEntity().getKey();
        if (isEmpty(appNumber) || isEmpty(modelType) || isEmpty(entityNumber)) {
            return Collections.emptyList();
        }
        OperationTypes operationTypes = OperationTypeLoader.loadAll(modelType, appNumber, entityNumber);
        List<OperationType> designOperationTypes = operationTypes == null ? null : operationTypes.getOpTypes();
        if (designOperationTypes == null || designOperationTypes.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> validOperationIds = new HashSet<>(designOperationTypes.size());
        //  过滤掉 禁用或者没有operation对应操作定义的operation
        for (OperationType designItem : designOperationTypes) {
            if (designItem.isDisable() || isEmpty(designItem.getOpServiceClass())) {
                continue;
            }
            validOperationIds.add(designItem.getId().toLowerCase());
        }
        if (validOperationIds.isEmpty()) {
            return Collections.emptyList();
        }
        // 过滤掉 运行时不存在的operation
        List<Operation> ret = new ArrayList<>(Math.min(validOperationIds.size(), runtimeOperations.size()));
        for (Operation runtimeItem : runtimeOperations) {
            if (runtimeItem.getOperationType() == null) {
                continue;
            }
            if (validOperationIds.contains(runtimeItem.getOperationType().toLowerCase())) {
                ret.add(runtimeItem);
            }
        }

        return ret;
    }
}

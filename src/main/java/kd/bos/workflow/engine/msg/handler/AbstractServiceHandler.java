/*
 * Base handler for message channels: it checks, prepares and posts to-dos and messages, and
 * concrete channels override getServiceType, postMessage, beforePostMessage and
 * inspectChannelInfo(MsgChannelInfo). createToDo and sendMessage first run checks that throw
 * KDException (the channel state and, for messages, the link whitelist), then inside a try block
 * they rewrite the URL with an accountId, refresh the content and drop users who are disabled or
 * forbidden. getMessageUser turns user ids into MessageUser recipients according to the channel
 * category, and it records users who have no open id in the "userFilter" and "failChannel" maps
 * held in the message params. sendServiceMessage then posts, either as one batch or one recipient
 * at a time. It merges the failed recipients back into the first message's "failChannel" map and
 * throws one combined exception. The base postMessage returns null, so every post counts as failed
 * until a subclass overrides it.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.URLWhiteList;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.CollectionUtils;

@SdkPublic
public class AbstractServiceHandler extends AbstractMessageServiceHandler {
    private final static Log logger = LogFactory.getLog(AbstractServiceHandler.class);
    /**
     * Empty by default, so the private getServiceType(Object) falls back to the type carried by
     * the info object; a subclass whose getServiceType() returns a non-empty type skips that
     * fallback.
     */
    protected static final String TYPE = "";

    public String getServiceType() {
        return TYPE;
    }

    private String getServiceType(Object info) {
        String serviceType = getServiceType();
        if (WfUtils.isEmpty(serviceType)) {
            if (info instanceof MessageInfo) {
                serviceType = ((MessageInfo)info).getNotifyType();
            } else if (info instanceof ToDoInfo) {
                ToDoInfo todoInfo = (ToDoInfo)info;
                Map<String, Object> params = todoInfo.getParams();
                if (params != null && params.containsKey("serviceType")) {
                    serviceType = (String)params.get("serviceType");
                }
            }
        }
        logger.debug(String.format("AbstractServiceHandler_serviceType[%s]", new Object[] { serviceType }));
        return serviceType;
    }

    /**
     * Overridable hook; the base version refreshes the to-do content using this handler's config.
     */
    public void updateTodoContent(ToDoInfo todoInfo) {
        MessageServiceUtil.updateToDoMsgContent(this.config, todoInfo);
    }

    /**
     * The channel check runs outside the try, so a disabled or badly configured channel throws to
     * the caller, while failures in the preparation steps are only logged and counted through
     * failToDo.
     */
    public void createToDo(MessageContext ctx, ToDoInfo todoInfo) {
        inspectChannelInfo(todoInfo);
        try {
            logger.debug("create wexinqy task todo " + todoInfo);
            wrappMessageUrlDomain(todoInfo, null);
            // With empty params processType is "", so only an explicit NoCodeFlow process type
            // skips the content refresh.
            Object processType = WfUtils.isNotEmptyForMap(todoInfo.getParams()) ? todoInfo.getParams().get("processType") : "";
            if (!ModelType.NoCodeFlow.name().equals(processType))
                updateTodoContent(todoInfo);
            // Filtering runs last, after the URL and content have been prepared.
            clearMessageUserCollection(todoInfo, null);
        } catch (Exception e) {
            WfSurveillanceUtil.failToDo();
            logger.error(String.format("AbstractServiceHandler_createtodo has error: %s",
                    new Object[] { WfUtils.getExceptionStacktrace(e) }));
        }
    }

    /**
     * Keeps only the user ids whose bos_user row is enabled and not forbidden. For a to-do the id
     * list is simply replaced. For a message the dropped ids are also appended under
     * "systemDisabled" in the "userFilter" param map. Messages whose notify type is "mcenter" are
     * left untouched; the to-do path passes a null messageInfo, so its notify type is "" and
     * filtering always runs.
     */
    protected void clearMessageUserCollection(ToDoInfo todoInfo, MessageInfo messageInfo) {
        String notifyType = WfUtils.isNotNullObject(messageInfo) ? messageInfo.getNotifyType() : "";
        if ("mcenter".equalsIgnoreCase(notifyType))
            return;
        // When both arguments are given, the to-do's ids take precedence.
        List<Long> userIds = (todoInfo != null) ? todoInfo.getUserIds() : messageInfo.getUserIds();
        if (userIds == null || userIds.isEmpty())
            return;
        // backupUserIds starts as a full copy, and each id found by the query is removed, so it
        // ends holding the dropped ids; for example ids [1,2,3] with rows for 1 and 3 give a kept
        // list of [1,3] and a dropped list of [2].
        List<Long> backupUserIds = new ArrayList<>(userIds);
        List<Long> afterClearUserIds = new ArrayList<>();
        // If the query throws, nothing is collected, so the id list is replaced by an empty list
        // and, for messages, every original id is recorded as "systemDisabled".
        try {
            QFilter f1 = new QFilter("enable", "=", Character.valueOf('1'));
            QFilter f3 = new QFilter("isforbidden", "=", Boolean.FALSE);
            QFilter f2 = new QFilter("id", "in", userIds);
            List<DynamicObject> data = QueryServiceHelper.query("bos_user", "id", new QFilter[] { f1, f2, f3 });
            if (data == null || data.isEmpty()) {
                logger.debug(String.format("all user of msg is not enable [%s]", new Object[] { userIds }));
            } else {
                for (DynamicObject userData : data) {
                    Long uId = Long.valueOf(userData.getLong("id"));
                    afterClearUserIds.add(uId);
                    backupUserIds.remove(uId);
                }
                if (afterClearUserIds.size() != userIds.size())
                    logger.debug(String.format("part users[%s]  is not enable", new Object[] {
                            CollectionUtils.subtract(userIds, afterClearUserIds)
                    }));
            }
        } catch (Exception e) {
            logger.error(String.format("query user is error[%s]", new Object[] { WfUtils.getExceptionStacktrace(e) }));
        }
        if (todoInfo != null) {
            todoInfo.setUserIds(afterClearUserIds);
        } else {
            messageInfo.setUserIds(afterClearUserIds);
            // An existing "systemDisabled" list is appended to rather than replaced, so repeated
            // calls accumulate ids.
            if (!backupUserIds.isEmpty()) {
                Map<String, Object> userFilter = (Map<String, Object>)messageInfo.getParams().get("userFilter");
                if (userFilter.containsKey("systemDisabled")) {
                    List<Long> systemDisableUserIds = (List<Long>)userFilter.get("systemDisabled");
                    systemDisableUserIds.addAll(backupUserIds);
                } else {
                    userFilter.put("systemDisabled", backupUserIds);
                }
            }
        }
    }

    /**
     * Empty hooks for channels that handle processing, deletion or checking of to-dos.
     */
    public void dealToDo(MessageContext ctx, ToDoInfo info) {}

    public void deleteToDo(MessageContext ctx, ToDoInfo info) {}

    public void checkTodo(MessageContext ctx, ToDoInfo info) {}

    /**
     * The link whitelist and channel checks throw before the try; later failures are only logged
     * and, unlike createToDo, are not counted through failToDo.
     */
    public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
        inspectMessageUrl(messageInfo);
        inspectChannelInfo(messageInfo);
        try {
            wrappMessageUrlDomain(null, messageInfo);
            // The content refresh is skipped when the source is NoCodeFlow (compared ignoring case
            // here, unlike the exact match in createToDo) or "bec".
            if (!ModelType.NoCodeFlow.name().equalsIgnoreCase(messageInfo.getSource())
                    && !"bec".equalsIgnoreCase(messageInfo.getSource()))
                MessageServiceUtil.updateToDoMsgContent(this.config, messageInfo);
            clearMessageUserCollection(null, messageInfo);
        } catch (Exception e) {
            logger.error(String.format("AbstractServiceHandler_sendMessage has error: %s",
                    new Object[] { WfUtils.getExceptionStacktrace(e) }));
        }
    }

    /**
     * Runs only when a service type can be resolved and at least one of the PC or mobile URLs is
     * set. An empty configured whitelist disables the check. Each non-empty URL is checked on its
     * own, the PC URL first, and the first rejected one throws MESSAGEURL_VERIFY_ERROR.
     */
    private void inspectMessageUrl(MessageInfo messageInfo) {
        String serviceType = getServiceType(messageInfo);
        if (WfUtils.isEmpty(serviceType))
            return;
        if (StringUtils.isNotEmpty(messageInfo.getContentUrl()) || StringUtils.isNotEmpty(messageInfo.getMobContentUrl())) {
            List<String> linkWhiteList = WfConfigurationUtil.getMessageCenterLinkWhiteList();
            if (ObjectUtils.isEmpty(linkWhiteList))
                return;
            URLWhiteList urlWhiteList = new URLWhiteList(linkWhiteList);
            if (StringUtils.isNotEmpty(messageInfo.getContentUrl()) && !urlWhiteList.isAllowed(messageInfo.getContentUrl())) {
                WfSurveillanceUtil.failToDo();
                throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType), new Object[] { TodoErrorCodeEnum.MESSAGEURL_VERIFY_ERROR.getDesc() });
            }
            if (StringUtils.isNotEmpty(messageInfo.getMobContentUrl()) && !urlWhiteList.isAllowed(messageInfo.getMobContentUrl())) {
                WfSurveillanceUtil.failToDo();
                throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType), new Object[] { TodoErrorCodeEnum.MESSAGEURL_VERIFY_ERROR.getDesc() });
            }
        }
    }

    /**
     * A channel that is missing from MsgServiceCache is treated as disabled, except for "mcenter",
     * which passes on with a null channel. The channel is then handed to the overload below, which
     * a subclass can use to reject its configuration with CHANNEL_CONFIG_ERROR.
     */
    private void inspectChannelInfo(Object info) {
        String serviceType = getServiceType(info);
        if (WfUtils.isEmpty(serviceType))
            return;
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(serviceType);
        if (!"mcenter".equals(serviceType) && msgChannelInfo == null) {
            logger.debug(String.format("%s is disable state.", new Object[] { serviceType }));
            WfSurveillanceUtil.failToDo();
            throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType), new Object[] { String.format(TodoErrorCodeEnum.CHANNEL_DISABLED_ERROR.getDesc(), new Object[] { serviceType }) });
        }
        if (!inspectChannelInfo(msgChannelInfo)) {
            WfSurveillanceUtil.failToDo();
            throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType), new Object[] { String.format(TodoErrorCodeEnum.CHANNEL_CONFIG_ERROR.getDesc(), new Object[] { serviceType }) });
        }
    }

    /**
     * Base version accepts every configuration; an override must allow for a null argument when
     * the type is "mcenter".
     */
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        return true;
    }

    public void dealMessage(MessageContext ctx, MessageInfo messageInfo) {}

    public void startProcessInstance(MessageContext ctx, Long proceInstanceId) {}

    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {}

    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {}

    /**
     * The three capability checks below only delegate to the parent class; they are listed so that
     * subclasses can override them.
     */
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        return super.canDealMessage(message, param);
    }

    public boolean canSynch() {
        return super.canSynch();
    }

    public boolean canCheck() {
        return super.canCheck();
    }

    /**
     * Rewrites the to-do URL, or for a message only the mobile content URL (the PC contentUrl is
     * left alone), through getReplacedUrl with the notify type. An empty replacement keeps the
     * original URL. Otherwise accountId from the request context is appended when neither
     * "accountId" nor "accountid" appears: "/page?id=5" becomes "/page?id=5&accountId=…", and
     * "/page" becomes "/page?accountId=…".
     */
    protected void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
        logger.debug("AbstractServiceHandler_wrappMessageUrlDomain enter");
        boolean isTodoUrl = (todoInfo != null);
        String originalUrl = isTodoUrl ? todoInfo.getUrl() : messageInfo.getMobContentUrl();
        if (WfUtils.isEmpty(originalUrl))
            return;
        String notifyType = isTodoUrl ? todoInfo.getNotifyType() : messageInfo.getNotifyType();
        String url = MessageServiceUtil.getReplacedUrl(originalUrl, notifyType);
        if (WfUtils.isNotEmpty(url)) {
            if (!url.contains("accountId") && !url.contains("accountid"))
                url = url + (url.contains("?") ? "&" : "?") + "accountId=" + RequestContext.get().getAccountId();
            if (isTodoUrl) {
                todoInfo.setUrl(url);
            } else {
                messageInfo.setMobContentUrl(url);
            }
        }
    }

    /**
     * Maps the message's users to channel recipients. When params carry a non-empty "failChannel",
     * the user ids are first replaced by its keys, so that only earlier failures are retried. Ids
     * that get no MessageUser are added to "failChannel" with an empty list, removed from the
     * message's ids in place, and appended under "userFilter"/"noOpenId".
     */
    public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
        if (messageInfo == null)
            return new ArrayList<>();
        Map<String, Object> params = messageInfo.getParams();
        if (ObjectUtils.isEmpty(params))
            return new ArrayList<>();
        Map<String, Object> failChannel = (Map<String, Object>)params.get("failChannel");
        if (!ObjectUtils.isEmpty(params.get("failChannel"))) {
            List<Long> failMessageUserIds = getFailMessageUserIds(failChannel);
            messageInfo.setUserIds(failMessageUserIds);
        }
        List<Long> backupUserIds = new ArrayList<>();
        if (!ObjectUtils.isEmpty(messageInfo.getUserIds()))
            backupUserIds = new ArrayList<>(messageInfo.getUserIds());
        List<MessageUser> messageUsers = getMessageUserImapping(messageInfo);
        // getUserId returns a Long, so remove works by value and drops the first matching id, not
        // an index.
        for (MessageUser messageUser : messageUsers)
            backupUserIds.remove(messageUser.getUserId());
        // When every user was mapped, a leftover "noOpenId" entry from an earlier round is
        // cleared, so sendServiceMessage will not mark those users as failed.
        if (backupUserIds.isEmpty()) {
            Map<String, Object> userFilter = (Map<String, Object>)params.get("userFilter");
            if (!ObjectUtils.isEmpty(userFilter) && userFilter.containsKey("noOpenId"))
                userFilter.remove("noOpenId");
            return messageUsers;
        }
        // Existing failChannel entries are kept; only new user ids get an empty open-id list.
        for (long userId : backupUserIds) {
            if (!failChannel.containsKey(String.valueOf(userId)))
                failChannel.put(String.valueOf(userId), new ArrayList());
        }
        messageInfo.getUserIds().removeAll(backupUserIds);
        Map<String, Object> userFilter = (Map<String, Object>)params.get("userFilter");
        logger.debug(String.format("message user[%s] no openIds, and traceId[%s]", new Object[] { backupUserIds,
                RequestContext.get().getTraceId() }));
        if (userFilter.containsKey("noOpenId")) {
            List<Long> noOpenUserIds = (List<Long>)userFilter.get("noOpenId");
            noOpenUserIds.addAll(backupUserIds);
        } else {
            userFilter.put("noOpenId", backupUserIds);
        }
        return messageUsers;
    }

    /**
     * Builds recipients in one of two ways. The shortMsg, newshortMsg and email categories, and
     * the "yunzhijia", "yunzhijiaeco" and "yunzhijiaup" types, read bos_user directly, or for
     * email and SMS fall back to raw addresses in the params when there are no user ids. Every
     * other type asks DingdingCommonUtil for open ids with a type id chosen by service type. An
     * unknown type or uncached channel yields an empty list.
     */
    protected List<MessageUser> getMessageUserImapping(MessageInfo message) {
        List<Long> userIds = message.getUserIds();
        List<MessageUser> messageUsers = new ArrayList<>((userIds != null) ? userIds.size() : 0);
        String serviceType = getServiceType(message);
        if (WfUtils.isEmpty(serviceType))
            return messageUsers;
        MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel(serviceType);
        if (msgChannel == null)
            return messageUsers;
        String category = msgChannel.getCategory();
        if (StringUtils.equals("shortMsg", category) || StringUtils.equals("email", category) || "yunzhijia"
                .equals(serviceType) || "yunzhijiaeco".equals(serviceType) || "yunzhijiaup".equals(serviceType) ||
                StringUtils.equals("newshortMsg", category)) {
            boolean isEmailOrSms = (StringUtils.equals("shortMsg", category) || StringUtils.equals("email", category) ||
                    StringUtils.equals("newshortMsg", category));
            // Without user ids only email and SMS can still send, using the raw "email" or "phone"
            // lists from the params; the other types in this branch return an empty list.
            if (userIds == null || userIds.isEmpty()) {
                if (isEmailOrSms) {
                    Map<String, Object> param = message.getParams();
                    Object openIds;
                    if (StringUtils.equals("email", category)) {
                        openIds = param.get("email");
                    } else {
                        openIds = param.get("phone");
                    }
                    if (openIds != null) {
                        // Phone checking is on by default; the channel's JSON config can turn it
                        // off with "isVerifyPhone", and a parse failure is logged and leaves the
                        // default in place.
                        boolean isVerifyPhoneFormat = true;
                        try {
                            MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(serviceType);
                            String config = msgChannelInfo.getConfig();
                            JSONObject channelConfig = JSONObject.parseObject(config);
                            if (channelConfig != null && channelConfig.containsKey("isVerifyPhone"))
                                isVerifyPhoneFormat = channelConfig.getBoolean("isVerifyPhone").booleanValue();
                        } catch (Exception e) {
                            logger.error(String.format("AbstractServiceHandler_getMessageUserImapping has error: %s", new Object[] { WfUtils
                                    .getExceptionStacktrace(e) }));
                        }
                        List<String> oIds = (List<String>)openIds;
                        for (String oId : oIds) {
                            if (WfUtils.isEmpty(oId))
                                continue;
                            // Only the "shortMsg" category is validated, not "newshortMsg". An
                            // invalid number is recorded in the "msgVerifyInfo" param map, keyed
                            // by the number with the validator's error text, and is skipped.
                            if (isVerifyPhoneFormat && StringUtils.equals("shortMsg", category)) {
                                PhoneI18nValidator validator = new PhoneI18nValidator(oId, false);
                                String errorMsg = validator.getErrorMsg();
                                if (WfUtils.isNotEmpty(errorMsg)) {
                                    Map<String, Object> verifyInfo = (Map<String, Object>)message.getParams().get("msgVerifyInfo");
                                    verifyInfo.put(oId, errorMsg);
                                    continue;
                                }
                            }
                            // User id 0 marks a raw-address recipient; getFailMessageUserIds skips
                            // key "0" and validateMessageUsers leaves out id 0 for the same
                            // reason.
                            messageUsers.add(new MessageUser(Long.valueOf(0L), oId, null, null));
                        }
                    }
                }
            } else {
                try {
                    QFilter[] filters = { new QFilter("id", "in", userIds) };
                    List<DynamicObject> userDatas = QueryServiceHelper.query("bos_user", "id,phone,email,useropenid,eid", filters);
                    // When enabled, every phone or email the user has is sent to as well as the
                    // one on bos_user, and deduplicateContact keeps out pairs that are already
                    // present.
                    boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
                    Map<Long, Map<String, List<String>>> userContact = new HashMap<>();
                    if (needSendAllPhoneAndEmail)
                        userContact = UserServiceHelper.getUserContact(userIds);
                    if (userDatas != null && !userDatas.isEmpty()) {
                        for (DynamicObject user : userDatas) {
                            if (isEmailOrSms) {
                                String openId;
                                if (StringUtils.equals("email", category)) {
                                    openId = user.getString("email");
                                } else {
                                    openId = user.getString("phone");
                                }
                                if (WfUtils.isNotEmpty(openId))
                                    messageUsers.add(new MessageUser(Long.valueOf(user.getLong("id")), openId, null, null));
                                if (!needSendAllPhoneAndEmail)
                                    continue;
                                if (StringUtils.equals("shortMsg", category) || StringUtils.equals("newshortMsg", category)) {
                                    deduplicateContact(messageUsers, userContact, user.getLong("id"), "phone");
                                    continue;
                                }
                                if (StringUtils.equals("email", category))
                                    deduplicateContact(messageUsers, userContact, user.getLong("id"), "email");
                                continue;
                            }
                            // For the non-email, non-SMS types in this branch, a user needs both a
                            // useropenid and an eid, and rows missing either are skipped.
                            String openId = user.getString("useropenid");
                            String eId = user.getString("eid");
                            if (WfUtils.isEmpty(eId) || WfUtils.isEmpty(openId))
                                continue;
                            messageUsers.add(new MessageUser(Long.valueOf(user.getLong("id")), openId, null, eId));
                        }
                    }
                } catch (Exception e) {
                    // A query failure is only logged; the recipients added before it are still
                    // returned.
                    logger.error(String.format("%s", new Object[] { WfUtils.getExceptionStacktrace(e) }));
                }
            }
        } else {
            // Service types not listed keep type id 0, which is passed to getOpenIds unchanged.
            int imappingTypeID = 0;
            switch (getServiceType(message)) {
                case "welink":
                    imappingTypeID = 4;
                    break;
                case "weixinqy":
                case "kingdee_sky":
                    imappingTypeID = 3;
                    break;
                case "dingding":
                    imappingTypeID = 2;
                    break;
            }
            messageUsers = DingdingCommonUtil.getOpenIds(userIds, imappingTypeID);
            Map<String, Object> params = message.getParams();
            // "useCipher" chooses whether the encrypted or the plain open id must be present for a
            // recipient to be kept. It is removed from the params afterwards, so it only affects
            // this one lookup.
            boolean useCipher = false;
            if (params.containsKey("useCipher"))
                useCipher = ((Boolean)params.get("useCipher")).booleanValue();
            Iterator<MessageUser> iterator = messageUsers.iterator();
            while (iterator.hasNext()) {
                MessageUser messageUser = iterator.next();
                String oId = useCipher ? messageUser.getEncryOpenId() : messageUser.getOpenId();
                if (WfUtils.isEmpty(oId))
                    iterator.remove();
            }
            params.remove("useCipher");
        }
        return messageUsers;
    }

    /**
     * Delegates the splitting of one message into several to YunzhijiaToDoUtil.rebuildMessage.
     */
    public List<MessageInfo> rebuildMessageInfos(MessageInfo message) {
        return YunzhijiaToDoUtil.rebuildMessage(message);
    }

    /**
     * For each message, the recipients are the MessageUsers whose id is in the message's userIds
     * and that have an open id (encrypted when isCipher); a message with ids but no match is
     * skipped, and one without ids goes to every user. Failed recipients are collected by user id.
     * Users listed under "noOpenId" are added as failures, the result is merged into the first
     * message's "failChannel", and any error texts are thrown together at the end.
     */
    public void sendServiceMessage(List<MessageInfo> messages, List<MessageUser> messageUsers, boolean canBatch) {
        List<String> exceptions = new ArrayList<>(messages.size());
        if (messages.size() <= 0)
            return;
        MessageInfo message = messages.get(0);
        // When the first message has no "failChannel", this new map is local, so the merge at the
        // end reaches the caller only if such a map already existed.
        Map<String, Object> orgFailChannel = new HashMap<>(16);
        if (message.getParams() != null && message.getParams().get("failChannel") != null)
            orgFailChannel = (Map<String, Object>)message.getParams().get("failChannel");
        Map<String, Object> failChannel = new HashMap<>();
        for (MessageInfo messageInfo : messages) {
            if (messageInfo == null)
                continue;
            List<Long> userIds = messageInfo.getUserIds();
            boolean isUseUserId = (userIds != null && !userIds.isEmpty());
            List<MessageUser> mus = new ArrayList<>();
            if (isUseUserId) {
                for (MessageUser item : messageUsers) {
                    if (!userIds.contains(item.getUserId()))
                        continue;
                    String openId = item.isCipher() ? item.getEncryOpenId() : item.getOpenId();
                    if (WfUtils.isNotEmpty(openId))
                        mus.add(item);
                }
                if (mus.isEmpty())
                    continue;
            } else {
                mus.addAll(messageUsers);
            }
            beforePostMessage(messageInfo);
            // In batch mode one post covers all recipients of the message, and a failure marks
            // each of them as failed.
            if (canBatch) {
                boolean isSuccess = postServiceMessage(messageInfo, mus, isUseUserId, exceptions);
                if (!isSuccess)
                    failChannel = parseFailChannel(failChannel, mus);
                continue;
            }
            // Otherwise each recipient is posted separately, so only the recipients that failed
            // are recorded.
            for (MessageUser messageUser : mus) {
                List<MessageUser> currentMus = new ArrayList<>();
                currentMus.add(messageUser);
                boolean isSuccess = postServiceMessage(messageInfo, currentMus, isUseUserId, exceptions);
                if (!isSuccess)
                    failChannel = parseFailChannel(failChannel, currentMus);
            }
        }
        if (message != null && message.getParams() != null) {
            Map<String, Object> userFilter = (Map<String, Object>)message.getParams().get("userFilter");
            if (!ObjectUtils.isEmpty(userFilter)) {
                Object noOpenIdObj = userFilter.get("noOpenId");
                if (noOpenIdObj != null) {
                    List<Long> noOpenUserIds = (List<Long>)noOpenIdObj;
                    // A "noOpenId" user gets an empty open-id list, which replaces any entry for
                    // that user from posting.
                    for (long userId : noOpenUserIds)
                        failChannel.put(String.valueOf(userId), new ArrayList());
                }
            }
            orgFailChannel.putAll(failChannel);
        }
        if (!exceptions.isEmpty()) {
            StringBuilder exception = new StringBuilder();
            for (String ex : exceptions)
                exception.append(ex).append(" | ");
            // Drops the trailing " | " separator: errors "a" and "b" become "a | b", and the
            // thrown message is "[a | b]".
            String ex = exception.substring(0, exception.length() - 3);
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(getServiceType(messages.get(0))),
                    String.format("[%s]", new Object[] { ex }));
        }
    }

    /**
     * Counts as success only when postMessage returns a map whose "result" is true. Otherwise it
     * appends the map's "description", the text "result is null", or the exception message to the
     * shared error list and returns false. Exceptions from postMessage never propagate out of this
     * method.
     */
    private boolean postServiceMessage(MessageInfo messageInfo, List<MessageUser> messageUsers, boolean isUseUserId, List<String> exceptions) {
        try {
            Map<String, Object> result = postMessage(messageInfo, messageUsers);
            if (result != null && ((Boolean)result.get("result")).booleanValue()) {
                logger.debug(String.format("[%s] send msg success msgId[%s], traceId[%s]", new Object[] { getServiceType(messageInfo), messageInfo
                        .getId(), RequestContext.get().getTraceId() }));
                return true;
            }
            exceptions.add((result != null) ? (String)result.get("description") : "result is null");
            logger.debug(String.format("[%s] send msg fail msgId[%s], traceId[%s]", new Object[] { getServiceType(messageInfo), messageInfo
                    .getId(), RequestContext.get().getTraceId() }));
        } catch (Exception e) {
            exceptions.add(e.getMessage());
            logger.debug(String.format("postServiceMessage task error [%s]", new Object[] { WfUtils.getExceptionStacktrace(e) }));
        }
        return false;
    }

    /**
     * Per-message hook called just before posting; the base version does nothing.
     */
    public void beforePostMessage(MessageInfo message) {}

    /**
     * Channel-specific send; callers read the "result" Boolean and the "description" text from the
     * returned map, and the base null counts as a failure.
     */
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        return null;
    }

    /**
     * Matches on the pair of open id and user id together; entries with an empty open id or user
     * id are ignored.
     */
    private boolean isValueExist(List<MessageUser> messageUsers, String openId, long userId) {
        for (MessageUser msu : messageUsers) {
            if (ObjectUtils.isEmpty(msu) || ObjectUtils.isEmpty(msu.getOpenId()) || ObjectUtils.isEmpty(msu.getUserId()))
                continue;
            if (StringUtils.equals(msu.getOpenId(), openId) && userId == msu.getUserId().longValue())
                return true;
        }
        return false;
    }

    /**
     * Adds the user's contacts of the given type, skipping any pair that is already present; for
     * example, if user 7 already has "p1" and its phone contacts are [p1, p2], only p2 is added.
     */
    private void deduplicateContact(List<MessageUser> messageUsers, Map<Long, Map<String, List<String>>> userContact, long userId, String contactType) {
        Map<String, List<String>> contact = userContact.get(Long.valueOf(userId));
        if (ObjectUtils.isEmpty(contact))
            return;
        List<String> openIds = contact.get(contactType);
        if (ObjectUtils.isEmpty(openIds))
            return;
        for (String openid : openIds) {
            if (!isValueExist(messageUsers, openid, userId))
                messageUsers.add(new MessageUser(Long.valueOf(userId), openid, null, null));
        }
    }

    /**
     * Parses each "failChannel" key as a user id, skipping empty keys and "0", which marks
     * raw-address recipients.
     */
    private List<Long> getFailMessageUserIds(Map<String, Object> failChannel) {
        if (ObjectUtils.isEmpty(failChannel))
            return new ArrayList<>();
        List<Long> userIds = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : failChannel.entrySet()) {
            if (entry == null || StringUtils.isEmpty(entry.getKey()))
                continue;
            if (StringUtils.equals("0", entry.getKey()))
                continue;
            userIds.add(Long.valueOf(Long.parseLong(entry.getKey())));
        }
        return userIds;
    }

    /**
     * Groups open ids by user id with duplicates removed within this call, e.g. (5,"a"), (5,"b"),
     * (5,"a") give {"5": ["a","b"]}. putAll replaces any entry the map already had for that user
     * instead of appending to it. The map passed in is updated and returned.
     */
    private Map<String, Object> parseFailChannel(Map<String, Object> failChannel, List<MessageUser> messageUsers) {
        Map<String, Object> failUserMessage = Maps.newHashMapWithExpectedSize(messageUsers.size());
        for (MessageUser messageUser : messageUsers) {
            String userId = String.valueOf(messageUser.getUserId());
            String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
            List<String> openIds = (List<String>)failUserMessage.get(userId);
            if (ObjectUtils.isEmpty(openIds))
                openIds = new ArrayList<>();
            if (openIds.contains(openId))
                continue;
            openIds.add(openId);
            failUserMessage.put(userId, openIds);
        }
        failChannel.putAll(failUserMessage);
        return failChannel;
    }

    /**
     * Prefers the keys of a non-empty "failChannel" over the message's own ids and returns a new
     * list either way, so callers can change it without touching the message.
     */
    protected List<Long> getMessageUserIds(MessageInfo messageInfo) {
        List<Long> userIds = new ArrayList<>();
        if (messageInfo == null)
            return userIds;
        Map<String, Object> params = messageInfo.getParams();
        if (ObjectUtils.isEmpty(params))
            return userIds;
        Map<String, Object> failChannel = (Map<String, Object>)params.get("failChannel");
        if (!ObjectUtils.isEmpty(params.get("failChannel"))) {
            List<Long> failMessageUserIds = getFailMessageUserIds(failChannel);
            userIds = new ArrayList<>(failMessageUserIds);
        } else if (messageInfo.getUserIds() != null) {
            userIds = new ArrayList<>(messageInfo.getUserIds());
        }
        return userIds;
    }

    /**
     * Removes from the caller's list each user that has a non-empty open id (encrypted when
     * isCipher), then joins the remaining ids other than 0 with commas. For example, ids [1,2,0]
     * with an open id for user 1 give "2", and "" means no user was left unmapped.
     */
    protected String validateMessageUsers(List<Long> userIds, List<MessageUser> messageUsers) {
        if (ObjectUtils.isEmpty(userIds))
            return "";
        StringJoiner sj = new StringJoiner(",");
        for (MessageUser messageUser : messageUsers) {
            if (messageUser == null)
                continue;
            Long userId = messageUser.getUserId();
            String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
            if (StringUtils.isNotEmpty(openId) && userIds.contains(userId))
                userIds.remove(userId);
        }
        if (ObjectUtils.isEmpty(userIds))
            return "";
        Long userId;
        for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext(); ) {
            userId = iterator.next();
            if (userId.longValue() == 0L)
                continue;
            sj.add(String.valueOf(userId));
        }
        return sj.toString();
    }

    /**
     * Joins the non-null ids with commas; an empty list gives "".
     */
    protected String getFailMessageUserIds(List<Long> userIds) {
        StringJoiner sj = new StringJoiner(",");
        Long userId;
        for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext(); ) {
            userId = iterator.next();
            if (userId == null)
                continue;
            sj.add(String.valueOf(userId));
        }
        return sj.toString();
    }
}

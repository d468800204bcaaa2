/*
 * Sends workflow to-dos and workflow messages as text messages. createToDo and sendMessage each
 * check the SMS license first, then resolve recipient phone numbers, rewrite links in the content,
 * and hand a ShortMessageInfo to MessageHandler.sendShortMessage. The content rewrite and length
 * limit live in getMessageUrlForFixed, which both the to-do path and beforePostMessage use. For
 * the WeiGouTong provider only, clearMessageUserCollection moves recipients whose phone carries a
 * non-86 country prefix out of the normal recipient list and into the "userFilter" map of the
 * message params.
 */
package kd.bos.workflow.engine.msg.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.message.utils.SMSProvider;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 发送短信服务
 */
@SdkPublic
public class SMSServiceHandler extends AbstractServiceHandler {

    private static Log logger = LogFactory.getLog(SMSServiceHandler.class);

    // 短信模块计量 授权产品组名
    public static final String LICENSE_GROUP_SMS = "CP_SMS";

    @Deprecated
    public static final String TYPE = "sms";

    /**
     * The length check in getMessageUrlForFixed keeps 15 characters in reserve, so the real cap is
     * 435: a 435-character text passes and a 436-character one throws.
     */
    private static final int CONTENTMAXLENGTH = 450;

    @Override
    public String getServiceType() {
        // The service type is reported as an empty string. Within this class, the deprecated TYPE
        // value is used only as the fallback channel key in checkSmsLicense.
        return "";
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // The license is checked before any work, so an unlicensed cloud-platform channel fails
        // without calling super.createToDo.
        this.checkSmsLicense(info.getNotifyType());
        super.createToDo(ctx, info);
        try {
            // The "&ado=view" suffix is added to the incoming to-do before it is split, and again
            // to each rebuilt to-do.
            info.setUrl(info.getUrl() + "&ado=view");
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for (ToDoInfo toDoInfo : toDoInfos) {
                toDoInfo.setUrl(toDoInfo.getUrl() + "&ado=view");
                // 处理内容中的链接参数
                String infoContent = getMessageUrlForFixed(toDoInfo.getContent());
                toDoInfo.setContent(infoContent);
                // 查找人员对应的手机号
                Map<String, Object> map = MessageUtils.getPhonesByParamsForSms(toDoInfo, null);
                Object phonesObj = null;
                Object useridAndPhone = null;
                if (WfUtils.isNotEmptyForMap(map)) {
                    phonesObj = map.get("phones");
                    // 增加支持userid
                    useridAndPhone = map.get("useridAndPhone");
                }
                // No phone for any recipient is a hard failure that names the user ids. The catch
                // below logs it, counts the failed to-do and rethrows it.
                if (WfUtils.isEmptyString(phonesObj)) {
                    throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                            String.format(TodoErrorCodeEnum.SMS_OPENID_IS_NULL_MORE_USER.getDesc(),
                                    getFailMessageUserIds(toDoInfo.getUserIds()),
                                    WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
                }

                // The unchecked casts rely on getPhonesByParamsForSms storing a List under
                // "phones" and a Map under "useridAndPhone".
                List<String> phones = phonesObj != null ? (List<String>) phonesObj : null;
                Map<String, Object> useridAndPhoneMap = useridAndPhone != null ? (Map<String, Object>) useridAndPhone : null;

                // 发送短信
                ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
                shortMessageInfo.setUseridAndPhone(useridAndPhoneMap);
                shortMessageInfo.setMessage(toDoInfo.getContent());
                shortMessageInfo.setPhone(phones);
                // The signature language comes from the rebuilt to-do's "lang" param, while the
                // notify type comes from the original info.
                shortMessageInfo.setSignature(
                        MessageUtils.getSignature((String) toDoInfo.getParams().get("lang"), info.getNotifyType()));
                shortMessageInfo.setBizDataId(ctx.getBusinessKey());
                shortMessageInfo.setType("todo");
                shortMessageInfo.setEntityNumber(ctx.getEntityNumber());
                shortMessageInfo.setMessageId(toDoInfo.getTaskId());
                Map<String, Object> res = MessageHandler.sendShortMessage(shortMessageInfo, null, toDoInfo.getNotifyType());
                // The result map must hold a Boolean under "result". If the key is missing,
                // unboxing null throws, and the generic catch wraps it as smsSendTodoError.
                if (!(boolean) res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                            String.format(TodoErrorCodeEnum.SMS_SEND_MSG_ERROR.getDesc(), res.get("description")));
                } else {
                    logger.info(String.format("[%s]发送短信待办消息成功", RequestContext.get().getTraceId()));
                }
            }
        } catch (WFMessageServiceException e) {
            logger.info("SmsServiceHandler--createTodoFail:" + e.getMessage());
            WfSurveillanceUtil.failToDo();
            throw e;
        } catch (Exception e) {
            logger.error(e);
            WfSurveillanceUtil.failToDo();
            throw new WFMessageServiceException(e, WFErrorCode.smsSendTodoError(), e.getMessage());
        }
    }

    @Override
    protected void clearMessageUserCollection(ToDoInfo todoInfo, MessageInfo messageInfo) {
        super.clearMessageUserCollection(todoInfo, messageInfo);
        // A missing message stops the cleanup even when a to-do is present, because the helpers
        // below write backups into messageInfo.
        if (WfUtils.isNullObject(messageInfo)) {
            return;
        }
        // 获取通道信息
        String notifyType = todoInfo != null ? todoInfo.getNotifyType() : messageInfo.getNotifyType();
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        String smsProvider = msgChannelInfo.getSmsProvider();
        // Only the WeiGouTong provider gets its international numbers separated; all other
        // providers keep the recipient lists as they are.
        if (!SMSProvider.isWeiGouTong(smsProvider)) { // 仅处理微购通供应商
            return;
        }
        // 获取参与人员
        List<Long> userIds = WfUtils.isNullObject(todoInfo) ? messageInfo.getUserIds() : todoInfo.getUserIds();
        // With no user ids, recipients were chosen by phone number, so the phone list is split
        // instead of the id list.
        if (WfUtils.isEmptyForCollection(userIds)) {
            this.handlePhoneSingleBackUp(todoInfo, messageInfo);
            return;
        }
        this.handleUserIdBackUp(todoInfo, messageInfo);
    }


    /**
     * 对按手机号单独选人的情况进行处理，将国际手机号分离到备份参数中
     *
     * @param todoInfo    待办
     * @param messageInfo 消息
     */
    private void handlePhoneSingleBackUp(ToDoInfo todoInfo, MessageInfo messageInfo) {
        // 根据来源判断来源
        boolean isMsg = WfUtils.isNullObject(todoInfo);
        // 获取存在phone的参数
        Map<String, Object> params = isMsg ? messageInfo.getParams() : todoInfo.getParams();
        if (WfUtils.isEmptyForMap(params) || !params.containsKey("phone")) {
            return;
        }
        Object phoneObj = params.get("phone");
        if (!(phoneObj instanceof List)) {
            return;
        }
        List<String> phone = (List<String>) phoneObj;
        // groupingBy creates a key only for groups that have members, so either get below may
        // return null.
        Map<Boolean, List<String>> collect = phone.stream()
                .collect(Collectors.groupingBy(this::isUserPhoneInternational));
        List<String> afterClearPhones = collect.get(Boolean.FALSE);
        params.put("phone", afterClearPhones);
        List<String> backupUserPhones = collect.get(Boolean.TRUE);
        this.handleBackUpParam(messageInfo, "internationalPhoneNumbers", backupUserPhones);
    }

    /**
     * 对按userId选人的情况进行处理
     * 依据手机号对userId进行过滤，国际手机号对应的userId放入userFilter中
     *
     * @param todoInfo    待办类型详情
     * @param messageInfo 消息类型
     */
    private void handleUserIdBackUp(ToDoInfo todoInfo, MessageInfo messageInfo) {
        // 获取手机号和userId的映射
        Map<String, Object> map = MessageUtils.getPhonesByParamsForSms(todoInfo, messageInfo);
        // 校验
        if (WfUtils.isEmptyForMap(map) || !map.containsKey("useridAndPhone")) {
            return;
        }
        Object uIdAndPhoneObj = map.get("useridAndPhone");
        if (!(uIdAndPhoneObj instanceof Map)) {
            return;
        }
        if (messageInfo == null) {
            return;
        }
        if (ObjectUtils.isEmpty(messageInfo.getUserIds())) {
            return;
        }
        // 将userIds复制到一个新的集合中，避免对messageInfo影响
        List<Long> noOpenIds = new ArrayList<>(messageInfo.getUserIds());
        Map<String, String> uIdAndPhone = (Map<String, String>) uIdAndPhoneObj;
        // 重构后的userIds和国际的userIds
        Set<Long> afterClearUserIds = new HashSet<>();
        Set<Long> backupUserIds = new HashSet<>();
        for (Map.Entry<String, String> entry : uIdAndPhone.entrySet()) {
            String phone = entry.getKey();
            String ids = entry.getValue();
            if (StringUtils.isEmpty(ids)) {
                continue;
            }
            // 这个位置userId为逗号分割
            String[] userIds = ids.split(",");
            for (String userId : userIds) {
                if (StringUtils.isEmpty(userId)) {
                    continue;
                }
                // A non-numeric id segment throws NumberFormatException out of this method.
                long id = Long.parseLong(userId);
                // 从未处理的list中移除掉当前的
                if (noOpenIds.contains(id)) {
                    // id is a primitive long, which cannot narrow to an int index, so it boxes and
                    // remove(Object) deletes by value rather than by position.
                    noOpenIds.remove(id);
                }
                // 进行区分，如果是国际电话，则转移到另一个集合中
                if (this.isUserPhoneInternational(phone)) {
                    backupUserIds.add(id);
                } else {
                    afterClearUserIds.add(id);
                }
            }
        }
        // 此处区分是什么类型
        if (WfUtils.isNotNullObject(todoInfo)) {
            todoInfo.setUserIds(afterClearUserIds.stream().collect(Collectors.toList()));
        } else {
            // 如果noOpenIds不为空，则添加至剩余的集合中
            if (!ObjectUtils.isEmpty(noOpenIds)) {
                afterClearUserIds.addAll(noOpenIds);
            }
            messageInfo.setUserIds(afterClearUserIds.stream().collect(Collectors.toList()));
            this.handleBackUpParam(messageInfo, "internationalPhoneNumbersUsers", backupUserIds.stream().collect(Collectors.toList()));
        }
    }

    /**
     * 将备份的集合放入消息参数的userFilter中
     *
     * @param messageInfo 消息详情
     * @param key         存放到userFilter中的key
     * @param backup      备份的集合
     * @param <T>         列表中的元素
     */
    private <T> void handleBackUpParam(MessageInfo messageInfo, String key, List<T> backup) {
        if (WfUtils.isEmptyForCollection(backup)) {
            return;
        }
        Map<String, Object> params = messageInfo.getParams();
        if (WfUtils.isNullObject(params)) {
            params = Maps.newHashMapWithExpectedSize(NumberUtils.INTEGER_ONE);
            messageInfo.setParams(params);
        }
        // getOrDefault only supplies a fresh map and does not store it; the put at the end
        // attaches it to params.
        Map<String, Object> userFilter = (Map<String, Object>) params.getOrDefault("userFilter",
                Maps.newHashMapWithExpectedSize(NumberUtils.INTEGER_ONE));
        List<T> internationalPhone = (List<T>) userFilter.getOrDefault("internationalPhoneNumbers",
                Lists.newArrayListWithExpectedSize(backup.size()));
        internationalPhone.addAll(backup);
        userFilter.put(key, internationalPhone);
        params.put("userFilter", userFilter);
    }

    /**
     * 校验手机号是否需要加上国际区号
     * 判断规则如下：
     * 1. 存在-
     * 2. -前的部分 != 86 && != +86 时,认为是国际电话
     *
     * @param phone 手机号
     * @return 是否需要
     */
    private boolean isUserPhoneInternational(String phone) {
        if (WfUtils.isEmpty(phone) || !phone.contains("-")) {
            return Boolean.FALSE;
        }
        String[] num = phone.split("-");
        // 进行规则匹配
        if (num.length < NumberUtils.INTEGER_ONE || Objects.equals(num[NumberUtils.INTEGER_ZERO], "86")
                || Objects.equals(num[NumberUtils.INTEGER_ZERO], "+86")) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        // SMS cannot be withdrawn or updated, so handling a to-do only logs.
        logger.info(String.format("nothing to do for[%s] when dealing sms todo", info.getTaskId()));
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        logger.info(String.format("nothing to do for[%s] when deleting sms todo", info.getTaskId()));
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        // The license is checked unless the params hold "iscl" set to false.
        checkShortMessageLicense(message);
        try {
            super.sendMessage(ctx, message);
            // 封装和拼接流程任务跳转链接
            MessageUtils.wrapMessageContent(message,message.getNotifyType());
            // The original ids are kept so that users without a phone can be reported after
            // sending.
            List<Long> originUserIds = message.getUserIds();
            List<MessageUser> messageUsers = getMessageUser(message);
            // If no recipient resolves, the send stops here and lists every original user id.
            if (messageUsers.isEmpty()) {
                throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                        String.format(TodoErrorCodeEnum.SMS_OPENID_IS_NULL_MORE_USER.getDesc(),
                                getFailMessageUserIds(originUserIds),
                                WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
            final List<MessageInfo> messages = this.rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("SMSServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            // 封装参数并调用外部接口发短信
            WfSurveillanceUtil.smsMessageSend();
            sendServiceMessage(messages, messageUsers, true);
            // This check runs after sending, so the messages that resolved are already out when
            // the exception for users without a phone is thrown.
            String validateMsg = this.validateMessageUsers(originUserIds, messageUsers);
            if (StringUtils.isNotEmpty(validateMsg)) {
                throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                        String.format(TodoErrorCodeEnum.SMS_OPENID_IS_NULL_MORE_USER.getDesc(), validateMsg,
                                WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
            }
        } catch (WFMessageServiceException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            // Non-service exceptions are wrapped with their full stack trace as the message text.
            throw new WFMessageServiceException(e, WFErrorCode.smsSendMsgError(), WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 短信通道配置信息是否有效
     *
     * @return true-是
     */
    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        String smsProvider = msgChannelInfo.getSmsProvider();
        if (SMSProvider.isWeiGouTong(smsProvider)) {
            String weiGouTongSMSApiUrl = msgChannelInfo.getWeiGouTongSmsApiUrl();
            String weiGouTongClientId = msgChannelInfo.getWeiGouTongClientId();
            String weiGouTongClientSecret = msgChannelInfo.getWeiGouTongClientSecret();
            String weiGouTongExtNo = msgChannelInfo.getWeiGouTongExtNo();
            return WfUtils.isNotEmpty(weiGouTongSMSApiUrl) && WfUtils.isNotEmpty(weiGouTongClientId)
                    && WfUtils.isNotEmpty(weiGouTongClientSecret)
                    && WfUtils.isNotEmpty(weiGouTongExtNo);
        }
        if (SMSProvider.isCloudPlat(smsProvider)) {
            // 获取短信通道信息
            String smsCode = msgChannelInfo.getSmscode();
            String apiUrl = msgChannelInfo.getSmsapiurl();
            String clientId = msgChannelInfo.getClientid();
            String clientSecret = msgChannelInfo.getClientsecret();
            if (!WfUtils.isEmpty(smsCode) && !WfUtils.isEmpty(apiUrl) && !WfUtils.isEmpty(clientId)
                    && !WfUtils.isEmpty(clientSecret)) {
                return true;
            }
            return false;
        }
        return Boolean.FALSE;
    }

    @Override
    public void beforePostMessage(MessageInfo message) {
        // Throws if the rewritten text exceeds the length cap, which stops the post before it is
        // sent.
        String msgContent = getMessageUrlForFixed(message.getContent());
        // 消息内容
        message.setContent(msgContent);
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {

        // 封装短信接口参数
        ShortMessageInfo shortMessageInfo = buildShortMessageInfo(messageInfo, messageUsers);
        logger.info("短信服务：组装短信对象完毕");
        return MessageHandler.sendShortMessage(shortMessageInfo, messageInfo.getParams(), messageInfo.getNotifyType());
    }

    /**
     * 组装短信内容
     */
    private ShortMessageInfo buildShortMessageInfo(MessageInfo message, List<MessageUser> messageUsers) {
        Map<String, Object> phoneUserIdImapping = new HashMap<>(messageUsers.size());

        List<String> phones = new ArrayList<>(messageUsers.size());
        for (MessageUser messageUser : messageUsers) {
            if (ObjectUtils.isEmpty(messageUser)) {
                continue;
            }
            String phone = messageUser.getOpenId();
            Long userId = messageUser.getUserId();
            phones.add(phone);
            // 仅对有效的userId建立手机号映射
            if (userId != null && 0L != userId) {
                MessageUtils.assembledUserIdAndPhone(phoneUserIdImapping, phone, userId);
            }
        }
        ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
        shortMessageInfo.setMessage(message.getContent());
        shortMessageInfo.setPhone(phones);
        shortMessageInfo.setBizDataId(String.valueOf(message.getBizDataId()));
        shortMessageInfo.setEntityNumber(message.getEntityNumber());
        shortMessageInfo.setTag(message.getTag());
        shortMessageInfo.setMessageId(message.getId());
        shortMessageInfo.setType("msg");
        shortMessageInfo.setUseridAndPhone(phoneUserIdImapping);
        shortMessageInfo.setSignature(
                MessageUtils.getSignature((String) message.getParams().get("lang"), message.getNotifyType()));
        return shortMessageInfo;
    }

    private void checkShortMessageLicense(MessageInfo messageInfo) {
        Map<String, Object> param = messageInfo.getParams();
        if (param == null || param.isEmpty()) {
            checkSmsLicense(messageInfo.getNotifyType());
            return;
        }

        Object isCheckLicense = param.get("iscl");
        // "iscl" must be a Boolean when present; only an explicit false skips the check.
        if (isCheckLicense == null || (Boolean) isCheckLicense) {
            checkSmsLicense(messageInfo.getNotifyType());
        }
    }

    private void checkSmsLicense(String notifyType) {
        MsgChannelInfo msgChannelInfo = null;
        // An empty notify type falls back to the "sms" channel.
        if (StringUtils.isEmpty(notifyType)) {
            msgChannelInfo = MsgServiceCache.getMsgChannel(TYPE);
        } else {
            msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        }
        if (WfUtils.isNullObject(msgChannelInfo)) {
            throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                    "If you have not configured the messaging service, you cannot send SMS, please go to “Public Settings>Messaging Settings” to configure it.");
        }
        String smsProvider = msgChannelInfo.getSmsProvider();
        // Only the cloud-platform provider needs the CP_SMS license group; other providers return
        // once the channel is found.
        if (!SMSProvider.isCloudPlat(smsProvider)) {
            return;
        }
        Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();
        if (!isUserInGroup) {
            throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                    TodoErrorCodeEnum.SMS_LICENCE_ERROR.getDesc());
        }
    }

    private String getMessageUrlForFixed(String content) {
        String[] contentParams = content.split("http");
        StringBuilder msgNewContent = new StringBuilder(contentParams[0]);

        if (contentParams.length > 1) {
            for (int i = 1; i < contentParams.length; i++) {
                String data = "http" + contentParams[i];
                String u = findUrlByStr(data);
                String uNew = wrapUrl(u);
                int startIndex = data.indexOf(u);
                // Text after the URL in the same piece, such as trailing words or punctuation, is
                // kept in s2.
                String s1 = data.substring(0, startIndex);
                String s2 = data.substring(startIndex + u.length(), data.length());
                String pNew = s1 + uNew + s2;
                msgNewContent.append(pNew);
            }
        }
        String contentNew = msgNewContent.toString();
        // 短信内容长度校验，在上限基础上预留15个字符
        if (contentNew.length() > CONTENTMAXLENGTH - 15) {
            throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                    "the size of sms content beyond " + CONTENTMAXLENGTH);
        }
        return contentNew;
    }

    // 去掉链接中的pCaption、mCaption参数
    private static String wrapUrl(String url) {
        StringBuilder sb = new StringBuilder();
        String[] params = url.split("&");
        for (int i = 0; i < params.length; i++) {
            String p = params[i];
            if (!p.contains("pCaption") && !p.contains("mCaption")) {
                if (i != params.length - 1) {
                    sb.append(p).append('&');
                } else {
                    sb.append(p);
                }
            }
        }
        String urlNew = sb.toString();
        // A dropped final segment leaves a dangling "&" from the segment before it, which is
        // removed here.
        urlNew = urlNew.endsWith("&") ? urlNew.substring(0, urlNew.length() - 1) : urlNew;
        return urlNew;
    }

    // 查找文本中的第一个链接
    private static String findUrlByStr(String data) {
        // The last character class leaves out ".", ",", ";", ":", "!" and "?", so punctuation at
        // the end of a sentence is not taken into the URL. When there is no match, an empty string
        // is returned.
        Pattern pattern = Pattern.compile("https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }
}

/*
 * Pushes workflow to-do items and plain messages to WeLink. sendTodo and sendMessage load the
 * WeLink channel settings as JSON (app id, encrypted app secret, app name, public account id),
 * decode the secret and get an access token through AccessTokenUtils. transmitOneHttp then builds
 * the request for the given type and calls the endpoint address read from
 * WorkflowNetworkConfigProperties. Link fields pass through wrapUrl first. Every outcome is
 * returned as a map built by MessageUtils.wrapResult, carrying either the success marker or an
 * error text.
 */
package kd.bos.workflow.engine.msg.util.welink;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.AccessTokenUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.exception.WFException;

/**
 * 
 *          describe：WeLink集成消息处理工具类
 */
public class WeLinkHandleUtil {
	private static Log logger = LogFactory.getLog(WeLinkHandleUtil.class);
	//服务名称
	public static final String WELINK = "welink";
	//成功返回
	private static final String SUCCESS = "success";
	//消息标题
	private static final String MSGTITLE = "msgTitle";
	//固定日志描述部分
	private static final String LOGDESCRIPTION = "welink-body-";

	/**
	 * 发送WeLink待办消息
	 * @param todoInfo 待办信息
	 * @param configData 配置数据，新增待办或为空时从消息渠道缓存读取
	 * @return
	 */
	public static Map<String, Object> sendTodo(WeLinkTodoInfo todoInfo, String configData) {
		logger.debug("send welinktodo info is:" + todoInfo);
		JSONObject cfgInfo;
		// A create request, or a call with empty configData, reads the cached channel settings and
		// decodes the secret here; any other call parses the caller's configData and uses its
		// wlappsecret exactly as given.
		if(WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(todoInfo.getTodoType()) || StringUtils.isEmpty(configData)){
			MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);
			if(welinkCacheInfo==null) {
				return MessageUtils.wrapResult(ResManager.loadKDString("未配置WeLink参数，请在“公共设置>消息设置>消息渠道”中检查。", "WeLinkHandler_0", "bos-wf-engine"), null);
			}
			configData = welinkCacheInfo.getMobileappconfig();
			cfgInfo = JSONObject.parseObject(configData);
			// If the cached settings do not parse to an object, the call ends with a "cfgInfo is
			// null" result and no HTTP request is made.
			if (cfgInfo == null) {
				return MessageUtils.wrapResult("cfgInfo is null", null);
			}
			String wlAppsecret = cfgInfo.getString("wlappsecret");//解密，会加密保存
			// Only a non-empty secret is decoded; a null or empty secret is stored back unchanged,
			// and the token lookup below still runs with it.
			String wlAppsecretAfterDecode = StringUtils.isNotEmpty(wlAppsecret) ? Encrypters.decode(wlAppsecret) : wlAppsecret;
			cfgInfo.put("wlappsecret", wlAppsecretAfterDecode);
		}else{
			cfgInfo = JSONObject.parseObject(configData);
		}
		Map<String, Object> rs = new HashMap<>();
		try {
			// Checked again because the caller-supplied configData in the else branch can also
			// fail to parse to an object.
			if (cfgInfo == null) {
				return MessageUtils.wrapResult("cfgInfo is null", null);
			}
			// The token is requested per channel name, app id and secret; a blank token stops the
			// send before any request to WeLink.
			String accessToken = AccessTokenUtils.getAccessToken(WELINK, cfgInfo.getString("wlappid"), cfgInfo.getString("wlappsecret"), null);
			if (StringUtils.isBlank(accessToken)) {
				return MessageUtils.wrapResult("accessToken is null, send todo is terminated", null);
			}
			if (!StringUtils.isBlank(cfgInfo.getString("wlappname"))) {
				todoInfo.setAppName(cfgInfo.getString("wlappname"));
			}
			// The to-do's own type selects the endpoint: create posts the full task, while delete
			// and deal only send the taskId.
			JSONObject resJson = transmitOneHttp(accessToken,todoInfo,null,null,todoInfo.getTodoType());
			// A code of 0 from WeLink counts as success; any other code is reported using the
			// message text that WeLink returned.
			if (resJson.getIntValue("code") != 0) {
				return MessageUtils.wrapResult(String.format(ResManager.loadKDString("WeLink待办推送失败，原因：%s。", "WeLinkHandler_1", "bos-wf-engine"), resJson.getString("message")), null);
			}
			logger.debug("sendMessage--推送welnk待办"+SUCCESS);
			rs = MessageUtils.wrapResult(SUCCESS, configData == null ? configData : null);
		} catch (Exception e) {
			// Any exception, including the WFException thrown by transmitOneHttp, is reduced to
			// its message text only.
			rs = MessageUtils.wrapResult( e.getMessage(), null);
		}
		return rs;
	}

	/**
	 * 发送WeLink消息
	 * @param messageInfo 消息信息
	 * @return
	 */
	public static Map<String, Object> sendMessage(WeLinkMessageInfo messageInfo) {
		logger.info("send welnk msg and messageinfo is"+messageInfo);

		// Messages always use the cached channel settings; unlike sendTodo there is no
		// caller-supplied configuration.
		MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);

		if(welinkCacheInfo==null) {
			return MessageUtils.wrapResult(
					ResManager.loadKDString("未配置WeLink参数，请在“公共设置>消息设置>消息渠道”中检查。",
							"WeLinkHandler_0", "bos-wf-engine"), null);
		}
		String configInfo = welinkCacheInfo.getMobileappconfig();
		JSONObject cfgInfo = JSONObject.parseObject(configInfo);
		Map<String, Object> rs = new HashMap<>();
		try {
			String wlAppsecret = cfgInfo.getString("wlappsecret");//解密，会加密保存
			String wlAppsecretAfterDecode = StringUtils.isNotEmpty(wlAppsecret) ? Encrypters.decode(wlAppsecret) : wlAppsecret;
			// The decoded secret stays in a local variable, so cfgInfo keeps the stored value;
			// transmitOneHttp reads only wlpubaccid from it.
			String accessToken = AccessTokenUtils.getAccessToken(WELINK, cfgInfo.getString("wlappid"), wlAppsecretAfterDecode, null);
			if (StringUtils.isBlank(accessToken)) {
				return MessageUtils.wrapResult("accessToken is null, send msg is terminated", null);
			}

            JSONObject resJson = transmitOneHttp(accessToken,null,messageInfo,cfgInfo,"sendmsg");
			if (resJson.getIntValue("code") != 0) {
				return MessageUtils.wrapResult(String.format(ResManager.loadKDString("WeLink消息推送失败，原因：%s。", "WeLinkHandler_2", "bos-wf-engine"), resJson.getString("message")), null);
			}
			logger.info("sendMessage--推送welnk消息"+SUCCESS);
			rs = MessageUtils.wrapResult(SUCCESS,null);
		} catch (Exception e) {
			// Unlike sendTodo, the full stack trace is returned as the error text.
			rs = MessageUtils.wrapResult(WfUtils.getExceptionStacktrace(e),null);
		}

		return rs;
	}

	/**
	 * 拼接URL加上设备标识，不影响原来的消息URL
	 * @param url 旧的URL
	 * @return 新的URL
	 */
	private static String wrapUrl(String url){
		logger.info("url orginal---"+url);

		if (!StringUtils.isEmpty(url)) {
			StringBuilder sb = new StringBuilder();
			// Every '&'-separated query part whose text contains appId, pCaption or mCaption is dropped,
			// not only exact keys. Example: "a?x=1&appId=2&b=3" becomes
			// "a?x=1&b=3&apptype=wl&device=mob".
			int qIdx = url.indexOf('?');
			// A URL with no '?' gets one appended, so "a" becomes "a?apptype=wl&device=mob".
			sb.append(qIdx >= 0 ? url.substring(0, qIdx + 1) : url + "?");
			// Without a query this splits the empty string, which gives one empty part; the
			// isEmpty check below skips it.
			String[] urlParts = (qIdx >= 0 ? url.substring(qIdx + 1) : "").split("&");
			for(String p:urlParts){
				if(!p.isEmpty() && !(p.contains("appId")||p.contains("pCaption")||p.contains("mCaption"))){
					sb.append(p).append('&');
				}
			}
			//去掉appId、pCaption、mCaption参数后追加设备标识
			sb.append("apptype=wl&device=mob");
			logger.info(sb.toString());
			return sb.toString();
		}
		// A null or empty URL is returned unchanged, so no device marker is added.
		return url;
	}
	/**
	 * 按类型（新增待办、删除待办/已办、发送消息）调用WeLink接口
	 * 
	 * @param accessToken
	 * @param todoInfo
	 * @param messageInfo
	 * @param cfgCacheInfo
	 * @param type
	 */
	protected static JSONObject transmitOneHttp(String accessToken,WeLinkTodoInfo todoInfo,WeLinkMessageInfo messageInfo,
			JSONObject cfgCacheInfo,String type) {
		String result = null;
		String url = null;
		Map<String, String> headerMap = new HashMap<>();// 请求头信息
		// The access token goes in the x-wlk-Authorization header on every request type.
		headerMap.put("x-wlk-Authorization", accessToken);
		headerMap.put("Content-Type", "application/json");
		try {
			if (WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(type)) {
				url = WorkflowNetworkConfigProperties.getWelinkAddTaskUrl();// 新增待办地址
				JSONObject bodyJson = new JSONObject();// 请求body
				bodyJson.put("taskId", todoInfo.getTaskId());
				bodyJson.put("taskTitle", todoInfo.getTitle());
				// Descriptions longer than 300 characters are cut to their first 300; a null
				// description is sent as null.
				bodyJson.put("taskDesc", todoInfo.getTaskDesc() != null && todoInfo.getTaskDesc().length()>300 ? todoInfo.getTaskDesc().substring(0, 300)
					: todoInfo.getTaskDesc());
				bodyJson.put("detailsUrl", wrapUrl(todoInfo.getTaskUrl()));
				bodyJson.put("userId", todoInfo.getUserId());
				bodyJson.put("appName", todoInfo.getAppName());
				bodyJson.put("applicantUserId", todoInfo.getApplicantUserId());
				bodyJson.put("applicantUserNameEn", todoInfo.getApplicantUserNameEn());
				bodyJson.put("applicantUserNameCn", todoInfo.getApplicantUserNameCn());
				logger.info(LOGDESCRIPTION+bodyJson.toJSONString());
				result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
			} else if (WeLinkTodoType.DELETE.getNumber().equalsIgnoreCase(type) 
					|| WeLinkTodoType.DEAL.getNumber().equalsIgnoreCase(type)) {
				// Delete and deal use the same endpoint, called with GET and the taskId as the
				// only parameter.
				url = WorkflowNetworkConfigProperties.getWelinkDealTaskUrl();// 删除/已办待办地址
				Map<String, Object> body = new HashMap<>();
				body.put("taskId", todoInfo.getTaskId());
				logger.info(LOGDESCRIPTION+body);
				result = HttpClientUtils.get(url, headerMap, body);
			} else if ("sendmsg".equalsIgnoreCase(type)) {
				url = WorkflowNetworkConfigProperties.getWelinkSendMsgUrl();// 发送消息地址
				JSONObject bodyJson = new JSONObject();// 请求body
				bodyJson.put("msgRange", messageInfo.getMsgRange());
				bodyJson.put("publicAccID", cfgCacheInfo.getString("wlpubaccid"));
				bodyJson.put("toUserList", messageInfo.getToUserIds());
				bodyJson.put("msgOwner", messageInfo.getOwnerName());
				// If the title is blank, the content is sent as the title. If the title equals the
				// content (ignoring case), only the title is sent. Otherwise both the title and
				// msgContent are sent.
				if (StringUtils.isBlank(messageInfo.getTitle())) {
					bodyJson.put(MSGTITLE, messageInfo.getContent());
				} else {
					if (messageInfo.getTitle().equalsIgnoreCase(messageInfo.getContent())) {
						bodyJson.put(MSGTITLE, messageInfo.getTitle());
					}else{
						bodyJson.put(MSGTITLE, messageInfo.getTitle());
						bodyJson.put("msgContent", messageInfo.getContent());
					}
				}
				// urlType and urlPath are added only when a URL is present, and the URL is passed
				// through wrapUrl first.
				if (!StringUtils.isEmpty(messageInfo.getUrl())) {
					bodyJson.put("urlType", messageInfo.getUrlType());
					bodyJson.put("urlPath", wrapUrl(messageInfo.getUrl()));
				}
				logger.info(LOGDESCRIPTION+bodyJson.toJSONString());
				result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
			}
		} catch (Exception e) {
			logger.info("transmitOneHttp fail : " + e.getMessage());
			// Failures are logged and then rethrown as a WFException that keeps the original
			// message and cause.
			throw new WFException(e.getMessage(), e);
		}

		// The raw response text is parsed, and callers read its code and message fields.
		return JSONObject.parseObject(result);
	}

}

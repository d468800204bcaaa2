/* Stand-in for the host platform's message model MsgChannelInfo. */
package kd.bos.message.channel.model;

public class MsgChannelInfo {
    private String number;
    private String name;
    private boolean enable;
    private String category;
    private String serviceclass;
    private String config;
    private String mobileappconfig;
    private String agentid;
    private String appkey;
    private String appsecret;
    private String corpid;
    private String clientid;
    private String clientsecret;
    private String username;
    private String password;
    private String smtphost;
    private String smtpport;
    private String smsProvider;
    private String newSmsProvider;
    private String smsapiurl;
    private String smscode;
    private String smsSignName;
    private String accessKeyId;
    private String accessKeySecret;
    private String weiGouTongClientId;
    private String weiGouTongClientSecret;
    private String weiGouTongExtNo;
    private String weiGouTongSmsApiUrl;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getServiceclass() { return serviceclass; }
    public void setServiceclass(String serviceclass) { this.serviceclass = serviceclass; }
    public String getConfig() { return config; }
    public void setConfig(String config) { this.config = config; }
    public String getMobileappconfig() { return mobileappconfig; }
    public void setMobileappconfig(String mobileappconfig) { this.mobileappconfig = mobileappconfig; }
    public String getAgentid() { return agentid; }
    public void setAgentid(String agentid) { this.agentid = agentid; }
    public String getAppkey() { return appkey; }
    public void setAppkey(String appkey) { this.appkey = appkey; }
    public String getAppsecret() { return appsecret; }
    public void setAppsecret(String appsecret) { this.appsecret = appsecret; }
    public String getCorpid() { return corpid; }
    public void setCorpid(String corpid) { this.corpid = corpid; }
    public String getClientid() { return clientid; }
    public void setClientid(String clientid) { this.clientid = clientid; }
    public String getClientsecret() { return clientsecret; }
    public void setClientsecret(String clientsecret) { this.clientsecret = clientsecret; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getSmtphost() { return smtphost; }
    public void setSmtphost(String smtphost) { this.smtphost = smtphost; }
    public String getSmtpport() { return smtpport; }
    public void setSmtpport(String smtpport) { this.smtpport = smtpport; }
    public String getSmsProvider() { return smsProvider; }
    public void setSmsProvider(String smsProvider) { this.smsProvider = smsProvider; }
    public String getNewSmsProvider() { return newSmsProvider; }
    public void setNewSmsProvider(String newSmsProvider) { this.newSmsProvider = newSmsProvider; }
    public String getSmsapiurl() { return smsapiurl; }
    public void setSmsapiurl(String smsapiurl) { this.smsapiurl = smsapiurl; }
    public String getSmscode() { return smscode; }
    public void setSmscode(String smscode) { this.smscode = smscode; }
    public String getSmsSignName() { return smsSignName; }
    public void setSmsSignName(String smsSignName) { this.smsSignName = smsSignName; }
    public String getAccessKeyId() { return accessKeyId; }
    public void setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
    public void setAccessKeySecret(String accessKeySecret) { this.accessKeySecret = accessKeySecret; }
    public String getWeiGouTongClientId() { return weiGouTongClientId; }
    public void setWeiGouTongClientId(String weiGouTongClientId) { this.weiGouTongClientId = weiGouTongClientId; }
    public String getWeiGouTongClientSecret() { return weiGouTongClientSecret; }
    public void setWeiGouTongClientSecret(String weiGouTongClientSecret) { this.weiGouTongClientSecret = weiGouTongClientSecret; }
    public String getWeiGouTongExtNo() { return weiGouTongExtNo; }
    public void setWeiGouTongExtNo(String weiGouTongExtNo) { this.weiGouTongExtNo = weiGouTongExtNo; }
    public String getWeiGouTongSmsApiUrl() { return weiGouTongSmsApiUrl; }
    public void setWeiGouTongSmsApiUrl(String weiGouTongSmsApiUrl) { this.weiGouTongSmsApiUrl = weiGouTongSmsApiUrl; }
}

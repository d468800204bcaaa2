package kd.bos.bec.engine;

import java.io.Serializable;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

/**
 * What a service job of a subscription carries: the event, the subscription and its service, and
 * the request context of the user who raised the event. EvtJobManager writes it into the job
 * configuration; the service handlers read it back.
 */
public class EventDispatchContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private KDBizEvent event;
    private String json;
    private Long subscriptionId;
    private String subscriptionNumber;
    private String subscriptionConfig;
    private Long serviceId;
    private String serviceNumber;
    private String errorNotify;
    private String errorStrategy;
    private String executorvalue;
    private String eventBizkeyLine;
    private String appNumForSubApp;
    private String srcLang;
    private Map<String, Object> _requestContext_;

    public KDBizEvent getEvent() {
        return event;
    }

    public void setEvent(KDBizEvent event) {
        this.event = event;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber(String subscriptionNumber) {
        this.subscriptionNumber = subscriptionNumber;
    }

    public String getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public void setSubscriptionConfig(String subscriptionConfig) {
        this.subscriptionConfig = subscriptionConfig;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getErrorNotify() {
        return errorNotify;
    }

    public void setErrorNotify(String errorNotify) {
        this.errorNotify = errorNotify;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public String getExecutorvalue() {
        return executorvalue;
    }

    public void setExecutorvalue(String executorvalue) {
        this.executorvalue = executorvalue;
    }

    /**
     * The business keys of the events that led to this one, joined with ",", for the cycle check.
     */
    public String getEventBizkeyLine() {
        return eventBizkeyLine;
    }

    public void setEventBizkeyLine(String eventBizkeyLine) {
        this.eventBizkeyLine = eventBizkeyLine;
    }

    public String getAppNumForSubApp() {
        return appNumForSubApp;
    }

    public void setAppNumForSubApp(String appNumForSubApp) {
        this.appNumForSubApp = appNumForSubApp;
    }

    /**
     * The language of the user who raised the event; the job runs in it.
     */
    public String getSrcLang() {
        return srcLang;
    }

    public void setSrcLang(String srcLang) {
        this.srcLang = srcLang;
    }

    public Map<String, Object> get_requestContext_() {
        return _requestContext_;
    }

    public void set_requestContext_(Map<String, Object> requestContext) {
        this._requestContext_ = requestContext;
    }
}

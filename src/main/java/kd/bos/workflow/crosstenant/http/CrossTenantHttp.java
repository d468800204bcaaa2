package kd.bos.workflow.crosstenant.http;

/**
 * 跨租户http的接口
 */
public interface CrossTenantHttp {


    /**
     * 执行
     */
    void execute();

    /**
     * 获取token等信息
     */
    void buildTokenData();


    /**
     * 组装URL
     */
    void buildURL();

    /**
     * 组装header
     */
    void buildHeander();

    /**
     * 组装http的body参数
     */
    void buildHttpRequestBody();


    /**
     * 组装http的类型
     */
    void buildHttpRequestMethod();

    /**
     * post提交
     */
    void httpPost();


}

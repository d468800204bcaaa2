/*
 * String constants for the add-sign feature: node property keys, allowed values for the handling
 * type, page form keys, a callback id and flag names. The class has no behavior, and callers
 * compare against these exact case-sensitive strings.
 */
package kd.bos.workflow.engine.impl.cmd.task;

public class AddSignConstant {

    /**
     * 二开加签按钮的key
     */
    public static final String BTNADDSIGN = "btnaddsign";

    /***
     * 节点属性中允许加签的key
     */
    public static final String ALLOWADDSING = "allowaddsign";
    /**
     * 节点属性中加签类型的key
     */
    public static final String ADDSIGNTYPE = "addsigntype";
    /**
     * 节点属性中加签人员的key
     */
    public static final String ADDSIGNUSERS = "userids";
    /**
     * 节点属性中的加签提示语
     */
    public static final String ADDSIGNMSG = "addsignmsg";
    /**
     * 节点属性中的加签处理方式 执行人处理方式 一人处理后其他人自动完成；所有人处理后执行下一步；顺序执行(按照加签人员顺序依次执行)
     */
    public static final String ADDSIGNDEALTYPE = "addsigndealtype";
    /**
     * 节点属性里的加签是否允许加签在本人之前
     */
    public static final String ADDSIGNBEFORE = "addsignbefore";
    /**
     * 节点属性里的加签是否允许加签在本人之后
     */
    public static final String ADDSIGNAFTER = "addsignafter";

    /**
     * 加签时的处理方式,一人处理后其他任务完成
     */
    public static final String ADDSIGNDEALTYPEONE = "one";
    /**
     * 加签时的处理方式，任意一个人处理后其他任务自动完成
     */
    public static final String ADDSIGNDEALTYPEANYONE = "anyone";
    /**
     * 加签时的处理方式,按照被加签人的顺序依次进行处理
     */
    public static final String ADDSIGNDEALTYPESEQ = "seq";

    /**
     * 加签时的处理方式,如果通知了云之家的外部人员，则加签时的处理方式为顺序执行；
     */
    public static final String ADDSIGNDEALTYPEYZJ = "yzj";

    /**
     * 节点属性里的加签类型为云之家提供的加签 yzj、fxzx、
     */
    public static final String ADDSIGNYZJTYPE = "yzjtype";

    /**
     * 加签成功的提示语
     */
    public static final String ADDSINGSUCCESS = "addsignsucces";
    /**
     * 消除提示标记
     */
    public static final String CLEARSUCCESS = "clearSuccess";

    /**
     * No description is given for this key, so keep its text stable for any stored data or form
     * that refers to it.
     */
    public static final String ADDSIGNINFO = "addsigninfo";

    /**
     * Shares the addsigninfo prefix with ADDSIGNINFO but is a separate key with its own text.
     */
    public static final String ADDSIGNINFONODENAME = "addsigninfonodename";
    /**
     * 任务id
     */
    public static final String TASKID = "taskid";

    /**
     * 流程实例id
     */
    public static final String PROCESSINSTANCEID = "processInstanceId";
    /**
     * 移动端加签页面
     */
    public static final String WF_ADDSINGPAGEMOBILE = "wf_addsignmobile";
    /**
     * PC端加签页
     */
    public static final String WF_ADDSINGPAGE = "wf_addsignpage";
    /**
     * 加签页面关闭的回调标识
     */
    public static final String SHOWADDSIGNPAGECALLBACK = "showAddSignPageCallBack";

    /**
     * DEVICE and MOBILE are separate plain lowercase strings, and renaming either changes the text
     * they match.
     */
    public static final String DEVICE = "device";

    public static final String MOBILE = "mobile";

    /**
     * Lowercase text noresource, with no description shown for it.
     */
    public static final String NORESOURCE = "noresource";

    /**
     * Mixed-case text addSign, unlike the lowercase keys above, so a comparison that ignores case
     * is not implied.
     */
    public static final String ADDSIGNKEY = "addSign";

    /**
     * PERSON and NODE share the ADDSIGNMOD_ prefix as two values of one setting, with the texts
     * person and node.
     */
    public static final String ADDSIGNMOD_PERSON = "person";
    public static final String ADDSIGNMOD_NODE = "node";

    /**
     * Camel-case text that matches the constant name in lower camel form.
     */
    public static final String ALLOWMODIFYBILLFIELD = "allowModifyBillField";

    /**
     * Each of these two flags has text identical to its constant name in upper case.
     */
    public static final String NEED_ADDSIGN_RTRELATION = "NEED_ADDSIGN_RTRELATION";
    public static final String NEED_ADDSIGN_OPERATIONLOG = "NEED_ADDSIGN_OPERATIONLOG";
}

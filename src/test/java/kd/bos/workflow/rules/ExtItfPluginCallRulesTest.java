/*
 * Checks that a class-type external-interface value built by getFormattedValue is run by
 * executeExtItf, which calls the method tied to the CONDITIONALRULE caller type on the named class
 * with the given argument. It also checks that errors thrown inside that plug-in reach the caller
 * as WFBizException. ConditionPlugin picks its behaviour from the argument, so each test drives
 * one path through the single call helper.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.exception.WFBizException;

/** How a plug-in named in an external-interface value is called, and how its errors come back. */
class ExtItfPluginCallRulesTest extends HostTestSupport {

    /**
     * Shared instance, so the wf case can check by identity that a workflow error is rethrown as
     * this same object and not wrapped.
     */
    static final WFBizException OWN = new WFBizException(null, new ErrorCode("wf.own", "own"));

    /** A condition plug-in as a designer names it. */
    public static class ConditionPlugin {
        public boolean hasTrueCondition(String arg) {
            // The argument picks the outcome: three values each throw a different exception kind,
            // and any other value returns true only for "yes".
            switch (arg) {
                case "biz":
                    throw new KDBizException(new ErrorCode("biz.1", "biz failed"));
                case "wf":
                    throw OWN;
                case "bad":
                    throw new IllegalStateException("bad input");
                default:
                    return "yes".equals(arg);
            }
        }
    }

    private static Object call(String arg) {
        // Wraps the plug-in's fully qualified name in the class template; executeExtItf reads the
        // type and the class name back out of this string.
        String value = ExternalInterfaceUtil.getFormattedValue("class", ConditionPlugin.class.getName());
        return ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, value, arg);
    }

    @Test
    void theNamedClassIsCalledByTheCallerTypesMethod() {
        assertEquals(Boolean.TRUE, call("yes"));
        assertEquals(Boolean.FALSE, call("no"));
        // An empty value or a blank class name gives null instead of an exception.
        assertNull(ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, "", "yes"));
        assertNull(ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE,
                ExternalInterfaceUtil.getFormattedValue("class", " "), "yes"));
    }

    @Test
    void pluginErrorsComeBackAsBusinessErrors() {
        WFBizException biz = assertThrows(WFBizException.class, () -> call("biz"));
        assertEquals("biz.1", biz.getErrorCode().getCode(), "a business error keeps its code");
        assertSame(OWN, assertThrows(WFBizException.class, () -> call("wf")), "workflow errors pass unchanged");
        // Any other runtime exception is wrapped, with the original kept as the cause.
        WFBizException other = assertThrows(WFBizException.class, () -> call("bad"));
        assertTrue(other.getCause() instanceof IllegalStateException, "the plug-in's own error, unwrapped");
    }
}

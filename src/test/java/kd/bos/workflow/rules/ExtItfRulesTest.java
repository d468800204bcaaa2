/*
 * Exercises the string form of an external-interface value: JSON-like text whose first key is
 * type, followed by value and the optional microservice and params keys. getFormattedValue and its
 * plug-in variants fill the ExtItfConstants templates. isValidValue checks a text against the
 * pattern those templates produce. The getExtItf getters take a valid text apart and pass invalid
 * text through. The remaining tests cover display text, map conversion, the script-type check and
 * the method name for each caller type.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExtItfConstants;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/** The external-interface value format: building, validating, taking apart and showing it. */
class ExtItfRulesTest {

    @Test
    void formattedValuesMatchTheRegexAndTheTemplates() {
        // Surrounding spaces are trimmed and the class name is quoted, so the result equals the
        // common template with "a.b.MyPlugin" in quotes.
        String cls = ExternalInterfaceUtil.getFormattedValue("class", " a.b.MyPlugin ");
        assertEquals(String.format(ExtItfConstants.TEMPLATE_COMMON, "class", "\"a.b.MyPlugin\""), cls);
        assertTrue(ExternalInterfaceUtil.isValidValue(cls));
        // A script value is a JSON object, so it is placed without quotes.
        assertEquals("{\"type\":\"script\", \"value\":{\"number\":\"s1\"}}",
                ExternalInterfaceUtil.getFormattedValue("script", "{\"number\":\"s1\"}"));
        String micro = ExternalInterfaceUtil.getFormattedPluginValue("class", Boolean.TRUE, "{x}");
        assertEquals(String.format(ExtItfConstants.TEMPLATE_PLUGIN_MICROSERVICE, "class", true, "\"{x}\""), micro);
        assertTrue(ExternalInterfaceUtil.isValidValue(micro));
        // With microservice false, the plug-in form reduces to the plain class form, so it equals
        // cls.
        assertEquals(cls, ExternalInterfaceUtil.getFormattedPluginValue("class", Boolean.FALSE, "a.b.MyPlugin"));
        // A null microservice flag still uses the params template, and the params are inserted as
        // raw JSON.
        String withParams = ExternalInterfaceUtil.getFormattedPluginValueWithParams("class", null, "a.B", "{\"k\":1}");
        assertEquals(String.format(ExtItfConstants.TEMPLATE_PLUGIN_PARAMS, "class", "\"a.B\"", "{\"k\":1}"), withParams);
        assertEquals(String.format(ExtItfConstants.TEMPLATE_OPERATION_VALUE, "f", "F", "w", "W"),
                "{\"forward\":\"f\", \"forward_name\":\"F\", \"withdraw\":\"w\", \"withdraw_name\":\"W\"}");
    }

    @Test
    void valuesAreTakenApart() {
        String v = "{\"type\":\"class\",\"microservice\":false,\"value\":\"a.\\\"B\",\"params\":{\"k\":1}}";
        assertTrue(ExternalInterfaceUtil.isValidValue(v));
        assertEquals("class", ExternalInterfaceUtil.getExtItfType(v));
        assertEquals("a.\\B", ExternalInterfaceUtil.getExtItfValue(v));
        assertEquals("{\"k\":1}", ExternalInterfaceUtil.getExtItfParams(v));
        // A script value comes back as the text of its JSON object, not as a quoted string.
        assertEquals("{\"n\":1}", ExternalInterfaceUtil.getExtItfValue("{\"type\":\"script\", \"value\":{\"n\":1}}"));
        // A value without a params key gives null, not an empty string.
        assertNull(ExternalInterfaceUtil.getExtItfParams("{\"type\":\"class\", \"value\":\"a\"}"));
        // invalid text: not valid, no type, value handed back, no params
        String bad = "{\"value\":\"a\",\"type\":\"class\"}";
        // Key order matters: value placed before type fails the pattern.
        assertFalse(ExternalInterfaceUtil.isValidValue(bad));
        assertFalse(ExternalInterfaceUtil.isValidValue(null));
        // For invalid text the type is empty, the whole text is returned as the value, and params
        // is null.
        assertEquals("", ExternalInterfaceUtil.getExtItfType(bad));
        assertEquals(bad, ExternalInterfaceUtil.getExtItfValue(bad));
        assertNull(ExternalInterfaceUtil.getExtItfParams(bad));
        // type must come first with no space before the comma
        assertEquals("", ExternalInterfaceUtil.getExtItfType("{\"type\":\"class\" , \"value\":\"a\"}"));
    }

    @Test
    void showValuePerType() {
        // For a class, the display text is the simple name after the last dot.
        assertEquals("MyPlugin", ExternalInterfaceUtil.getFormattedShowValue(ExternalInterfaceUtil.getFormattedValue("class", "a.b.MyPlugin")));
        assertEquals("s1", ExternalInterfaceUtil.getFormattedShowValue("{\"type\":\"script\", \"value\":{\"number\":\"s1\"}}"));
        assertEquals("svc", ExternalInterfaceUtil.getFormattedShowValue(ExternalInterfaceUtil.getFormattedValue("service", "svc")));
        // A blank class name is shown as empty text.
        assertEquals("", ExternalInterfaceUtil.getFormattedShowValue(ExternalInterfaceUtil.getFormattedValue("class", " ")));
        // operation: names fall back to numbers, one-sided texts
        assertEquals("正向流转时: F(f), 反向撤回时: w(w)",
                ExternalInterfaceUtil.getFormattedShowValue(ExternalInterfaceUtil.buildExtItfOperationValue("f", "F", "w", null)));
        // When only the forward side is set, only the forward text appears, and its missing name
        // falls back to the number f.
        assertEquals("正向流转时: f(f)",
                ExternalInterfaceUtil.getFormattedShowValue(ExternalInterfaceUtil.buildExtItfOperationValue("f", null, null, null)));
        assertEquals("反向撤回时: W(w)",
                ExternalInterfaceUtil.getFormattedShowValue(ExternalInterfaceUtil.buildExtItfOperationValue(null, null, "w", "W")));
        // Names given without any numbers produce no value at all, so the result is null.
        assertNull(ExternalInterfaceUtil.buildExtItfOperationValue(null, "F", null, "W"));
    }

    @Test
    void jsonMapCastAndKingScript() {
        HashMap<String, Object> m = ExternalInterfaceUtil.castJSONToMap("{\"type\":\"script\",\"value\":{\"script_type\":\"KingScript\"}}");
        assertEquals("script", m.get("type"));
        // The check needs both type script and the expected script_type inside value; each of the
        // three false cases below removes one of these conditions.
        assertTrue(ExternalInterfaceUtil.isKingScript(m));
        assertEquals("KingScript", ExternalInterfaceUtil.getValueByExtParams(m, "script_type"));
        assertNull(ExternalInterfaceUtil.getValueByExtParams(m, "none"));
        // other type, other script type, no value
        assertFalse(ExternalInterfaceUtil.isKingScript(ExternalInterfaceUtil.castJSONToMap("{\"type\":\"class\",\"value\":{\"script_type\":\"KingScript\"}}")));
        assertFalse(ExternalInterfaceUtil.isKingScript(ExternalInterfaceUtil.castJSONToMap("{\"type\":\"script\",\"value\":{\"script_type\":\"js\"}}")));
        assertFalse(ExternalInterfaceUtil.isKingScript(ExternalInterfaceUtil.castJSONToMap("{\"type\":\"script\"}")));
        // bad or empty input gives an empty map, not an exception
        assertTrue(ExternalInterfaceUtil.castJSONToMap("{oops").isEmpty());
        Map<String, Object> round = ExternalInterfaceUtil.castJSONToMap(ExternalInterfaceUtil.castObjectToJSON(m));
        // Serialising the map to JSON and reading it back gives an equal map.
        assertEquals(m, round);
    }

    @Test
    void methodNamesMatchTheConstants() {
        assertEquals(ExtItfConstants.METHOD_PARTICIPANT_PARSER, ExternalInterfaceUtil.getMethodName(ExtItfCallerType.PARTICIPANT));
        // getTypes joins its arguments with commas and no spaces.
        assertEquals("a,b,c", ExternalInterfaceUtil.getTypes("a", "b", "c"));
        // A primitive matches its wrapper and Object accepts any class, but int does not match
        // Long.
        assertTrue(ExternalInterfaceUtil.isSameClass(int.class, Integer.class));
        assertTrue(ExternalInterfaceUtil.isSameClass(Object.class, String.class));
        assertFalse(ExternalInterfaceUtil.isSameClass(int.class, Long.class));
    }
}

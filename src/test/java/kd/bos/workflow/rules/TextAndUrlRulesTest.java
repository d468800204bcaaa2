/*
 * Checks two helpers: escaping of angle brackets in approval text that are not part of a tag, and
 * the headers, URLs and token lookup used for cross-tenant calls.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.crosstenant.CrossTenantUtil;
import kd.bos.workflow.engine.impl.util.ApprovalRecordHtmlAdapter;

/** Escaping of approval messages and the headers and URLs of cross-tenant calls. */
class TextAndUrlRulesTest {

    @Test
    void anglesOutsideTagsAreEscaped() {
        assertEquals("1 &lt; 2 &gt; 0", ApprovalRecordHtmlAdapter.adaptHtml("1 < 2 > 0"));
        // <b> and </b> stay as tags, while the final < in a<b has no closing bracket and is
        // escaped.
        assertEquals("<b>x</b> a&lt;b", ApprovalRecordHtmlAdapter.adaptHtml("<b>x</b> a<b"));
        // An existing &amp; is not escaped again, and the self-closing br tag is kept.
        assertEquals("ok<br/>&amp; a&gt;", ApprovalRecordHtmlAdapter.adaptHtml("ok<br/>&amp; a>"));
        assertEquals(" ", ApprovalRecordHtmlAdapter.adaptHtml(" "));
        // Blank and null input come back unchanged.
        assertNull(ApprovalRecordHtmlAdapter.adaptHtml(null));
    }

    @Test
    void crossTenantHeadersAndUrls() {
        // The null accept value and the empty token are left out, which leaves only Content-Type.
        Map<String, String> h = CrossTenantUtil.getHeaderMap(null, "application/json", "");
        assertEquals(1, h.size());
        assertEquals("application/json", h.get("Content-Type"));
        h = CrossTenantUtil.getHeaderMap("a", "c", "t");
        assertEquals("a", h.get("Accept"));
        assertEquals("t", h.get("accesstoken"));
        // The base URL and the API path are joined as they are.
        assertEquals("http://127.0.0.1/kapi/x", CrossTenantUtil.getUrlCarryApi("http://127.0.0.1", "/kapi/x"));
        // A null argument gives an empty result, not null.
        assertTrue(CrossTenantUtil.getCrossTenantTorken(null).isEmpty());
    }
}

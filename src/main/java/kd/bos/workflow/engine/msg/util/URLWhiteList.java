/*
 * Compiles each given regex once at construction; isAllowed accepts a URL only when it fully
 * matches at least one pattern, so an empty list allows nothing.
 */
package kd.bos.workflow.engine.msg.util;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class URLWhiteList {
    private List<Pattern> whiteListPatterns;

    public URLWhiteList(List<String> whiteList) {
        this.whiteListPatterns = whiteList.stream()
                .map(Pattern::compile)
                .collect(Collectors.toList());
    }

    public boolean isAllowed(String url) {
        return whiteListPatterns.stream().anyMatch(pattern -> pattern.matcher(url).matches());
    }
}

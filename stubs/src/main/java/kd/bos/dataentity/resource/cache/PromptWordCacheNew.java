/* Stand-in for the host platform's translation cache: the prompt word is the source text (formatted with args). */
package kd.bos.dataentity.resource.cache;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

public class PromptWordCacheNew {
    public static String getPromptWord(String srcText, String resId, Lang lang, String system, Object... args) {
        return ResManager.loadKDString(srcText, resId, system, args);
    }

    public String getPromptWord(String srcText, String resId, String language, String system) {
        return ResManager.loadKDString(srcText, resId, system);
    }
}

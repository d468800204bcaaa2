/* Stand-in for the host platform's domain model loader: reads classpath domainmodel/<id>.json when there is one. */
package kd.bos.metadata.domainmodel.define;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;

public class DomainModelTypeFactory {
    private DomainModelTypeFactory() {
    }

    /**
     * The domain model of the id: {"elementTypes": {id: {"name": {lang: text},
     * "properties": [{"propertyName", "name", "groupId", "group", "editor"}]}}}; empty when no file describes it.
     */
    public static DomainModelType getDomainModelType(String id, boolean withExtensions) {
        DomainModelType model = new DomainModelType(id);
        try (InputStream in = DomainModelTypeFactory.class.getClassLoader().getResourceAsStream("domainmodel/" + id + ".json")) {
            if (in == null) {
                return model;
            }
            JSONObject types = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField)
                .getJSONObject("elementTypes");
            for (String key : types.keySet()) {
                JSONObject t = types.getJSONObject(key);
                ElementType et = new ElementType(key, text(t.get("name")));
                if (t.getJSONArray("properties") != null) {
                    for (Object o : t.getJSONArray("properties")) {
                        JSONObject p = (JSONObject) o;
                        et.getProperties().add(new Property(p.getString("propertyName"), text(p.get("name")),
                            p.getString("groupId"), text(p.get("group")), p.getJSONObject("editor")));
                    }
                }
                model.getElementTypes().put(key, et);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read domain model " + id, e);
        }
        return model;
    }

    private static LocaleString text(Object v) {
        return v instanceof Map ? LocaleString.fromMap((Map<?, ?>) v) : new LocaleString(LocaleString.DEFAULT_LANG, v == null ? null : v.toString());
    }
}

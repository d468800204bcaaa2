/* Stand-in for the host platform's form view: no screen; it keeps what would be shown, for the start to list. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class HostFormView implements IFormView {
    private static final Map<String, HostFormView> VIEWS = new ConcurrentHashMap<>();
    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private volatile DynamicObject dataEntity;
    private final List<Object> shown = Collections.synchronizedList(new ArrayList<>());

    public HostFormView(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : java.util.UUID.randomUUID().toString();
        parameter.setPageId(pageId);
        VIEWS.put(pageId, this);
    }

    /** The open view of that page, or null. */
    public static HostFormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static java.util.Set<String> pageIds() {
        return VIEWS.keySet();
    }

    public void close() {
        VIEWS.remove(pageId);
    }

    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** What this view would have shown: forms, urls and messages, in order. */
    public List<Object> getShown() {
        return new ArrayList<>(shown);
    }

    @Override
    public String getPageId() { return pageId; }

    @Override
    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    /** The bill the view shows. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public IDataModel getModel() {
        return () -> dataEntity;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) { return cache.get(key); }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) { cache.remove(key); }
        };
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public void showForm(FormShowParameter parameter) { shown.add(parameter); }

    @Override
    public void openUrl(String url) { shown.add("url: " + url); }

    @Override
    public void showMessage(String msg) { shown.add("message: " + msg); }

    @Override
    public void showErrorNotification(String msg) { shown.add("error: " + msg); }

    @Override
    public void showTipNotification(String msg) { shown.add("tip: " + msg); }
}

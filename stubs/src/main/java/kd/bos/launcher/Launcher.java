/* Stand-in for the host platform's start: opens H2, sets the request context, runs the app starters and serves the project on 127.0.0.1. */
package kd.bos.launcher;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Settings (system property, else environment variable with dots as underscores, upper case):
 * kd.port (8080), kd.db.url (in-memory H2), kd.tenant, kd.account, kd.user, kd.username, kd.org, kd.lang.
 * The project's classes and the host stand-ins are reached by name only; what does not load is skipped.
 */
public class Launcher {

    static final Properties REG = new Properties();
    static final Map<String, Object[]> API = new TreeMap<>();
    static final String REGISTRY = "kd.bos.service.HostRegistry";
    public static final SerializeConfig RENDER = rendering();
    static int port;

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(setting("kd.port", "8080"));
        String url = setting("kd.db.url", "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        try {
            call(null, need("kd.bos.db.HostDatabase"), "open", url);
            System.out.println("database: " + url);
        } catch (Throwable e) {
            skip("kd.bos.db.HostDatabase", e);
        }
        setContext();
        loadRegistrations();
        for (String k : keys("appstarter.")) {
            try {
                call(instance(k), null, "start");
                System.out.println("started " + REG.getProperty(k));
            } catch (Throwable e) {
                skip(REG.getProperty(k), e);
            }
        }
        for (String k : keys("apicontroller.")) {
            mapController(k);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Launcher::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/ (routes: " + API.size() + " openapi, "
                + keys("service.").size() + " services, " + keys("task.").size() + " tasks)");
        Thread.currentThread().join();
    }

    static String setting(String key, String def) {
        String v = System.getProperty(key);
        if (v == null) {
            v = System.getenv(key.replace('.', '_').toUpperCase());
        }
        return v == null || v.isEmpty() ? def : v;
    }

    static void skip(String name, Throwable e) {
        Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
        System.out.println("skipped " + name + ": " + c);
    }

    static void setContext() throws Exception {
        Class<?> rc = type("kd.bos.context.RequestContext");
        if (rc == null) {
            return;
        }
        Object ctx = call(null, rc, "create");
        String tenant = setting("kd.tenant", "kd");
        call(ctx, null, "setTenantId", tenant);
        call(ctx, null, "setTenantCode", tenant);
        call(ctx, null, "setAccountId", setting("kd.account", "1"));
        call(ctx, null, "setUserId", setting("kd.user", "1"));
        call(ctx, null, "setUserName", setting("kd.username", "admin"));
        call(ctx, null, "setOrgId", Long.parseLong(setting("kd.org", "1")));
        call(ctx, null, "setLang", call(null, need("kd.bos.lang.Lang"), "from", setting("kd.lang", "zh_CN")));
        call(ctx, null, "setLoginIP", "127.0.0.1");
        call(ctx, null, "setClientUrl", "http://127.0.0.1:" + port);
    }

    @SuppressWarnings("unchecked")
    static void loadRegistrations() {
        try {
            REG.putAll((Map<String, String>) call(null, need(REGISTRY), "all"));
        } catch (Throwable e) {
            skip(REGISTRY, e);
        }
        System.out.println("registrations: " + REG.size());
    }

    static List<String> keys(String prefix) {
        List<String> ks = new ArrayList<>();
        for (String k : REG.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                ks.add(k);
            }
        }
        java.util.Collections.sort(ks);
        return ks;
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    static Class<?> need(String name) throws ClassNotFoundException {
        Class<?> c = type(name);
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        return c;
    }

    /** The shared instance of the class registered under key. */
    static Object instance(String key) throws Exception {
        String cls = REG.getProperty(key);
        if (cls == null) {
            throw new IllegalArgumentException("not registered: " + key);
        }
        Object o = call(null, need(REGISTRY), "singleton", key);
        if (o == null) {
            throw new ClassNotFoundException(cls + " (not built)");
        }
        return o;
    }

    /** Calls the public method of that name whose parameters take the arguments (converted from JSON when needed). */
    static Object call(Object target, Class<?> c, String name, Object... args) throws Exception {
        if (c == null && target == null) {
            throw new ClassNotFoundException(name);
        }
        c = c == null ? target.getClass() : c;
        Exception last = new NoSuchMethodException(c.getName() + "." + name + "/" + args.length);
        for (int pass = 0; pass < 2; pass++) {
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                    continue;
                }
                Object[] a = new Object[args.length];
                try {
                    for (int i = 0; i < a.length; i++) {
                        Class<?> pt = m.getParameterTypes()[i];
                        if (pass == 0 && args[i] != null && !wrap(pt).isInstance(args[i])) {
                            throw new IllegalArgumentException();
                        }
                        a[i] = convert(args[i], pt, m.getGenericParameterTypes()[i]);
                    }
                } catch (RuntimeException e) {
                    last = pass == 0 ? last : e;
                    continue;
                }
                return m.invoke(target, a);
            }
        }
        throw last;
    }

    static Class<?> wrap(Class<?> c) {
        return c.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass() : c;
    }

    static Object convert(Object v, Class<?> c, Type t) {
        if (v == null) {
            return c.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0) : null;
        }
        if (wrap(c).isInstance(v) && !(v instanceof Collection) && !(v instanceof Map)) {
            return v;
        }
        if (c.getName().equals("kd.bos.dataentity.entity.ILocaleString")) {
            // a LocaleString, as the platform's call passes one: from a map of language to text, or a text in the current language
            try {
                return call(null, need("kd.bos.dataentity.entity.DynamicObject"), "convert", v, c, null);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return JSON.parseObject(JSON.toJSONString(v), t);
    }

    static void mapController(String key) {
        try {
            Class<?> c = instance(key).getClass();
            String base = "/" + ann(c, "ApiController", "value") + "/" + ann(c, "ApiMapping", "value");
            for (Method m : c.getMethods()) {
                String p = ann(m, "ApiPostMapping", "value");
                p = p.isEmpty() ? ann(m, "ApiGetMapping", "value") : p;
                if (!p.isEmpty()) {
                    API.put(("/openapi" + base + "/" + p).replaceAll("/+", "/"), new Object[] {key, m});
                }
            }
        } catch (Throwable e) {
            skip(REG.getProperty(key), e);
        }
    }

    static String ann(java.lang.reflect.AnnotatedElement e, String simpleName, String member) throws Exception {
        for (Annotation a : e.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals(simpleName)) {
                Object v = a.annotationType().getMethod(member).invoke(a);
                return v == null ? "" : v.toString();
            }
        }
        return "";
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            setContext();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String path = ex.getRequestURI().getPath();
            String[] p = path.replaceAll("^/+|/+$", "").split("/");
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.startsWith("/openapi/") && post) {
                out = openapi(path.replaceAll("/+$", ""), JSON.parseObject(body.isEmpty() ? "{}" : body));
            } else if (p[0].equals("apiservice") && p.length == 2 && post) {
                Map<String, Object> params = JSON.parseObject(body.isEmpty() ? "{}" : body);
                out = call(instance("apiservice." + p[1]), null, "doCustomService", params);
            } else if (p[0].equals("service") && p.length == 3 && post) {
                out = callService(p[1], p[2], body);
            } else if (p[0].equals("data") && p.length == 2 && post && p[1].equals("define")) {
                call(null, need("kd.bos.entity.EntityMetadataCache"), "defineEntities", body);
                out = JSON.parseObject(body).keySet();
            } else if (p[0].equals("data") && p.length == 3 && post && p[2].equals("save")) {
                out = DataRoute.save(p[1], JSON.parseObject(body));
            } else if (p[0].equals("data") && p.length == 3 && !post) {
                out = DataRoute.load(p[1], p[2]);
            } else if (p[0].equals("schedule") && p.length == 2 && post) {
                out = schedule(p[1], JSON.parseObject(body.isEmpty() ? "{}" : body));
            } else if (p[0].equals("ctlog") && p.length == 3 && !post) {
                out = ctlog(p[1], p[2]);
            } else if (p[0].equals("outbox") && !post) {
                out = call(null, need("kd.bos.message.Outbox"), "all");
            } else if (p[0].equals("openapi") && !post) {
                out = API.keySet();
            } else {
                status = 404;
                out = "no route " + ex.getRequestMethod() + " " + path;
            }
        } catch (Throwable e) {
            Throwable c = e;
            while ((c instanceof InvocationTargetException || c instanceof java.lang.reflect.UndeclaredThrowableException)
                    && c.getCause() != null) {
                c = c.getCause();
            }
            status = c instanceof IllegalArgumentException || c instanceof com.alibaba.fastjson.JSONException ? 400 : 500;
            out = c.toString();
        }
        sendHeld();
        Map<String, Object> res = new LinkedHashMap<>();
        res.put(status == 200 ? "data" : "error", out);
        String json;
        try {
            json = JSON.toJSONString(res, RENDER, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
        } catch (Throwable e) {
            json = JSON.toJSONString(java.util.Collections.singletonMap(status == 200 ? "data" : "error", String.valueOf(out)));
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Renders each DynamicObject, wherever it stands in a result (a bean, map, list or array), as a map of its properties. */
    static SerializeConfig rendering() {
        SerializeConfig config = new SerializeConfig();
        Class<?> d = type("kd.bos.dataentity.entity.DynamicObject");
        if (d != null) {
            config.put(d, (ObjectSerializer) (serializer, obj, name, t, features) -> {
                try {
                    serializer.write(DataRoute.toMap(obj));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
        }
        return config;
    }

    /**
     * Sends what the request held on its thread for the host to send when it ends, as the platform does when an
     * operation ends: registrations held.<key>.<method>=<sender>, the jobs taken from the thread's truck (jobtruck).
     */
    @SuppressWarnings("unchecked")
    public static void sendHeld() {
        try {
            Class<?> registry = need(REGISTRY);
            Class<?> truck = need((String) call(null, registry, "get", "jobtruck"));
            for (String k : ((Map<String, String>) call(null, registry, "withPrefix", "held.")).keySet()) {
                Object jobs = call(null, truck, "remove", k.split("\\.")[0]);
                if (jobs != null) {
                    call(call(null, registry, "singleton", "held." + k), null, k.split("\\.")[1], jobs);
                }
            }
        } catch (Throwable e) {
            skip("held jobs", e);
        }
    }

    /** A project service by its registration, else a host service through the factory. */
    static Object service(String name) throws Exception {
        return REG.containsKey("service." + name) ? instance("service." + name)
                : call(null, need("kd.bos.service.ServiceFactory"), "getService", name);
    }

    /** The microservice route: the service's method called with a JSON array of arguments, as another app's call passes them. */
    public static Object callService(String name, String method, String arguments) throws Exception {
        return call(service(name), null, method, JSON.parseArray(arguments.isEmpty() ? "[]" : arguments).toArray());
    }

    static Object openapi(String path, JSONObject body) throws Exception {
        Object[] route = API.get(path);
        if (route == null) {
            throw new IllegalArgumentException("no openapi route " + path);
        }
        Method m = (Method) route[1];
        Parameter[] ps = m.getParameters();
        Object[] a = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            // a gateway names each argument by the method's parameter name (@ApiParam's value, often a description key, is taken too)
            String n = ann(ps[i], "ApiParam", "value");
            Object v = n.isEmpty() ? body : body.containsKey(ps[i].getName()) ? body.get(ps[i].getName()) : body.get(n);
            a[i] = convert(v, ps[i].getType(), ps[i].getParameterizedType());
        }
        return m.invoke(instance((String) route[0]), a);
    }

    /** Runs the schedule task or job handler registered as task.<name> now, on this thread. */
    static Object schedule(String name, JSONObject params) throws Exception {
        String cls = REG.getProperty("task." + name);
        if (cls == null) {
            throw new IllegalArgumentException("not registered: task." + name);
        }
        Class<?> s = need("kd.bos.schedule.executor.HostScheduler");
        if (need("kd.bos.schedule.executor.AbstractTask").isAssignableFrom(need(cls))) {
            return call(null, s, "runTask", name, params);
        }
        Object job = need("kd.bos.schedule.api.JobInfo").getDeclaredConstructor().newInstance();
        call(job, null, "setId", java.util.UUID.randomUUID().toString());
        call(job, null, "setName", name);
        call(job, null, "setTaskClassname", cls);
        call(job, null, "setParams", params);
        call(null, s, "runJob", job);
        return "done " + name;
    }

    static Object ctlog(String entity, String billId) throws Exception {
        List<Object> logs = new ArrayList<>();
        for (String k : keys("ctlog.")) {
            Object args = need("kd.bos.ctlog.dto.CtLogQueryArgs").getDeclaredConstructor().newInstance();
            call(args, null, "setBillNumber", entity);
            call(args, null, "setBillId", billId);
            Object plugin;
            try {
                plugin = instance(k);
            } catch (ClassNotFoundException e) {
                skip(REG.getProperty(k), e);
                continue;
            }
            Object r = call(plugin, null, "queryCtLog", args);
            if (r != null) {
                logs.addAll((Collection<?>) r);
            }
        }
        return logs;
    }
}

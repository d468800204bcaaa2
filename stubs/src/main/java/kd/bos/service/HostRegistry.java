/* Stand-in for the host platform's registry: reads registrations/*.properties from the classpath and makes classes by name. */
package kd.bos.service;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class HostRegistry {
    public static final String FOLDER = "registrations";
    private static volatile Map<String, String> entries;
    private static final Map<String, Object> singletons = new ConcurrentHashMap<>();

    private HostRegistry() {
    }

    /** Every line of every registrations/*.properties file, sorted by key. */
    public static Map<String, String> all() {
        Map<String, String> e = entries;
        if (e == null) {
            synchronized (HostRegistry.class) {
                if (entries == null) {
                    entries = load();
                }
                e = entries;
            }
        }
        return e;
    }

    public static String get(String key) {
        return all().get(key);
    }

    /** The entries whose key starts with prefix, keyed by the rest of the key. */
    public static Map<String, String> withPrefix(String prefix) {
        Map<String, String> res = new TreeMap<>();
        for (Map.Entry<String, String> en : all().entrySet()) {
            if (en.getKey().startsWith(prefix)) {
                res.put(en.getKey().substring(prefix.length()), en.getValue());
            }
        }
        return res;
    }

    /** Adds or replaces one registration at run time. */
    public static synchronized void register(String key, String className) {
        all().put(key, className);
        singletons.remove(key);
    }

    /** A new instance of the named class, or null when the class is not there (skipped by name). */
    public static Object newInstance(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            Class<?> c = Class.forName(className.trim(), true, loader());
            return c.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot instantiate " + className, e);
        }
    }

    /** One shared instance of the class registered under key, or null when none is registered. */
    public static Object singleton(String key) {
        String cls = get(key);
        if (cls == null) {
            return null;
        }
        Object o = singletons.get(key);
        if (o == null) {
            o = newInstance(cls);
            if (o != null) {
                Object prev = singletons.putIfAbsent(key, o);
                o = prev == null ? o : prev;
            }
        }
        return o;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? HostRegistry.class.getClassLoader() : cl;
    }

    private static Map<String, String> load() {
        Map<String, String> res = new ConcurrentSkipListMap<>();
        try {
            Enumeration<URL> urls = loader().getResources(FOLDER);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                for (URL f : files(url)) {
                    Properties p = new Properties();
                    try (InputStream in = f.openStream()) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String k : p.stringPropertyNames()) {
                        res.put(k.trim(), p.getProperty(k).trim());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + FOLDER, e);
        }
        return res;
    }

    private static List<URL> files(URL folder) throws Exception {
        List<URL> res = new ArrayList<>();
        if ("file".equals(folder.getProtocol())) {
            File[] fs = new File(folder.toURI()).listFiles((d, n) -> n.endsWith(".properties"));
            if (fs != null) {
                Arrays.sort(fs);
                for (File f : fs) {
                    res.add(f.toURI().toURL());
                }
            }
        } else if ("jar".equals(folder.getProtocol())) {
            JarURLConnection con = (JarURLConnection) folder.openConnection();
            try (JarFile jar = con.getJarFile()) {
                Enumeration<JarEntry> en = jar.entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    if (n.startsWith(FOLDER + "/") && n.endsWith(".properties")) {
                        res.add(new URL("jar:" + con.getJarFileURL() + "!/" + n));
                    }
                }
            }
        }
        return res;
    }
}

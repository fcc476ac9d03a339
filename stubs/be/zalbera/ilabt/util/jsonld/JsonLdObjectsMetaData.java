// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The JSON-LD classes of some packages, found by their {@link JsonLdObjectInfo}, keyed by pathName.
 */
public class JsonLdObjectsMetaData {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface JsonLdObjectInfo {
        String pathName();

        Class<?> builderClass();

        UriType uriType();

        IdType idType();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface JsonLdObjectBuilderInfo {
        Class<?> objectClass();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ReferenceGetter {
        Class<?> objectClass();

        String name() default "";

        boolean builderReference() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ReferenceSetter {
        Class<?> objectClass();

        String name() default "";

        boolean builderReference() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ReferenceListGetter {
        Class<?> objectClass();

        String name() default "";

        boolean builderReference() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ReferenceListSetter {
        Class<?> objectClass();

        String name() default "";

        boolean builderReference() default false;
    }

    public enum UriType {
        /** "@id" is base URL + pathName + "/" + id. */
        ID_BASED,
        NONE
    }

    public enum IdType {
        /** The object has an id of its own. */
        PRIMARY,
        /** The object's URI uses the id of the object it belongs to. */
        FOREIGN,
        NONE
    }

    /**
     * How much of an object createMinimized keeps, and at which level it keeps its references.
     */
    public enum Minimization {
        FULL(true, true),
        FULL_WITH_MINIMAL_LINK_IDS(true, true),
        FULL_EMBEDDING_PARENT_AND_CHILDREN(true, true),
        FULL_EMBED_ONLY_CHILDREN(true, true),
        ID_ONLY(false, true),
        MINIMAL_ID_ONLY(false, false);

        /** Other properties, parent and children are kept, and the object is embedded where referred to. */
        private final boolean full;
        private final boolean extraIds;

        Minimization(boolean full, boolean extraIds) {
            this.full = full;
            this.extraIds = extraIds;
        }

        /** Every level keeps the id. */
        public boolean includeId() {
            return true;
        }

        public boolean includeExtraIds() {
            return extraIds;
        }

        public boolean includeOtherProperties() {
            return full;
        }

        public boolean includeParent() {
            return full;
        }

        public boolean includeChildren() {
            return full;
        }

        public Minimization getParentMinimization() {
            switch (this) {
                case FULL:
                    return FULL;
                case FULL_EMBEDDING_PARENT_AND_CHILDREN:
                    return FULL_WITH_MINIMAL_LINK_IDS;
                default:
                    return MINIMAL_ID_ONLY;
            }
        }

        public Minimization getChildrenMinimization() {
            switch (this) {
                case FULL:
                    return FULL;
                case FULL_EMBEDDING_PARENT_AND_CHILDREN:
                    return FULL_WITH_MINIMAL_LINK_IDS;
                case FULL_EMBED_ONLY_CHILDREN:
                    return FULL_EMBED_ONLY_CHILDREN;
                default:
                    return MINIMAL_ID_ONLY;
            }
        }

        /** Whether an object minimized at this level is written in full where it is referred to. */
        public boolean serializeAsEmbeddedObject() {
            return full;
        }
    }

    private final Map<String, Class<?>> classesByPathName;

    private JsonLdObjectsMetaData(Map<String, Class<?>> classesByPathName) {
        this.classesByPathName = classesByPathName;
    }

    public static JsonLdObjectsMetaData getInstance(String packageName) {
        return getInstance(Collections.singletonList(packageName));
    }

    /**
     * Scans the given packages (not their subpackages) for classes, nested ones included, with
     * {@link JsonLdObjectInfo}.
     */
    public static JsonLdObjectsMetaData getInstance(Collection<String> packageNames) {
        Map<String, Class<?>> res = new HashMap<>();
        ClassLoader loader = JsonLdObjectsMetaData.class.getClassLoader();
        try {
            for (String packageName : packageNames) {
                for (String className : classNamesInPackage(loader, packageName)) {
                    Class<?> c = Class.forName(className, false, loader);
                    JsonLdObjectInfo info = c.getAnnotation(JsonLdObjectInfo.class);
                    if (info != null)
                        res.put(info.pathName(), c);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Could not scan the classpath for JSON-LD classes", e);
        }
        return new JsonLdObjectsMetaData(res);
    }

    private static List<String> classNamesInPackage(ClassLoader loader, String packageName) throws IOException {
        String path = packageName.replace('.', '/') + "/";
        List<String> res = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(path))) {
            if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith(path) && name.endsWith(".class") && name.indexOf('/', path.length()) < 0)
                            res.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                    }
                }
            } else if (url.getProtocol().equals("file")) {
                File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.isFile() && f.getName().endsWith(".class"))
                        res.add(packageName + "." + f.getName().substring(0, f.getName().length() - ".class".length()));
                }
            }
        }
        return res;
    }

    /**
     * Objects made by Jackson from a full JSON object are written in full again where they are
     * referred to.
     */
    public static boolean mustSerializeAsEmbeddedObjectForJacksonConstructor() {
        return true;
    }

    public static String getUrlObjectName(Class<? extends JsonLdObjectWithUri> objectClass) {
        return infoOf(objectClass).pathName();
    }

    public UriTool makeUriTool(String baseUrl, UriTool.ExtraUriGenerator extraUriGenerator) {
        return new UriTool(baseUrl, extraUriGenerator);
    }

    /**
     * The id in a URI such as BASE/testbedcategory/3, typed as the id of the class registered for
     * its pathName (the second-to-last path segment).
     */
    public Object getIdFromUri(URI uri) {
        String path = uri.getPath();
        if (path == null)
            throw new IllegalArgumentException("URI has no path: " + uri);
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        String[] parts = path.split("/");
        if (parts.length < 2)
            throw new IllegalArgumentException("URI has no object name and id: " + uri);
        String pathName = parts[parts.length - 2];
        Class<?> objectClass = classesByPathName.get(pathName);
        if (objectClass == null)
            throw new IllegalArgumentException("Unknown object name \"" + pathName + "\" in URI " + uri);
        return JsonLdObjectLinkDeserializer.uriToId(uri.toString(), idClassOf(objectClass), pathName);
    }

    static JsonLdObjectInfo infoOf(Class<?> objectClass) {
        JsonLdObjectInfo info = objectClass.getAnnotation(JsonLdObjectInfo.class);
        if (info == null)
            throw new IllegalArgumentException(objectClass.getName() + " has no @JsonLdObjectInfo");
        return info;
    }

    /**
     * The ID type argument of PrimaryIdObject&lt;ID&gt; in the superclasses of objectClass
     * (Object if it cannot be found).
     */
    static Class<?> idClassOf(Class<?> objectClass) {
        for (Class<?> c = objectClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) superType;
                if (pt.getRawType() == be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject.class
                        && pt.getActualTypeArguments()[0] instanceof Class)
                    return (Class<?>) pt.getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}

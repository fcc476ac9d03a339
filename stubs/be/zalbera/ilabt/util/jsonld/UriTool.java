// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.UriTool.
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Sets the "@id" URIs (base URL + pathName + "/" + id) of JSON-LD objects and builders, and of
 * everything they refer to through their Reference(List)Getter/Setter methods. Builders are changed
 * in place (and returned); immutable objects are rebuilt through their builder.
 */
public class UriTool {

    /**
     * Adds URIs other than "@id" (e.g. search URIs) to a builder, after the UriTool set the
     * builder's own URI. Called for every builder the UriTool handles.
     */
    public interface ExtraUriGenerator {
        void addExtraUris(UriTool uriTool, Object builder);
    }

    private final String baseUrl;
    private final ExtraUriGenerator extraUriGenerator;

    UriTool(String baseUrl, ExtraUriGenerator extraUriGenerator) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.extraUriGenerator = extraUriGenerator;
    }

    /**
     * The base URL, always ending with "/".
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * base URL + pathName of objectClass + "/" + idOrTail, the tail not encoded (it may hold more
     * path segments).
     */
    public URI getUriUsingFedmonObject(Class<?> objectClass, Object idOrTail) {
        return URI.create(baseUrl + JsonLdObjectsMetaData.infoOf(objectClass).pathName() + "/" + idOrTail);
    }

    public <T> T setUriRecursive(T objectOrBuilder) {
        return setUriRecursive(objectOrBuilder, false);
    }

    /**
     * A builder is changed in place and returned; an object with a builder class is rebuilt and the
     * new copy returned; anything else is returned as it is. The flag makes no difference.
     */
    public <T> T setUriRecursive(T objectOrBuilder, boolean flag) {
        return handle(objectOrBuilder, Collections.newSetFromMap(new IdentityHashMap<>()), true);
    }

    /**
     * Sets only the builder's own URI (and its extra URIs), not those of what it refers to. The
     * flag makes no difference.
     */
    public <B> B setBuilderUri(B builder, boolean flag) {
        return handle(builder, Collections.newSetFromMap(new IdentityHashMap<>()), false);
    }

    @SuppressWarnings("unchecked")
    private <T> T handle(T value, Set<Object> visited, boolean recursive) {
        if (value == null)
            return null;
        Class<?> c = value.getClass();
        JsonLdObjectsMetaData.JsonLdObjectBuilderInfo builderInfo = findAnnotation(c, JsonLdObjectsMetaData.JsonLdObjectBuilderInfo.class);
        if (builderInfo != null) {
            handleBuilder(value, findAnnotation(builderInfo.objectClass(), JsonLdObjectsMetaData.JsonLdObjectInfo.class), visited, recursive);
            return value;
        }
        JsonLdObjectsMetaData.JsonLdObjectInfo info = findAnnotation(c, JsonLdObjectsMetaData.JsonLdObjectInfo.class);
        if (info != null) {
            Object builder = newBuilder(info.builderClass(), value);
            Method create = builder == null ? null : findMethodOrNull(builder.getClass(), "create");
            if (create == null)
                return value;
            handleBuilder(builder, info, visited, recursive);
            return (T) invoke(builder, create);
        }
        return value;
    }

    private void handleBuilder(Object builder, JsonLdObjectsMetaData.JsonLdObjectInfo info, Set<Object> visited, boolean recursive) {
        if (!visited.add(builder))
            return;
        if (info != null)
            setOwnUri(builder, info);
        if (extraUriGenerator != null)
            extraUriGenerator.addExtraUris(this, builder);
        if (!recursive)
            return;

        for (Method getter : builder.getClass().getMethods()) {
            if (getter.isBridge())
                continue;
            JsonLdObjectsMetaData.ReferenceGetter ref = getter.getAnnotation(JsonLdObjectsMetaData.ReferenceGetter.class);
            if (ref != null) {
                Object value = invoke(builder, getter);
                if (value == null)
                    continue;
                if (ref.builderReference()) {
                    handle(value, visited, true);
                } else {
                    Object newValue = handle(value, visited, true);
                    if (newValue != value)
                        invoke(builder, findSetter(builder.getClass(), JsonLdObjectsMetaData.ReferenceSetter.class,
                                ref.objectClass(), ref.name()), newValue);
                }
            }
            JsonLdObjectsMetaData.ReferenceListGetter listRef = getter.getAnnotation(JsonLdObjectsMetaData.ReferenceListGetter.class);
            if (listRef != null) {
                Collection<?> values = (Collection<?>) invoke(builder, getter);
                if (values == null)
                    continue;
                if (listRef.builderReference()) {
                    for (Object value : values)
                        handle(value, visited, true);
                } else {
                    boolean changed = false;
                    List<Object> newValues = new ArrayList<>(values.size());
                    for (Object value : values) {
                        Object newValue = handle(value, visited, true);
                        changed |= newValue != value;
                        newValues.add(newValue);
                    }
                    if (changed)
                        invoke(builder, findSetter(builder.getClass(), JsonLdObjectsMetaData.ReferenceListSetter.class,
                                listRef.objectClass(), listRef.name()), newValues);
                }
            }
        }
    }

    private void setOwnUri(Object builder, JsonLdObjectsMetaData.JsonLdObjectInfo info) {
        if (info.uriType() == JsonLdObjectsMetaData.UriType.NONE || info.idType() == JsonLdObjectsMetaData.IdType.NONE)
            return;
        boolean foreign = info.idType() == JsonLdObjectsMetaData.IdType.FOREIGN;
        Object id = foreign ? getForeignId(builder, info.pathName()) : ((PrimaryIdObjectBuilder<?, ?, ?>) builder).getId();
        if (id == null)
            return;
        URI uri = URI.create(baseUrl + info.pathName() + "/" + encode(id.toString()));
        if (foreign)
            ((ForeignIdObjectBuilder<?, ?>) builder).setUri(uri);
        else
            ((PrimaryIdObjectBuilder<?, ?, ?>) builder).setUri(uri);
    }

    /**
     * The id of the single reference whose class has the longest pathName that begins this object's
     * pathName ("server" for "serverglimpse").
     */
    private Object getForeignId(Object builder, String pathName) {
        Object res = null;
        int bestLength = 0;
        for (Method getter : builder.getClass().getMethods()) {
            JsonLdObjectsMetaData.ReferenceGetter ref = getter.getAnnotation(JsonLdObjectsMetaData.ReferenceGetter.class);
            if (ref == null || getter.isBridge())
                continue;
            JsonLdObjectsMetaData.JsonLdObjectInfo refInfo = findAnnotation(ref.objectClass(), JsonLdObjectsMetaData.JsonLdObjectInfo.class);
            if (refInfo == null || !pathName.startsWith(refInfo.pathName()) || refInfo.pathName().length() < bestLength)
                continue;
            Object value = invoke(builder, getter);
            Object id = null;
            if (value instanceof PrimaryIdObject)
                id = ((PrimaryIdObject<?>) value).getId();
            else if (value instanceof PrimaryIdObjectBuilder)
                id = ((PrimaryIdObjectBuilder<?, ?, ?>) value).getId();
            if (id != null) {
                res = id;
                bestLength = refInfo.pathName().length();
            }
        }
        return res;
    }

    private static String encode(String id) {
        try {
            return URLEncoder.encode(id, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new builder from the object, through the builder's one-argument constructor taking the
     * object's class (or else a superclass of it); null if there is none.
     */
    private static Object newBuilder(Class<?> builderClass, Object object) {
        Constructor<?> found = null;
        for (Constructor<?> ctor : builderClass.getDeclaredConstructors()) {
            if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0].isAssignableFrom(object.getClass())
                    && (found == null || ctor.getParameterTypes()[0] == object.getClass()))
                found = ctor;
        }
        if (found == null)
            return null;
        try {
            found.setAccessible(true);
            return found.newInstance(object);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot make " + builderClass.getName() + " from " + object.getClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    private static Method findSetter(Class<?> builderClass, Class<? extends Annotation> annotationClass, Class<?> objectClass, String name) {
        for (Method m : builderClass.getMethods()) {
            Annotation a = m.getAnnotation(annotationClass);
            if (a == null || m.isBridge())
                continue;
            boolean matches;
            if (a instanceof JsonLdObjectsMetaData.ReferenceSetter) {
                JsonLdObjectsMetaData.ReferenceSetter s = (JsonLdObjectsMetaData.ReferenceSetter) a;
                matches = s.objectClass() == objectClass && s.name().equals(name) && !s.builderReference();
            } else {
                JsonLdObjectsMetaData.ReferenceListSetter s = (JsonLdObjectsMetaData.ReferenceListSetter) a;
                matches = s.objectClass() == objectClass && s.name().equals(name) && !s.builderReference();
            }
            if (matches)
                return m;
        }
        throw new IllegalStateException(builderClass.getName() + " has a reference getter for " + objectClass.getSimpleName()
                + " \"" + name + "\" but no matching setter");
    }

    private static Method findMethodOrNull(Class<?> c, String name) {
        try {
            return c.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(Object target, Method m, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + m, e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException)
            return (RuntimeException) cause;
        if (cause instanceof Error)
            throw (Error) cause;
        return new IllegalStateException(cause);
    }

    static <A extends Annotation> A findAnnotation(Class<?> c, Class<A> annotationClass) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            A a = c.getAnnotation(annotationClass);
            if (a != null)
                return a;
        }
        return null;
    }
}

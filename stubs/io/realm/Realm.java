// Stand-in for Realm's io.realm.Realm: an in-memory object store. The model objects themselves are stored, by
// class, once for the whole process, so every instance and thread sees the same objects; a transaction holds
// the one write lock.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Map<Class<?>, List<Object>> objects = new ConcurrentHashMap<>();
    static final RealmSchema schema = new RealmSchema();
    private static long schemaVersion = -1; // none until the store is first opened
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static void init(Context context) {
        if (defaultConfiguration == null)
            defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        open(defaultConfiguration);
        return new Realm();
    }

    /** Runs the configuration's migration when the store was last opened at an older schema version. */
    static synchronized void open(RealmConfiguration configuration) {
        // Unlike Realm, a newer version with no migration, or an older version, is accepted
        // without throwing.
        if (schemaVersion >= 0 && schemaVersion < configuration.schemaVersion && configuration.migration != null)
            configuration.migration.migrate(new DynamicRealm(), schemaVersion, configuration.schemaVersion);
        schemaVersion = configuration.schemaVersion;
    }

    /** Nothing to release: the objects stay in the process's store. */
    public void close() {
    }

    public void beginTransaction() {
        // Reentrant: a nested begin on one thread succeeds here; Realm throws.
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    /** A new stored object; its lists start empty, as a managed object's lists are never null. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        // Needs no write transaction, and allows a class with a primary key; Realm throws for
        // both.
        E object = newInstance(clazz);
        for (Field field : fields(clazz))
            if (field.getType() == RealmList.class && read(field, object) == null)
                write(field, object, new RealmList<>());
        objects.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<>()).add(object);
        return object;
    }

    /** A new stored object whose @PrimaryKey field holds the given value, which no stored object may hold. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = null;
        for (Field field : fields(clazz))
            if (field.isAnnotationPresent(PrimaryKey.class))
                key = field;
        if (key == null)
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has no primary key defined");
        for (Object stored : objects.getOrDefault(clazz, new ArrayList<>()))
            if (Objects.equals(read(key, stored), primaryKeyValue))
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKeyValue);
        E object = createObject(clazz);
        write(key, object, primaryKeyValue);
        return object;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        // A snapshot of what is stored now; Realm's results update live.
        return new RealmQuery<>(new ArrayList<>((List<E>) (List<?>) objects.getOrDefault(clazz, new ArrayList<>())));
    }

    /** A detached deep copy: linked objects and lists are copied too. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return (E) copy(realmObject, new IdentityHashMap<>());
    }

    public void deleteAll() {
        // Needs no write transaction here; Realm throws outside one.
        objects.clear();
    }

    /** Removes the object from the store and from every list a stored object holds. */
    static void delete(Object object) {
        for (List<Object> stored : objects.values()) {
            stored.removeIf(o -> o == object);
            for (Object holder : stored)
                for (Field field : fields(holder.getClass()))
                    if (field.getType() == RealmList.class && read(field, holder) != null)
                        ((RealmList<?>) read(field, holder)).removeIf(o -> o == object);
        }
    }

    private static Object copy(Object value, Map<Object, Object> copies) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value)
                list.add(copy(element, copies));
            return list;
        }
        if (!(value instanceof RealmModel))
            return value;
        if (copies.containsKey(value))
            return copies.get(value);
        Object copy = newInstance(value.getClass());
        copies.put(value, copy);
        for (Field field : fields(value.getClass()))
            write(field, copy, copy(read(field, value), copies));
        return copy;
    }

    /** The value of the object's field of that name, for queries. */
    static Object value(Object object, String fieldName) {
        for (Field field : fields(object.getClass()))
            if (field.getName().equals(fieldName))
                return read(field, object);
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in "
                + object.getClass().getSimpleName());
    }

    /** The persisted fields: the declared non-static fields of the model class and its superclasses. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
        return fields;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

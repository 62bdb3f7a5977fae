// Stands in for Realm's Java API (io.realm.Realm): an in-memory store per realm file, kept for the life of the process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmFileException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are plain Java objects: the stored object is the live object that queries return. Stores are
 * keyed by file path (files dir + name) and live as long as the process.
 */
public class Realm {
    static File filesDir;

    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * Each call builds a new Realm over the shared store, while Realm caches one reference-counted
     * instance per thread. Any version difference, lower as well as higher, leads to deletion or
     * migration here, whereas Realm rejects a lower schema version with IllegalArgumentException.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = open(configuration);
        if (store == null) {
            store = new Store(configuration);
            STORES.put(configuration.path, store);
        } else if (store.version != configuration.schemaVersion) {
            if (configuration.deleteIfMigrationNeeded) {
                deleteRealm(configuration);
                return getInstance(configuration);
            }
            if (configuration.migration == null) {
                // Realm throws RealmMigrationNeededException in this case; the stub throws
                // IllegalStateException instead.
                throw new IllegalStateException("Migration is required: " + configuration.path);
            }
            configuration.migration.migrate(new DynamicRealm(store), store.version, configuration.schemaVersion);
            store.version = configuration.schemaVersion;
        }
        return new Realm(store);
    }

    /** The store of an existing file, or null; a key other than the one it was written with fails. */
    static synchronized Store open(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.path);
        if (store != null && !Arrays.equals(store.key, configuration.key)) {
            throw new RealmFileException("Unable to open a realm at path '" + configuration.path
                    + "': Realm file decryption failed.");
        }
        return store;
    }

    /**
     * Open instances do not block deletion here, unlike Realm, which throws IllegalStateException.
     * Those instances keep the removed store, and a later getInstance gets a new, empty one.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        Store store = STORES.remove(configuration.path);
        if (store == null) {
            return false;
        }
        for (List<RealmModel> table : store.tables.values()) {
            for (RealmModel object : table) {
                invalidate(object);
            }
        }
        return true;
    }

    /**
     * Does nothing and always returns true, while Realm rewrites the file to reclaim space and
     * returns false when that fails.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return true;
    }

    public void beginTransaction() {
        checkOpen();
        if (store.savedTables != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.savedTables = null;
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.restore();
    }

    public boolean isInTransaction() {
        return store.savedTables != null;
    }

    /** An unmanaged copy: the object's values, with each list copied into a list of its own. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Referenced objects, including those inside copied lists, are shared with the stored ones
        // rather than deep-copied as Realm does. Unmanaged or deleted objects are copied too,
        // where Realm rejects them.
        checkOpen();
        E copy = newInstance((Class<E>) object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                list.addAll((RealmList<?>) value);
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    public void close() {
        if (!closed && store.savedTables != null) {
            cancelTransaction();
        }
        closed = true;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        // The query works on a copy of the table taken now, so objects added after this call never
        // reach it, whereas Realm evaluates the query when findFirst runs.
        return new RealmQuery<>(clazz, new ArrayList<>((List<E>) store.table(clazz)));
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        if (primaryKey(clazz) != null) {
            throw new RealmException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        return add(clazz, null, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field primaryKey = primaryKey(clazz);
        if (primaryKey == null) {
            throw new RealmException("'" + clazz.getSimpleName() + "' has no primary key defined, use 'createObject(Class<E>)' instead.");
        }
        return add(clazz, primaryKey, primaryKeyValue);
    }

    /** Stores the object, or copies its values into the stored object with the same primary key. */
    public void insertOrUpdate(RealmModel object) {
        // When its key is new, the passed object itself becomes the stored one, while Realm copies
        // it in and leaves it unmanaged. An existing match takes its values, with nested objects
        // shared.
        checkOpen();
        checkInTransaction();
        Field primaryKey = primaryKey(object.getClass());
        RealmModel stored = primaryKey != null ? find(object.getClass(), primaryKey, get(primaryKey, object)) : null;
        if (stored == null) {
            store.table(object.getClass()).add(object);
        } else if (stored != object) {
            for (Field field : fields(object.getClass())) {
                Object value = get(field, object);
                Object current = get(field, stored);
                if (value instanceof RealmList && current instanceof RealmList && value != current) {
                    replaceContents((RealmList<?>) current, (List<?>) value);
                } else {
                    set(field, stored, value);
                }
            }
        }
    }

    private <E extends RealmModel> E add(Class<E> clazz, Field primaryKey, Object primaryKeyValue) {
        checkOpen();
        checkInTransaction();
        if (primaryKey != null && find(clazz, primaryKey, primaryKeyValue) != null) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKeyValue + " .");
        }
        E object = newInstance(clazz);
        if (primaryKey != null) {
            set(primaryKey, object, primaryKeyValue);
        }
        // A managed object's list is never null.
        for (Field field : fields(clazz)) {
            if (field.getType() == RealmList.class && get(field, object) == null) {
                set(field, object, new RealmList<>());
            }
        }
        store.table(clazz).add(object);
        return object;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    private RealmModel find(Class<?> clazz, Field field, Object value) {
        for (RealmModel object : store.table(clazz)) {
            if (same(get(field, object), value)) {
                return object;
            }
        }
        return null;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (store.savedTables == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Stored fields: the non-static, non-transient fields of the model class and its superclasses. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in '" + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Equality of stored values; numbers compare by value whatever their boxed type. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private static void invalidate(Object object) {
        if (object instanceof RealmObject) {
            ((RealmObject) object).deleted = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static void replaceContents(RealmList<?> list, List<?> contents) {
        List<Object> copy = new ArrayList<>(contents);
        list.clear();
        ((RealmList<Object>) list).addAll(copy);
    }

    /** One realm file's data. */
    static final class Store {
        final byte[] key;
        long version;
        final RealmSchema schema = new RealmSchema();
        final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();

        /** The state at beginTransaction, put back by restore; savedTables is null outside a transaction. */
        Map<Class<?>, List<RealmModel>> savedTables;
        private IdentityHashMap<Object, Object[]> savedFields;
        private IdentityHashMap<RealmList<?>, List<?>> savedLists;

        Store(RealmConfiguration configuration) {
            key = configuration.key;
            version = configuration.schemaVersion;
            for (Class<?> clazz : configuration.modelClasses) {
                RealmObjectSchema objectSchema = schema.create(clazz.getSimpleName());
                for (Field field : fields(clazz)) {
                    objectSchema.addField(field.getName(), field.getType());
                }
            }
        }

        List<RealmModel> table(Class<?> clazz) {
            List<RealmModel> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        void snapshot() {
            savedTables = new HashMap<>();
            savedFields = new IdentityHashMap<>();
            savedLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmModel object : entry.getValue()) {
                    save(object);
                }
            }
        }

        /** Copies the values of an object, and of the objects and lists it reaches. */
        private void save(Object value) {
            if (value instanceof RealmList && !savedLists.containsKey(value)) {
                RealmList<?> list = (RealmList<?>) value;
                savedLists.put(list, new ArrayList<>(list));
                for (Object element : list) {
                    save(element);
                }
            } else if (value instanceof RealmModel && !savedFields.containsKey(value)) {
                List<Field> fields = fields(value.getClass());
                Object[] values = new Object[fields.size()];
                savedFields.put(value, values);
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), value);
                    save(values[i]);
                }
            }
        }

        /** Puts the saved values back into the same live objects; objects created since become invalid. */
        void restore() {
            for (Map.Entry<Object, Object[]> entry : savedFields.entrySet()) {
                List<Field> fields = fields(entry.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), entry.getKey(), entry.getValue()[i]);
                }
            }
            for (Map.Entry<RealmList<?>, List<?>> entry : savedLists.entrySet()) {
                replaceContents(entry.getKey(), entry.getValue());
            }
            for (List<RealmModel> table : tables.values()) {
                for (RealmModel object : table) {
                    if (!savedFields.containsKey(object)) {
                        invalidate(object);
                    }
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            savedTables = null;
        }
    }
}

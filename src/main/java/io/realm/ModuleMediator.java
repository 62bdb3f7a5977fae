/*
 * Routes each per-class persistence operation for six model classes to the matching static method
 * on that class's proxy type: Tokbox, Payment, Visit, MedicalHistory, Profile and RealmFileEntry.
 * The dispatch methods first work out the model class, either from the given Class or, for an
 * object, by taking the superclass when it is a proxy. They then walk an equals chain in the same
 * fixed order, and a class outside the six ends in the exception from
 * getMissingProxyClassException. The only state outside a single call is the fixed MODEL_CLASSES
 * set and, in newInstance, the object context that is filled and cleared around proxy
 * construction.
 */
package io.realm;

import android.util.JsonReader;

import com.torsalia.urbani.model.realm.MedicalHistory;
import com.torsalia.urbani.model.realm.Payment;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.model.realm.Visit;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every dispatch method below matches with Class.equals, so only the exact model class is routed.
 * A subclass of a model class matches no branch and falls through to the missing-proxy exception.
 */
@RealmModule
class ModuleMediator extends RealmProxyMediator {

    /**
     * Fixed set of the six model classes, built once in the static block. It is wrapped
     * unmodifiable so callers of getModelClasses cannot add or remove entries.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Capacity 6 becomes a table of 8 buckets with a resize threshold of 6 at the default 0.75
        // load factor, so the six adds below fit without rehashing.
        Set<Class<? extends RealmModel>> set = new HashSet<>(6);
        set.add(Tokbox.class);
        set.add(Payment.class);
        set.add(Visit.class);
        set.add(MedicalHistory.class);
        set.add(Profile.class);
        set.add(RealmFileEntry.class);
        MODEL_CLASSES = Collections.unmodifiableSet(set);
    }

    /**
     * Builds a new map on each call, pairing each of the six model classes with the schema its
     * proxy expects. Unlike MODEL_CLASSES, this map is mutable and is not cached.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(6);
        infoMap.put(Tokbox.class, TokboxRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Payment.class, PaymentRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Visit.class, VisitRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(MedicalHistory.class, MedicalHistoryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(Profile.class, ProfileRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(RealmFileEntry.class, RealmFileEntryRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Returns the column info the matching proxy builds from the given schema. checkClass runs
     * before the equals chain, and a class not among the six reaches the final else and throws.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        checkClass(clazz);

        if (clazz.equals(Tokbox.class)) {
            return TokboxRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Payment.class)) {
            return PaymentRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Visit.class)) {
            return VisitRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(MedicalHistory.class)) {
            return MedicalHistoryRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Profile.class)) {
            return ProfileRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(RealmFileEntry.class)) {
            return RealmFileEntryRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached for any class not among the six; the same fallback ends every dispatch chain
            // in this class.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Uses the same dispatch as createColumnInfo, returning the field-name list the matching proxy
     * reports for the class.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(Tokbox.class)) {
            return TokboxRealmProxy.getFieldNames();
        } else if (clazz.equals(Payment.class)) {
            return PaymentRealmProxy.getFieldNames();
        } else if (clazz.equals(Visit.class)) {
            return VisitRealmProxy.getFieldNames();
        } else if (clazz.equals(MedicalHistory.class)) {
            return MedicalHistoryRealmProxy.getFieldNames();
        } else if (clazz.equals(Profile.class)) {
            return ProfileRealmProxy.getFieldNames();
        } else if (clazz.equals(RealmFileEntry.class)) {
            return RealmFileEntryRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * For example, MedicalHistory.class fails the first three equals tests, matches the fourth
     * branch and returns MedicalHistoryRealmProxy.getSimpleClassName().
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(Tokbox.class)) {
            return TokboxRealmProxy.getSimpleClassName();
        } else if (clazz.equals(Payment.class)) {
            return PaymentRealmProxy.getSimpleClassName();
        } else if (clazz.equals(Visit.class)) {
            return VisitRealmProxy.getSimpleClassName();
        } else if (clazz.equals(MedicalHistory.class)) {
            return MedicalHistoryRealmProxy.getSimpleClassName();
        } else if (clazz.equals(Profile.class)) {
            return ProfileRealmProxy.getSimpleClassName();
        } else if (clazz.equals(RealmFileEntry.class)) {
            return RealmFileEntryRealmProxy.getSimpleClassName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Constructs a proxy of the requested class for an existing row. The proxy constructors called
     * here take no arguments, so the realm, row, column info, default-value flag and excluded
     * fields are supplied only through the object context.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz,
                                                Object baseRealm,
                                                Row row,
                                                ColumnInfo columnInfo,
                                                boolean acceptDefaultValue,
                                                List<String> excludeFields) {
        // One context object is fetched once and used for both the set and the clear, so the clear
        // always targets the same context that was filled.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before any proxy is constructed, since the constructor calls
            // below pass nothing. baseRealm arrives as Object and is cast to BaseRealm here, so
            // any other type throws ClassCastException.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(Tokbox.class)) {
                return clazz.cast(new TokboxRealmProxy());
            } else if (clazz.equals(Payment.class)) {
                return clazz.cast(new PaymentRealmProxy());
            } else if (clazz.equals(Visit.class)) {
                return clazz.cast(new VisitRealmProxy());
            } else if (clazz.equals(MedicalHistory.class)) {
                return clazz.cast(new MedicalHistoryRealmProxy());
            } else if (clazz.equals(Profile.class)) {
                return clazz.cast(new ProfileRealmProxy());
            } else if (clazz.equals(RealmFileEntry.class)) {
                return clazz.cast(new RealmFileEntryRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally runs whether construction succeeds, checkClass fails or the
            // class is unknown, so the row and realm of this call are not left in the context for
            // the next newInstance.
            objectContext.clear();
        }
    }

    /**
     * Returns the same unmodifiable set on every call, not a copy.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Passes obj, the update flag and the caller's cache unchanged to the matching proxy's
     * copyOrUpdate, then casts the result back to the model type. No checkClass runs here, so an
     * unrouted class surfaces only through the final else.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // For example, a proxy object whose superclass is Payment resolves to Payment, and a plain
        // Payment instance resolves to Payment itself, so both take the Payment branch.
        if (clazz.equals(Tokbox.class)) {
            return clazz.cast(TokboxRealmProxy.copyOrUpdate(realm, (Tokbox) obj, update, cache));
        } else if (clazz.equals(Payment.class)) {
            return clazz.cast(PaymentRealmProxy.copyOrUpdate(realm, (Payment) obj, update, cache));
        } else if (clazz.equals(Visit.class)) {
            return clazz.cast(VisitRealmProxy.copyOrUpdate(realm, (Visit) obj, update, cache));
        } else if (clazz.equals(MedicalHistory.class)) {
            return clazz.cast(MedicalHistoryRealmProxy.copyOrUpdate(realm, (MedicalHistory) obj, update, cache));
        } else if (clazz.equals(Profile.class)) {
            return clazz.cast(ProfileRealmProxy.copyOrUpdate(realm, (Profile) obj, update, cache));
        } else if (clazz.equals(RealmFileEntry.class)) {
            return clazz.cast(RealmFileEntryRealmProxy.copyOrUpdate(realm, (RealmFileEntry) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Routes a single object to its proxy's insert with the caller's cache map passed through
     * unchanged. The class is resolved as in copyOrUpdate, and nothing is returned.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(Tokbox.class)) {
            TokboxRealmProxy.insert(realm, (Tokbox) object, cache);
        } else if (clazz.equals(Payment.class)) {
            PaymentRealmProxy.insert(realm, (Payment) object, cache);
        } else if (clazz.equals(Visit.class)) {
            VisitRealmProxy.insert(realm, (Visit) object, cache);
        } else if (clazz.equals(MedicalHistory.class)) {
            MedicalHistoryRealmProxy.insert(realm, (MedicalHistory) object, cache);
        } else if (clazz.equals(Profile.class)) {
            ProfileRealmProxy.insert(realm, (Profile) object, cache);
        } else if (clazz.equals(RealmFileEntry.class)) {
            RealmFileEntryRealmProxy.insert(realm, (RealmFileEntry) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection using one class for every element. The class of the first element
     * picks the proxy, and all remaining elements go to that proxy's iterator overload. An empty
     * collection does nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, is created per call and shared by the first insert
        // and the batch insert of the rest.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            if (clazz.equals(Tokbox.class)) {
                TokboxRealmProxy.insert(realm, (Tokbox) object, cache);
            } else if (clazz.equals(Payment.class)) {
                PaymentRealmProxy.insert(realm, (Payment) object, cache);
            } else if (clazz.equals(Visit.class)) {
                VisitRealmProxy.insert(realm, (Visit) object, cache);
            } else if (clazz.equals(MedicalHistory.class)) {
                MedicalHistoryRealmProxy.insert(realm, (MedicalHistory) object, cache);
            } else if (clazz.equals(Profile.class)) {
                ProfileRealmProxy.insert(realm, (Profile) object, cache);
            } else if (clazz.equals(RealmFileEntry.class)) {
                RealmFileEntryRealmProxy.insert(realm, (RealmFileEntry) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The iterator has already moved past the first element, so the batch overload
            // receives only the remaining ones and the first is not inserted twice. With a
            // one-element collection, this block is skipped.
            if (iterator.hasNext()) {
                if (clazz.equals(Tokbox.class)) {
                    TokboxRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Payment.class)) {
                    PaymentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Visit.class)) {
                    VisitRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(MedicalHistory.class)) {
                    MedicalHistoryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(Profile.class)) {
                    ProfileRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(RealmFileEntry.class)) {
                    RealmFileEntryRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Single-object counterpart of the collection insertOrUpdate. It resolves the class the same
     * way as insert and forwards the caller's cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (obj instanceof RealmObjectProxy) ? (Class<RealmModel>) obj.getClass().getSuperclass() : (Class<RealmModel>) obj.getClass();

        if (clazz.equals(Tokbox.class)) {
            TokboxRealmProxy.insertOrUpdate(realm, (Tokbox) obj, cache);
        } else if (clazz.equals(Payment.class)) {
            PaymentRealmProxy.insertOrUpdate(realm, (Payment) obj, cache);
        } else if (clazz.equals(Visit.class)) {
            VisitRealmProxy.insertOrUpdate(realm, (Visit) obj, cache);
        } else if (clazz.equals(MedicalHistory.class)) {
            MedicalHistoryRealmProxy.insertOrUpdate(realm, (MedicalHistory) obj, cache);
        } else if (clazz.equals(Profile.class)) {
            ProfileRealmProxy.insertOrUpdate(realm, (Profile) obj, cache);
        } else if (clazz.equals(RealmFileEntry.class)) {
            RealmFileEntryRealmProxy.insertOrUpdate(realm, (RealmFileEntry) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Mirrors the collection insert, but every call goes to insertOrUpdate. For example, a list of
     * three Visit objects yields one single-object call for the first and one iterator call
     * covering the last two, both with the same cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // As in insert, this cache lives only for this call, so nothing carries over from one
        // collection to the next.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            if (clazz.equals(Tokbox.class)) {
                TokboxRealmProxy.insertOrUpdate(realm, (Tokbox) object, cache);
            } else if (clazz.equals(Payment.class)) {
                PaymentRealmProxy.insertOrUpdate(realm, (Payment) object, cache);
            } else if (clazz.equals(Visit.class)) {
                VisitRealmProxy.insertOrUpdate(realm, (Visit) object, cache);
            } else if (clazz.equals(MedicalHistory.class)) {
                MedicalHistoryRealmProxy.insertOrUpdate(realm, (MedicalHistory) object, cache);
            } else if (clazz.equals(Profile.class)) {
                ProfileRealmProxy.insertOrUpdate(realm, (Profile) object, cache);
            } else if (clazz.equals(RealmFileEntry.class)) {
                RealmFileEntryRealmProxy.insertOrUpdate(realm, (RealmFileEntry) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {
                if (clazz.equals(Tokbox.class)) {
                    TokboxRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Payment.class)) {
                    PaymentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Visit.class)) {
                    VisitRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(MedicalHistory.class)) {
                    MedicalHistoryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(Profile.class)) {
                    ProfileRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(RealmFileEntry.class)) {
                    RealmFileEntryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Checks the class, then lets the matching proxy create or update an object from json with
     * update passed through. A JSONException from the proxy propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(Tokbox.class)) {
            return clazz.cast(TokboxRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Payment.class)) {
            return clazz.cast(PaymentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Visit.class)) {
            return clazz.cast(VisitRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(MedicalHistory.class)) {
            return clazz.cast(MedicalHistoryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(Profile.class)) {
            return clazz.cast(ProfileRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RealmFileEntry.class)) {
            return clazz.cast(RealmFileEntryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Hands the JsonReader as is to the matching proxy's createUsingJsonStream; an IOException
     * from reading propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(Tokbox.class)) {
            return clazz.cast(TokboxRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Payment.class)) {
            return clazz.cast(PaymentRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Visit.class)) {
            return clazz.cast(VisitRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(MedicalHistory.class)) {
            return clazz.cast(MedicalHistoryRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(Profile.class)) {
            return clazz.cast(ProfileRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RealmFileEntry.class)) {
            return clazz.cast(RealmFileEntryRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Starts the copy at depth 0, with maxDepth and the cache passed through to the proxy. No
     * checkClass runs, and the class is always taken as the object's superclass, so the object
     * must be a proxy. A plain model instance would resolve to its own superclass, match no branch
     * and throw.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is a generated proxy, so its superclass is the model class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(Tokbox.class)) {
            return clazz.cast(TokboxRealmProxy.createDetachedCopy((Tokbox) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Payment.class)) {
            return clazz.cast(PaymentRealmProxy.createDetachedCopy((Payment) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Visit.class)) {
            return clazz.cast(VisitRealmProxy.createDetachedCopy((Visit) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(MedicalHistory.class)) {
            return clazz.cast(MedicalHistoryRealmProxy.createDetachedCopy((MedicalHistory) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Profile.class)) {
            return clazz.cast(ProfileRealmProxy.createDetachedCopy((Profile) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(RealmFileEntry.class)) {
            return clazz.cast(RealmFileEntryRealmProxy.createDetachedCopy((RealmFileEntry) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns true regardless of the model classes or any argument.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}

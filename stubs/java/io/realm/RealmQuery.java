// Stands in for Realm's Java API (io.realm.RealmQuery): filters the stored objects of one class.
package io.realm;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<E> rows;

    RealmQuery(Class<E> clazz, List<E> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    /**
     * Removes rows at once from the snapshot taken by where, rather than when findFirst runs.
     */
    public RealmQuery<E> equalTo(String fieldName, Long value) {
        Field field = Realm.field(clazz, fieldName);
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            if (!Realm.same(Realm.get(field, it.next()), value)) {
                it.remove();
            }
        }
        return this;
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}

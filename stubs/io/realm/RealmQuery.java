// Stand-in for Realm's io.realm.RealmQuery: filters and sorts the stored objects of one class, reading their
// fields by name.
package io.realm;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, value);
    }

    private RealmQuery<E> filter(String fieldName, Object value) {
        objects.removeIf(object -> !Objects.equals(Realm.value(object, fieldName), value));
        return this;
    }

    /** Ascending by the field, nulls first. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName) {
        Comparator<Comparable<Object>> order = Comparator.nullsFirst(Comparator.naturalOrder());
        objects.sort((a, b) -> order.compare((Comparable<Object>) Realm.value(a, fieldName),
                (Comparable<Object>) Realm.value(b, fieldName)));
        return this;
    }

    /** The first match, or null. */
    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(objects);
        return results;
    }
}

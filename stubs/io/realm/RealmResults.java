// Stand-in for Realm's io.realm.RealmResults: the objects a query found, as a plain list taken when the query
// ran.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    RealmResults() {
    }

    /** A sorted copy, ascending by the field, nulls first. */
    public RealmResults<E> sort(String fieldName) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        sortBy(sorted, fieldName);
        return sorted;
    }

    @SuppressWarnings("unchecked")
    static <E> void sortBy(List<E> objects, String fieldName) {
        Comparator<Comparable<Object>> order = Comparator.nullsFirst(Comparator.naturalOrder());
        objects.sort((a, b) -> order.compare((Comparable<Object>) Realm.value(a, fieldName),
                (Comparable<Object>) Realm.value(b, fieldName)));
    }
}

/*
 * Value object that pairs an ordered Realm collection with the change set for its latest change;
 * equality and hashing cover both parts.
 */
package io.realm.rx;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollection;

public class CollectionChange<E extends OrderedRealmCollection>
{
    private final E collection;
    private final OrderedCollectionChangeSet changeSet;

    public CollectionChange(E collection, OrderedCollectionChangeSet changeSet) {
        this.collection = collection;
        this.changeSet = changeSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals a CollectionChange.
        if (o == null || CollectionChange.class != o.getClass()) return false;

        CollectionChange that = (CollectionChange) o;

        // collection is dereferenced directly and must be non-null, while a null changeSet equals
        // only another null one.
        return collection.equals(that.collection)
                && (changeSet != null ? changeSet.equals(that.changeSet) : that.changeSet == null);
    }

    @Override
    public int hashCode() {
        int result = collection.hashCode();
        // Example of the 31-multiplier combination: a collection hash of 5 and a null changeSet
        // give 31*5+0 = 155.
        result = 31 * result + (changeSet != null ? changeSet.hashCode() : 0);
        return result;
    }
}

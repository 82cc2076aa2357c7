/*
 * Value object that pairs a Realm model object with the change set for its latest change;
 * equality, hashing and the text form all cover both parts.
 */
package io.realm.rx;

import io.realm.ObjectChangeSet;
import io.realm.RealmModel;

public class ObjectChange<E extends RealmModel>
{
    private final E object;
    private final ObjectChangeSet changeSet;

    public ObjectChange(E object, ObjectChangeSet changeSet) {
        this.object = object;
        this.changeSet = changeSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals an ObjectChange.
        if (o == null || ObjectChange.class != o.getClass()) return false;

        ObjectChange that = (ObjectChange) o;

        // object must be non-null here, while two null change sets count as equal.
        return object.equals(that.object) && (changeSet != null ? changeSet.equals(that.changeSet) : that.changeSet == null);

    }

    @Override
    public int hashCode() {
        int result = object.hashCode();
        // Uses the same 31-based combination as equals' fields, so equal instances hash alike; a
        // null changeSet adds 0.
        result = 31 * result + (changeSet != null ? changeSet.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ObjectChange{" +
                "object=" + object +
                ", changeset=" + changeSet +
                '}';
    }
}

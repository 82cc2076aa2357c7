// Stand-in for Realm's io.realm.ObjectChangeSet, which io.realm.rx.ObjectChange only holds and compares.
package io.realm;

public interface ObjectChangeSet {
}

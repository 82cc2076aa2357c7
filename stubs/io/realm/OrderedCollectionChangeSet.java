// Stand-in for Realm's io.realm.OrderedCollectionChangeSet, which io.realm.rx.CollectionChange only holds and
// compares.
package io.realm;

public interface OrderedCollectionChangeSet {
}

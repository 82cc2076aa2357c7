// Stand-in for Realm's io.realm.RealmResults: the objects a query found, as a plain list taken when the query
// ran.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    RealmResults() {
    }
}

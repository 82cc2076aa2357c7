// Stand-in for Realm's io.realm.RealmList: a plain list, held by model fields. Deleting an object drops it from
// every list of the stored objects (see Realm.delete).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
}

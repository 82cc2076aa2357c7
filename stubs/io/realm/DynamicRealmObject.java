// Stand-in for Realm's io.realm.DynamicRealmObject, named by io.realm.rx.RxObservableFactory only.
package io.realm;

public class DynamicRealmObject extends RealmObject {
}

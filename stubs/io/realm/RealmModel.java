// Stand-in for Realm's io.realm.RealmModel: the marker interface of every model class.
package io.realm;

public interface RealmModel {
}

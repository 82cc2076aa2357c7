// Stand-in for Realm's io.realm.RealmObject: the base class of the models, whose instances the stand-in
// stores as they are.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}

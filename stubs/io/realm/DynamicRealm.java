// Stand-in for Realm's io.realm.DynamicRealm: the store seen through its schema, as a migration sees it.
package io.realm;

public class DynamicRealm {

    DynamicRealm() {
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        Realm.open(configuration);
        return new DynamicRealm();
    }

    public RealmSchema getSchema() {
        return Realm.schema;
    }
}

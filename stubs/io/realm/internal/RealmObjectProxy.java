// Stand-in for Realm's io.realm.internal.RealmObjectProxy, the interface of generated managed proxies. The
// stand-in stores the model objects themselves, so no object implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}

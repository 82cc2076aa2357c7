/*
 * Declares how Realm instances, single objects, lists and query results become RxJava streams,
 * with every operation overloaded for a typed Realm and a DynamicRealm. The Flowable methods are
 * typed to emit the watched value itself. The Observable methods instead emit ObjectChange or
 * CollectionChange wrappers, which pair that value with the change set describing what changed.
 */
package io.realm.rx;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmResults;

public interface RxObservableFactory {

    <E extends RealmModel> Flowable<E> objectOf(Realm realm, E realmObject);

    /**
     * The dynamic form takes and emits DynamicRealmObject, since a DynamicRealm gives objects
     * without a model class.
     */
    Flowable<DynamicRealmObject> objectOf(DynamicRealm realm, DynamicRealmObject dynamicRealmObject);

    /**
     * Emits the Realm instance itself rather than any object or collection inside it.
     */
    Flowable<Realm> realmOf(Realm realm);

    Flowable<DynamicRealm> realmOf(DynamicRealm realm);

    <E> Flowable<RealmList<E>> listOf(Realm realm, RealmList<E> list);

    <E> Flowable<RealmList<E>> listOf(DynamicRealm realm, RealmList<E> list);

    <E> Flowable<RealmResults<E>> resultsOf(Realm realm, RealmResults<E> realmResults);

    <E> Flowable<RealmResults<E>> resultsOf(DynamicRealm realm, RealmResults<E> realmResults);

    <E extends RealmModel> Observable<ObjectChange<E>> objectChangesFrom(Realm realm, E realmObject);

    /**
     * Like the typed overload it emits ObjectChange, here holding a DynamicRealmObject.
     */
    public Observable<ObjectChange<DynamicRealmObject>> objectChangesFrom(DynamicRealm realm, DynamicRealmObject dynamicRealmObject);

    <E> Observable<CollectionChange<RealmList<E>>> changesFrom(Realm realm, RealmList<E> list);

    <E> Observable<CollectionChange<RealmList<E>>> changesFrom(DynamicRealm realm, RealmList<E> list);

    <E> Observable<CollectionChange<RealmResults<E>>> changesFrom(Realm realm, RealmResults<E> results);

    <E> Observable<CollectionChange<RealmResults<E>>> changesFrom(DynamicRealm realm, RealmResults<E> results);
}

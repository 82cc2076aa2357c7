package io.realm.holder;

/**
 * Marker interface of the value holders; it declares no members.
 */
public interface Holder
{
}

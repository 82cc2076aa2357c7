package io.realm.holder;

public class BooleanHolder implements Holder
{
    /**
     * Throws NullPointerException for null. The value itself is not kept.
     */
    public BooleanHolder(Boolean value) {
        // unboxing rejects a null value
        value.booleanValue();
    }
}

/*
 * Bridges RxJava's success Consumer to a Kotlin one-argument function, forwarding each emitted
 * response object unchanged to the caller's handler.
 */
package app.analytics.api;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

final class SuccessConsumer<T> implements Consumer<Object> {
    final Function1 onSuccess;

    SuccessConsumer(Function1 onSuccess) {
        this.onSuccess = onSuccess;
    }

    @Override
    public final void accept(Object result) {
        this.onSuccess.invoke(result);
    }
}

/*
 * Bridges RxJava's error Consumer to a Kotlin one-argument function, so the caller's error handler
 * receives the Throwable.
 */
package app.analytics.api;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

final class ErrorConsumer<T> implements Consumer<Throwable> {
    final Function1 onError;

    ErrorConsumer(Function1 onError) {
        this.onError = onError;
    }

    @Override
    public final void accept(Throwable error) {
        this.onError.invoke(error);
    }
}

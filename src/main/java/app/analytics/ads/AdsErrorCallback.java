/*
 * Adapts a failed ad request to the two-argument ads callback by passing a null list together with
 * the error.
 */
package app.analytics.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class AdsErrorCallback extends Lambda<Unit> implements Function1<Throwable, Unit> {
    final Function2 callback;

    AdsErrorCallback(Function2 callback) {
        super(1);
        this.callback = callback;
    }

    public final void handleError(Throwable error) {
        // The null first argument is how the caller tells a failure from a success.
        this.callback.invoke(null, error);
    }

    @Override
    public Unit invoke(Throwable error) {
        handleError(error);
        return Unit.INSTANCE;
    }
}

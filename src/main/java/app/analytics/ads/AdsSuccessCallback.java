/*
 * Adapts a successful ad request to the two-argument ads callback by passing a new list holding
 * only the Ad elements, with a null error.
 */
package app.analytics.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class AdsSuccessCallback extends Lambda<Unit> implements Function1<Object, Unit> {
    final Function2 callback;

    AdsSuccessCallback(Function2 callback) {
        super(1);
        this.callback = callback;
    }

    public final void handleResult(Object result) {
        // Keeps only the ads from the response list
        if (result instanceof List) {
            Iterable<?> results = (Iterable<?>) result;
            Collection<Object> ads = new ArrayList<>();
            for (Object element : results) {
                // Nulls and non-Ad elements are dropped. For example, [ad1, null, ad2] yields
                // [ad1, ad2].
                if (element instanceof Ad) {
                    ads.add(element);
                }
            }
            this.callback.invoke(ads, null);
        }
    }

    @Override
    public Unit invoke(Object result) {
        handleResult(result);
        return Unit.INSTANCE;
    }
}

/*
 * A Kotlin one-argument function that receives errors raised while posting analytics and writes
 * them to the Android log as warnings.
 */
package app.analytics;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Logs errors that happen while posting analytics events.
 */
final class ErrorLogger extends Lambda<Unit> implements Function1<Throwable, Unit> {
    public static final ErrorLogger instance = new ErrorLogger();

    ErrorLogger() {
        // Arity 1 tells the Kotlin runtime that this lambda takes one argument.
        super(1);
    }

    public final void logError(Throwable error) {
        // A null error logs nothing. An error with no localized message logs the fixed generic
        // text below instead.
        if (error != null) {
            String message = error.getLocalizedMessage();
            if (message != null) {
                Log.w("KestrelAnalytics", message);
                return;
            }
            Log.w("KestrelAnalytics", "An error occured while posting the analytics");
        }
    }

    @Override
    public Unit invoke(Throwable error) {
        logError(error);
        return Unit.INSTANCE;
    }
}

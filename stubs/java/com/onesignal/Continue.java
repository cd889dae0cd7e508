/* Stand-in for the OneSignal push SDK's continuation helper (see OneSignal). */
package com.onesignal;

public final class Continue<R> {
    public interface Callback<R> {
        void onResult(R result);
    }

    private final Callback<R> callback;

    private Continue(Callback<R> callback) {
        this.callback = callback;
    }

    public static <R> Continue<R> with(Callback<R> callback) {
        return new Continue<>(callback);
    }

    void resume(R result) {
        callback.onResult(result);
    }
}

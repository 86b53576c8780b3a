// Stand-in for Google Play services' Task (play-services-tasks, needed only by the Firebase stand-ins).
package com.google.android.gms.tasks;

/** An already completed task: listeners run at once. */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        return result;
    }

    /**
     * Runs the listener at once on the caller's thread; Play services posts it to the main thread.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}

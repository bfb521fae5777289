package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Google Play services' Task (no Play services here): an already finished result
 *  or failure. Listeners run on the main thread, as Google's do. */
public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }
    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }

    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() { return error == null; }

    public T getResult() { return result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (error == null) post(() -> l.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (error != null) post(() -> l.onFailure(error));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        post(() -> l.onComplete(this));
        return this;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}

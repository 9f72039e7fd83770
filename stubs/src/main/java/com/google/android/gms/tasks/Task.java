// Stand-in for Google Play services tasks (com.google.android.gms.tasks.Task): a result or an
// exception set once; listeners run on the main thread when it is set.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() { }


    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l) {
        successListeners.add(l);
        if (complete) dispatch();
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener l) {
        failureListeners.add(l);
        if (complete) dispatch();
        return this;
    }

    void complete(TResult result, Exception exception) {
        // A second completion is silently ignored here, but the real
        // TaskCompletionSource.setResult and setException throw IllegalStateException.
        if (complete) return;
        complete = true;
        this.result = result;
        this.exception = exception;
        dispatch();
    }

    private void dispatch() {
        handler.post(() -> {
            if (exception == null) {
                for (OnSuccessListener<? super TResult> l : successListeners) l.onSuccess(result);
            } else {
                for (OnFailureListener l : failureListeners) l.onFailure(exception);
            }
            successListeners.clear();
            failureListeners.clear();
        });
    }
}

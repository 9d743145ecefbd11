// Stand-in for Huawei HMF tasks (com.huawei.hmf.tasks), not the real library: an already succeeded task; listeners run at once.
package com.huawei.hmf.tasks;

public final class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
        return this;
    }

    /** Never called back: the stand-in's tasks do not fail. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}

/*
 * Helpers for building chains of Bolts tasks.
 */
package com.veldenia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import bolts.Continuation;
import bolts.Task;

public class BoltsUtils {
    /** Runs the continuations one after another, each only when the one before succeeded. */
    @SuppressWarnings("unchecked")
    public static <T> Task<T> onSuccessChain(Task<T> task, List<? extends Continuation> continuations, Executor executor) {
        for (Continuation continuation : continuations) {
            task = task.onSuccessTask(continuation, executor);
        }
        return task;
    }

    /** Completes, once every task has succeeded, with the aggregator's result over their results. */
    public static <T> Task<T> whenAll(final List<Task<T>> tasks, final ResultAggregator<T> aggregator) {
        return Task.whenAll(tasks).onSuccess(new Continuation<Void, T>() {
            @Override
            public T then(Task<Void> ignored) {
                List<T> results = new ArrayList<>();
                for (Task<T> task : tasks) {
                    results.add(task.getResult());
                }
                return aggregator.getResult(results);
            }
        });
    }

    public interface ResultAggregator<T> {
        T getResult(List<T> results);
    }
}

/*
 * Continuation for MainActivity.readStepsRecords: invokeSuspend calls that method again with this
 * object on resumption, and completion receives the final result.
 */
package app.health;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import pt.nlock.app.MainActivity;

public final class DataContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MainActivity activity;

    public DataContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Keeps the resumed value in result and sets label's sign bit, the coroutine resumption
        // marker, before re-entering the reader with null arguments.
        this.label |= Integer.MIN_VALUE;
        return this.activity.readStepsRecords(null, null, null, this);
    }
}

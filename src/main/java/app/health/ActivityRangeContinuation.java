/*
 * Continuation for MainActivity.readDistanceRecords: resuming it calls that method again with this
 * object, and completion is the caller's continuation that finally receives the result.
 */
package app.health;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import pt.nlock.app.MainActivity;

public final class ActivityRangeContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MainActivity activity;

    public ActivityRangeContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets label's sign bit after saving the resumed value, so the re-entered reader sees a
        // resumption rather than a fresh call with three null arguments.
        this.label |= Integer.MIN_VALUE;
        return this.activity.readDistanceRecords(null, null, null, this);
    }
}

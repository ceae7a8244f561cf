/*
 * Continuation that resumes MainActivity.readStepsDaily by calling it again with itself. Besides
 * result and label it exposes zone, startTime, endTime and records, none of which this class
 * writes.
 */
package app.health;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.time.Instant;
import java.util.Collection;

import pt.nlock.app.MainActivity;

public final class RecordsContinuation extends ContinuationImpl {
    public Object zone;
    public Instant startTime;
    public Instant endTime;
    public Collection records;
    public Object result;
    public int label;
    public final MainActivity activity;

    public RecordsContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit in label marks a resumption; the three null arguments leave the call to
        // rely on this object.
        this.label |= Integer.MIN_VALUE;
        return MainActivity.readStepsDaily(this.activity, null, null, null, this);
    }
}

/*
 * Continuation that resumes MainActivity.readRecordsPerDay by calling it again with itself. It
 * carries an instant range, a date range, a zone, a three-argument function and a record list
 * besides result and label, and writes only those last two itself.
 */
package app.health;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function3;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import pt.nlock.app.MainActivity;

public final class ZoneRangeContinuation extends ContinuationImpl {
    public Instant startTime;
    public Instant endTime;
    /**
     * A three-argument function object; nothing in this class calls it.
     */
    public Function3 dataSource;
    public ZoneId zone;
    public LocalDate startDate;
    public LocalDate endDate;
    public List records;
    public Object result;
    public int label;
    public final MainActivity activity;

    public ZoneRangeContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets label's sign bit after storing the resumed value, so the re-entered call with null
        // arguments is marked as a resumption.
        this.label |= Integer.MIN_VALUE;
        return this.activity.readRecordsPerDay(null, null, null, this);
    }
}

package app.health;

import R4.q_2;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import pt.nlock.app.MainActivity;

/**
 * Suspension frame for readRecordsPerDay. The range, zone, day bounds and records are kept here
 * between resumptions.
 */
public final class ZoneRangeContinuation extends L4.c_2 {
    public Instant startTime;
    public Instant endTime;
    public q_2 dataSource;
    public ZoneId zone;
    public LocalDate startDate;
    public LocalDate endDate;
    public List records;
    public Object result;
    public int label;
    public final MainActivity activity;

    public ZoneRangeContinuation(MainActivity mainActivity, L4.c_2 completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // The sign bit on label marks a resume, so the call reads state from the fields, not the
        // null arguments.
        this.label |= Integer.MIN_VALUE;
        int classInit = MainActivity.classInit;
        return this.activity.readRecordsPerDay(null, null, null, this);
    }
}

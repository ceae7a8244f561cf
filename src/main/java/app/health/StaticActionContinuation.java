package app.health;

import pt.nlock.app.MainActivity;

/**
 * Suspension frame for readWeightRecords.
 */
public final class StaticActionContinuation extends L4.c_2 {
    public Object result;
    public int label;
    public final MainActivity activity;

    public StaticActionContinuation(MainActivity mainActivity, L4.c_2 completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, so the null arguments carry no state.
        this.label |= Integer.MIN_VALUE;
        return MainActivity.readWeightRecords(this.activity, null, null, null, this);
    }
}

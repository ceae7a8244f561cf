package app.health;

import pt.nlock.app.MainActivity;

/**
 * Suspension frame for readStepsRecords.
 */
public final class DataContinuation extends L4.c_2 {
    public Object result;
    public int label;
    public final MainActivity activity;

    public DataContinuation(MainActivity mainActivity, L4.c_2 completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, so the null arguments carry no state.
        this.label |= Integer.MIN_VALUE;
        int classInit = MainActivity.classInit;
        return this.activity.readStepsRecords(null, null, null, this);
    }
}

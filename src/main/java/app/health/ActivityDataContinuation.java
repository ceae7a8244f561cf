package app.health;

import pt.nlock.app.MainActivity;

/**
 * Suspension frame for readActiveCaloriesRecords.
 */
public final class ActivityDataContinuation extends L4.c_2 {
    public Object result;
    public int label;
    public final MainActivity activity;

    public ActivityDataContinuation(MainActivity mainActivity, L4.c_2 completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, so the null arguments are not used for state.
        this.label |= Integer.MIN_VALUE;
        int classInit = MainActivity.classInit;
        return this.activity.readActiveCaloriesRecords(null, null, null, this);
    }
}

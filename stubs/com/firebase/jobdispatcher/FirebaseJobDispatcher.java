// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (the library is not served here):
// builds jobs and hands them to its driver, which schedules and runs them (see GooglePlayDriver).
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    /** A job without a tag or a service. */
    public static final int SCHEDULE_RESULT_BAD_JOB = 4;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    public static final class ScheduleFailedException extends RuntimeException {
        ScheduleFailedException(String message) {
            super(message);
        }
    }

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        if (job.getTag() == null || job.service == null) return SCHEDULE_RESULT_BAD_JOB;
        driver.schedule(job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) throw new ScheduleFailedException("Job " + job.getTag() + " not scheduled: " + result);
    }

    public int cancel(String tag) {
        driver.cancel(tag);
        return CANCEL_RESULT_SUCCESS;
    }

    public int cancelAll() {
        driver.cancelAll();
        return CANCEL_RESULT_SUCCESS;
    }
}

// Stand-in for Firebase JobDispatcher's Job (see GooglePlayDriver): a unit of work for a
// JobService, with its tag, extras, constraints, trigger and retry strategy.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    private final String tag;
    private final Bundle extras;
    final int[] constraints;
    final boolean recurring;
    final boolean replaceCurrent;
    final JobTrigger trigger;
    final RetryStrategy retryStrategy;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        extras = b.extras;
        constraints = b.constraints;
        recurring = b.recurring;
        replaceCurrent = b.replaceCurrent;
        trigger = b.trigger;
        retryStrategy = b.retryStrategy;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private int[] constraints = new int[0];
        private boolean recurring;
        private boolean replaceCurrent;
        private JobTrigger trigger = Trigger.NOW;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * Builds with no validation here, unlike the library, whose build rejects an invalid job
         * such as one without a tag or service; here only schedule turns such a job away, with
         * SCHEDULE_RESULT_BAD_JOB.
         */
        public Job build() {
            return new Job(this);
        }
    }
}

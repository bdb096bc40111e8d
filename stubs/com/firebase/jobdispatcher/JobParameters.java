// Stand-in for Firebase JobDispatcher's JobParameters (see GooglePlayDriver): what a JobService
// is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getTag();

    Bundle getExtras();
}

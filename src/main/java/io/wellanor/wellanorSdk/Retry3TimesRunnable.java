/*
 * Makes up to four debug log calls under the tag "VL-Retry3TimesRunnable". Each later attempt runs
 * only if the log call before it threw. It pauses 0.5 s before the second retry and 1 s before the
 * third, and swallows every exception and interrupt, so run() never throws.
 */
package io.wellanor.wellanorSdk;

import android.util.Log;

/**
 * Logs up to three attempts, pausing between the later retries.
 */
final class Retry3TimesRunnable implements Runnable{

    public interface Retriable {

    }

    /**
     * Nesting each retry inside the previous catch makes the retries strictly conditional and
     * sequential: a successful first log ends run() at once.
     */
    @Override
    public final void run() {
        try{
            Log.d("VL-Retry3TimesRunnable", "First try...");
        } catch (Exception e){
            try{
                Log.d("VL-Retry3TimesRunnable", "Frist retry...");
            } catch (Exception ex){
                try {//0.5s
                    Thread.sleep(500L);
                } catch (InterruptedException ignored) {
                }

                try{
                    Log.d("VL-Retry3TimesRunnable", "Second retry...");
                } catch (Exception exx){
                    try {
                        Thread.sleep(1000L);//1s
                    } catch (InterruptedException ignored) {
                    }

                    try{
                        Log.d("VL-Retry3TimesRunnable", "Third retry...");
                    } catch (Exception exxx){
                    }
                }
            }
        }
    }
}

/*
 * Sends a ping every 10 seconds on the main looper and reports a timeout when the previous ping is
 * still pending at the next tick. PingTask sets pingPending before sending and reposts itself, so
 * the flag has to be cleared before the next tick for pinging to go on. stop() clears the flag and
 * removes the queued task.
 */
package io.wellanor.wellanorSdk;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonObject;

final class PingScheduler {
    Handler handler;
    PingTimeoutListener listener;
    boolean pingPending;
    PingTask pingTask;

    interface PingTimeoutListener {
        void onPingTimeout();
    }

    final class PingTask implements Runnable {
        private PingTask() {
        }

        @Override
        public final void run() {
            // A ping still unanswered from the previous round means the connection timed out
            if (PingScheduler.this.pingPending) {
                // After a timeout the task does not repost itself, so pinging stays stopped until
                // the task is posted again.
                PingScheduler.this.listener.onPingTimeout();
                return;
            }
            PingScheduler.this.pingPending = true;
            JsonObject sendObject = new JsonObject();
            sendObject.addProperty("event", "ping");
            WellaNorClient.sendOptimisticReceiverCommand(sendObject.toString());
            PingScheduler.this.handler.postDelayed(this, 10000);
        }
    }

    PingScheduler(Context context, PingTimeoutListener listener) {
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
        this.pingTask = new PingTask();
        this.pingPending = false;
    }

    final void stop() {
        this.pingPending = false;
        this.handler.removeCallbacks(this.pingTask);
    }
}

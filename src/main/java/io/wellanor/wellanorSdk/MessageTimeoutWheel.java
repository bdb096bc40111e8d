/*
 * Tracks messages awaiting a reply and reports each to the listener once timeoutMillis has passed
 * since its entry was created. Only the head of pendingMessages is timed: one Handler task is
 * posted for when it expires, drains every expired entry from the front, then schedules the next
 * check. Entries must be kept oldest first, because both the delay and the drain read from the
 * front. removeMessage cancels the task, drops the message and reschedules. The Handler binds to
 * the constructing thread's Looper, so the wheel must be built on a thread that has one, and the
 * checks run there.
 */
package io.wellanor.wellanorSdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;

final class MessageTimeoutWheel {
    /**
     * Starts at zero, which makes every queued message expire at the first check until a caller
     * sets it.
     */
    long timeoutMillis;

    /**
     * Queue of messages to be timed out.
     */
    ArrayList<PendingMessage> pendingMessages;

    /**
     * Handler to clear expired messages.
     */
    private Handler handler;

    /**
     * The runnable that will be scheduled to clear expired messages.
     */
    private Runnable pendingTimeoutTask;

    /**
     * Notified when a message times out.
     */
    TimeoutListener listener;

    public MessageTimeoutWheel(final TimeoutListener listener) {
        this.timeoutMillis = 0;
        this.pendingMessages = new ArrayList<>();
        this.handler = new Handler();
        this.listener = listener;
    }

    interface TimeoutListener {
        void messageTimeoutDidExpire(WellaNorMessage message);
    }

    /**
     * Cancel a running scheduled timeout task.
     */
    final void cancelTimeoutCheck() {
        if (this.pendingTimeoutTask != null) {
            this.handler.removeCallbacks(this.pendingTimeoutTask);
            this.pendingTimeoutTask = null;
        }
    }

    /**
     * Schedule the timeout task. Leave out if there nothing to schedule.
     */
    final void scheduleTimeoutCheck() {
        if (this.pendingTimeoutTask != null || this.pendingMessages.isEmpty()) {
            // A timeout task is already scheduled or, there is nothing in queue.
            return;
        }

        // Example: timeoutMillis 5000 and head created 1200 ms ago post the task for 3800 ms. An
        // overdue head gives a negative delay, and the Handler runs the task as soon as it can.
        long timeSinceStart = new Date().getTime() - this.pendingMessages.get(0).timestamp;

        long timeUntilTimeout = this.timeoutMillis - timeSinceStart;

        this.pendingTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Cleared first so the scheduleTimeoutCheck call at the end is not stopped by its
                // already-scheduled guard.
                pendingTimeoutTask = null;

                ArrayList<PendingMessage> expiredMessages = collectExpiredMessages();

                for (PendingMessage pendingMessage : expiredMessages) {
                    listener.messageTimeoutDidExpire(pendingMessage.message);
                }

                scheduleTimeoutCheck();
            }
        };

        this.handler.postDelayed(this.pendingTimeoutTask, timeUntilTimeout);
    }

    public final void removeMessage(final WellaNorMessage message) {
        // Cancelling first lets scheduleTimeoutCheck recompute the delay from whichever entry is
        // now at the head.
        cancelTimeoutCheck();

        PendingMessage waitingMessage = null;

        for (PendingMessage waiting : this.pendingMessages) {
            // Matches by the message's equals and removes only the first match; an unknown message
            // leaves the queue as it was but still reschedules.
            if (waiting.message.equals(message)) {
                waitingMessage = waiting;
                break;
            }
        }

        if (waitingMessage != null) {
            this.pendingMessages.remove(waitingMessage);
        }

        scheduleTimeoutCheck();
    }

    final ArrayList<PendingMessage> collectExpiredMessages() {
        ArrayList<PendingMessage> expiredMessages = new ArrayList<>();

        for (PendingMessage pendingMessage : this.pendingMessages) {
            final long messageSentMillis = new Date().getTime() - pendingMessage.timestamp;
            final boolean pastTimeout = messageSentMillis >= this.timeoutMillis;

            if (pastTimeout) {
                expiredMessages.add(pendingMessage);
            } else {
                // Stops at the first unexpired entry, relying on queue order; anything behind it
                // waits for the next check.
                break;
            }
        }

        if (!expiredMessages.isEmpty()) {
            // PendingMessage does not override equals, so removal goes by identity and only the
            // collected entries leave.
            this.pendingMessages.removeAll(expiredMessages);
        }


        return expiredMessages;
    }

    final class PendingMessage {
        long timestamp;
        WellaNorMessage message;

        PendingMessage(final WellaNorMessage message) {
            this.message = message;
            // The queued time is taken when the entry is created, so it should be built just
            // before it is appended.
            this.timestamp = new Date().getTime();
        }
    }

}

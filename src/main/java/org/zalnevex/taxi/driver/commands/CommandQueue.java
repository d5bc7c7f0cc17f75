package org.zalnevex.taxi.driver.commands;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TrackerState;

public class CommandQueue {
    /**
     * Runs the next step of the chain at the head of orderList. An empty list stops tracking, so
     * the next enqueue restarts processing.
     */
    public static void processNext() {
        TrackerState state = CustomApplication.instance.trackerState;
        state.currentOrder = state.orderList.peek();
        if (state.currentOrder == null) {
            state.isTracking = false;
        } else {
            if (state.currentOrder.isLastStep()) {
                state.orderList.removeFirst();
            }
            state.currentOrder.runNext();
        }
    }

    /**
     * Puts the command ahead of every queued chain, including one that is partway through its
     * steps.
     */
    public static void enqueueFirst(CommandChain command) {
        CustomApplication.instance.trackerState.orderList.addFirst(command);
    }

    public static boolean containsPending(Class cls) {
        TrackerState state = CustomApplication.instance.trackerState;
        if (state.currentOrder != null && cls.isInstance(state.currentOrder)) {
            return true;
        }
        for(CommandChain command : state.orderList) {
            if (cls.isInstance(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The change is posted to app.handler. Because equals matches by class, a waiting chain of the
     * same class blocks a new one. A chain already removed for its last step does not.
     */
    public static void enqueue(final CommandChain command) {
        final CustomApplication app = CustomApplication.instance;
        app.handler.post(new Runnable() {
            @Override
            public void run() {
                TrackerState state = app.trackerState;
                if (!state.orderList.contains(command)) {
                    state.orderList.addLast(command);
                    if (!state.isTracking) {
                        state.isTracking = true;
                        CommandQueue.processNext();
                    }
                }
            }
        });
    }
}

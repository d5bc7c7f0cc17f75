/*
 * Serializes command chains in the shared TrackerState queue. enqueue adds a chain unless one of
 * its class is already queued, and starts processing if the queue is idle. processNext runs one
 * step of the head chain per call, and each finished step calls it again. The head chain's steps
 * therefore run in order until its last one begins, at which point the chain is removed and the
 * next chain takes over.
 */
package org.zalnevex.taxi.driver.commands;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TrackerState;

public class CommandQueue {
    /**
     * Runs the next step of the chain at the head of commandQueue. An empty queue clears isQueueRunning, so
     * the next enqueue restarts processing.
     */
    public static void processNext() {
        TrackerState state = CustomApplication.instance.trackerState;
        state.currentCommand = state.commandQueue.peek();
        if (state.currentCommand == null) {
            state.isQueueRunning = false;
        } else {
            // Removing the chain before its last step runs lets a new command of the same class be
            // enqueued while that step is active, while containsPending still sees it through
            // currentCommand.
            if (state.currentCommand.isLastStep()) {
                state.commandQueue.removeFirst();
            }
            state.currentCommand.runNext();
        }
    }

    /**
     * Neither checks for duplicates nor starts processing, so the chain only runs once some
     * running step later calls finish.
     */
    public static void enqueueFirst(CommandChain command) {
        CustomApplication.instance.trackerState.commandQueue.addFirst(command);
    }

    public static boolean containsPending(Class cls) {
        TrackerState state = CustomApplication.instance.trackerState;
        if (state.currentCommand != null && cls.isInstance(state.currentCommand)) {
            return true;
        }
        for(CommandChain command : state.commandQueue) {
            if (cls.isInstance(command)) {
                return true;
            }
        }
        return false;
    }

    public static void enqueue(final CommandChain command) {
        final CustomApplication app = CustomApplication.instance;
        app.handler.post(new Runnable() {
            @Override
            public void run() {
                TrackerState state = app.trackerState;
                // contains calls command.equals, so any queued chain of the same class or a
                // subclass causes the new one to be dropped.
                if (!state.commandQueue.contains(command)) {
                    state.commandQueue.addLast(command);
                    if (!state.isQueueRunning) {
                        state.isQueueRunning = true;
                        CommandQueue.processNext();
                    }
                }
            }
        });
    }
}

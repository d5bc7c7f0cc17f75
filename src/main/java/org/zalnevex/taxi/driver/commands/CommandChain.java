/*
 * Holds a chain's ordered steps and the error state they share. CommandQueue pulls the steps one
 * at a time through runNext, and each step calls finish to hand control back to the queue.
 */
package org.zalnevex.taxi.driver.commands;

import java.util.LinkedList;

public abstract class CommandChain {
    protected LinkedList<ApiStep> queue = new LinkedList<ApiStep>();
    public String errorCode;
    public String errorText;

    public CommandChain() {
        errorCode = null;
        errorText = null;
    }

    public boolean isLastStep() {
        // True when the step about to run is the final one, or none remain; that is when
        // CommandQueue drops the chain from its queue.
        return queue.size() <= 1;
    }

    public void runNext() {
        if (!queue.isEmpty()) {
            queue.removeFirst().run();
        } else {
            CommandQueue.processNext();
        }
    }

    public void finish() {
        CommandQueue.processNext();
    }

    // Commands of the same class count as duplicates in the queue
    @Override
    public boolean equals(Object o) {
        return getClass().isInstance(o);
    }

    @Override
    public int hashCode() {
        // Throws, so chains cannot be stored in hash-based collections.
        throw new UnsupportedOperationException();
    }
}

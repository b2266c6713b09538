// Stand-in for the maker's Kafka client library (de.braretix.kafka.client).
package de.braretix.kafka.client;

import java.util.function.Consumer;

/**
 * Starts a thread that runs the task again and again until {@link #cancel()}. An exception thrown by the task goes to
 * the {@link #onException} handler and the loop goes on; when the loop ends, the {@link #onFinish} action runs on the
 * thread.
 */
public class RepeatingThread {

    private static final long JOIN_MILLIS = 10_000;

    private final Thread _thread;

    private volatile boolean _cancelled;

    private volatile Consumer<Throwable> _onException = e -> { };

    private volatile Runnable _onFinish = () -> { };

    public RepeatingThread(final String name, final Runnable task) {
        _thread = new Thread(() -> {
            try {
                while (!_cancelled) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        _onException.accept(e);
                    }
                }
            } finally {
                _onFinish.run();
            }
        }, name);
        _thread.setDaemon(true);
        _thread.start();
    }

    public RepeatingThread onException(final Consumer<Throwable> handler) {
        _onException = handler;
        return this;
    }

    public RepeatingThread onFinish(final Runnable action) {
        _onFinish = action;
        return this;
    }

    public RepeatingThread setPriority(final int priority) {
        _thread.setPriority(priority);
        return this;
    }

    /** Ends the loop after the current run of the task and waits for the thread to end. */
    public void cancel() {
        _cancelled = true;
        try {
            _thread.join(JOIN_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

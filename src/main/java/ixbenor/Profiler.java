/*
 * start() and stop() must be called in pairs under the same name; the totals are in nanoseconds.
 */
package ixbenor;

import java.util.HashMap;

/** Adds up the time spent between start and stop of each named piece of work. */
public final class Profiler {
    private final HashMap<String, Long> started = new HashMap<String, Long>();
    final HashMap<String, Long> totals = new HashMap<String, Long>();

    public void start(String name) {
        started.put(name, System.nanoTime());
    }

    public void stop(String name) {
        // Removing the start time means a stop with no start, or a second stop, adds nothing.
        Long start = started.remove(name);
        if (start != null) {
            totals.merge(name, System.nanoTime() - start, Long::sum);
        }
    }
}

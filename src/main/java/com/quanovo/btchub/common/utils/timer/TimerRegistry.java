/*
 * Keeps a static, name-keyed map of stopwatches. A Stopwatch takes its start time when it is
 * created; stopping it records the end time and drops it from that map.
 */
package com.quanovo.btchub.common.utils.timer;

import java.util.HashMap;

public class TimerRegistry {

    private final static String TAG = Stopwatch.class.getSimpleName();

    static HashMap<String, Stopwatch> timers = new HashMap<String, Stopwatch>();

    public static class Stopwatch {

        private String id;
        private String name;
        private String label = "";

        private long startTime = System.currentTimeMillis();
        private long endTime;

        public Stopwatch(String n) {
            this.name = n;
        }

        public void stop() {
            this.endTime = System.currentTimeMillis();
            // Removes by value rather than by key, so every entry that maps to this stopwatch
            // goes, whatever key it was stored under.
            timers.values().remove(this);
        }

    }

    public static void remove(String key) {
        timers.remove(key);
    }

}

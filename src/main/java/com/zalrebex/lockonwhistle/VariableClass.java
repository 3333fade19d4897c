/*
 * Process-wide static flags shared by MainActivity's listeners and lifecycle methods. They live
 * only in memory; MainActivity saves them in onPause and reloads them in onResume.
 */
package com.zalrebex.lockonwhistle;

// Global variables class
public class VariableClass {

    public static boolean detection_running;
    /**
     * Radio status 0 means no detection and 1 means whistle.
     */
    public static int radio_status;
    public static boolean lock_enable_status;

    public static void set_detection_running(boolean f) {
        detection_running = f;
    }
    public static boolean get_detection_running() {
        return detection_running;
    }
    public static void set_radio_status(int i) {
        radio_status = i;
    }
    public static int get_radio_status() {
        return radio_status;
    }
    public static void set_lock_enable_status(boolean f) {
        lock_enable_status = f;
    }
    public static boolean get_lock_enable_status() {
        return lock_enable_status;
    }


}

/*
 * Callback DetectAndLockService implements to react when a whistle is detected.
 */
package com.zalrebex.lockonwhistle;

public interface OnSignalsDetectedListener {
    public void onWhistleDetected();
}

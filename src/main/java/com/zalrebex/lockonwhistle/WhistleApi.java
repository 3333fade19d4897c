/*
 * Sets up the musicg DetectionApi for whistles. init fills in the frequency, intensity,
 * standard-deviation, filter and zero-crossing bounds, and isWhistle passes raw audio bytes
 * straight to isSpecificSound.
 */
package com.zalrebex.lockonwhistle;

import com.musicg.api.DetectionApi;
import com.musicg.wave.WaveHeader;

// Whistle detector built on the DetectionApi class
public class WhistleApi extends DetectionApi {

     
     public WhistleApi(WaveHeader waveHeader) {
        super(waveHeader);

    }

    @Override
    protected void init() {
        this.minFrequency=600;
        // With Double.MAX_VALUE there is no upper frequency bound.
        this.maxFrequency=Double.MAX_VALUE;
        this.minIntensity=100;
        this.maxIntensity=100000;
        this.minStandardDeviation= 0.1f;
        this.maxStandardDeviation=1;
        this.highPass=100;
        this.lowPass=10000;
        this.minNumZeroCross=20;
        this.maxNumZeroCross=200;


        this.numRobust=10;
    } 
 

    public boolean isWhistle(byte[] audio) {
        return isSpecificSound(audio);
    }
}

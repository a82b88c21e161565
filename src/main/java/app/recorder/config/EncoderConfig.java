/*
 * Holds the encoder option tables and the bitrate, sample rate and channel count picked from them
 * by RecorderUtils.defaultSelections, plus a log tag and a shared cancel flag.
 */
package app.recorder.config;

import app.recorder.ui.RecorderUtils;

public class EncoderConfig {


    public static final int CHANNELS[] = {1, 2};

    public static final int BITRATES[] = {48000, 96000, 128000, 192000, 256000};
    public static final int SAMPLE_RATES[] = {8000, 16000, 22050, 32000, 44100, 48000};
    /**
     * Set once when the class initializes, so later changes to defaultSelections leave these
     * values unchanged.
     */
    public static final int BITRATE = EncoderConfig.BITRATES[RecorderUtils.defaultSelections[0]];
    public static final int SAMPLE_RATE = EncoderConfig.SAMPLE_RATES[RecorderUtils.defaultSelections[1]];
    public static final int CHANNEL_COUNT = EncoderConfig.CHANNELS[RecorderUtils.defaultSelections[3]];

    public static final String TAG = EncoderConfig.class.getName();
    public static volatile boolean cancelled = false;
}

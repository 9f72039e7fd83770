package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * How to record: microphone source, sample rate, sample size, output format and folder, and the
 * longest recording.
 */
public class RecordConfig {

    private RecordFormat format = RecordFormat.WAV;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int encodingBits = 16;
    private int sampleRate = 16000;
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private String recordDir;
    /** Milliseconds of audio after which recording stops by itself. */
    private long maxDuration;

    public RecordFormat getFormat() {
        return format;
    }

    public void setFormat(RecordFormat format) {
        this.format = format;
    }

    public int getChannelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getEncodingBits() {
        return encodingBits;
    }

    public void setEncodingBits(int encodingBits) {
        this.encodingBits = encodingBits;
    }

    /** AudioRecord's encoding for the sample size. */
    public int getEncodingConfig() {
        return encodingBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    /** Bytes of PCM per second of audio. */
    public int getByteRate() {
        return sampleRate * getChannelCount() * encodingBits / 8;
    }

    public enum RecordFormat {
        MP3(".mp3"),
        WAV(".wav"),
        PCM(".pcm"),
        AAC(".aac");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }
}

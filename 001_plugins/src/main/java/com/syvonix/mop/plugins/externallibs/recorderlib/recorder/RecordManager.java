package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.wav.WavFileWriter;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;
import com.syvonix.mop.plugins.recorder.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone (AudioRecord) on a worker thread into a pcm, wav, mp3 or aac file.
 * States, errors and the finished file are reported on the main thread; data chunks on the worker.
 */
public class RecordManager {

    private static final String TAG = "RecordManager";
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private static volatile RecordManager instance;

    public enum RecordState {
        /** Nothing recorded yet, or the last recording was handed on. */
        IDLE,
        RECORDING,
        PAUSE,
        /** Asked to stop; the file is being finished. */
        STOP
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile RecordState state = RecordState.IDLE;
    private RecordDataListener recordDataListener;
    private RecordStateListener recordStateListener;
    private RecordResultListener recordResultListener;

    public static RecordManager getInstance() {
        if (instance == null) {
            synchronized (RecordManager.class) {
                if (instance == null) {
                    instance = new RecordManager();
                }
            }
        }
        return instance;
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        this.recordDataListener = listener;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        this.recordStateListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        this.recordResultListener = listener;
    }

    /**
     * Starts recording into filePath; fails through onError when a recording is still running,
     * the path is missing, or the microphone or file cannot be opened.
     */
    public synchronized void start(String filePath, RecordConfig config) {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE || state == RecordState.STOP) {
            notifyError("recording already in progress");
            return;
        }
        if (filePath == null) {
            notifyError("no file to record to");
            return;
        }
        File file = new File(filePath);
        int minSize = AudioRecord.getMinBufferSize(config.getSampleRate(), config.getChannelConfig(), config.getEncodingConfig());
        // A tenth of a second per read, at least what the device needs.
        int bufferSize = Math.max(minSize, config.getByteRate() / 10);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(config.getAudioSource(), config.getSampleRate(), config.getChannelConfig(), config.getEncodingConfig(), bufferSize);
        } catch (RuntimeException e) {
            notifyError("microphone unavailable: " + e.getMessage());
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            notifyError("microphone unavailable");
            return;
        }
        Encoder encoder;
        try {
            encoder = openEncoder(file, config);
        } catch (IOException | RuntimeException e) {
            audioRecord.release();
            notifyError("cannot write " + file + ": " + e.getMessage());
            return;
        }
        setState(RecordState.RECORDING);
        new Thread(() -> record(audioRecord, encoder, file, config, bufferSize), TAG).start();
    }

    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
        }
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
        }
    }

    private void record(AudioRecord audioRecord, Encoder encoder, File file, RecordConfig config, int bufferSize) {
        int byteRate = config.getByteRate();
        int frameSize = config.getChannelCount() * config.getEncodingBits() / 8;
        long maxBytes = config.getMaxDuration() * byteRate / 1000 / frameSize * frameSize;
        byte[] buffer = new byte[bufferSize];
        long recorded = 0;
        boolean started = false;
        try {
            while (state != RecordState.STOP && recorded < maxBytes) {
                if (state == RecordState.PAUSE) {
                    if (started) {
                        audioRecord.stop();
                        started = false;
                    }
                    Thread.sleep(20);
                    continue;
                }
                if (!started) {
                    audioRecord.startRecording();
                    started = true;
                }
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IOException("microphone read failed: " + read);
                }
                int length = (int) Math.min(read, maxBytes - recorded);
                if (length > 0) {
                    encoder.write(buffer, length);
                    recorded += length;
                    RecordDataListener listener = recordDataListener;
                    if (listener != null) {
                        listener.onData(Arrays.copyOf(buffer, length));
                    }
                }
            }
            if (started) {
                audioRecord.stop();
            }
            audioRecord.release();
            if (state != RecordState.STOP) {
                setState(RecordState.STOP);
            }
            encoder.finish();
        } catch (Exception e) {
            Logger.e(e, TAG, "recording failed");
            audioRecord.release();
            encoder.abort();
            state = RecordState.IDLE;
            notifyError(e.getMessage());
            return;
        }
        long duration = recorded * 1000 / byteRate;
        Logger.d(TAG, "recorded %d ms into %s", duration, file);
        // Idle before the result is handed on, so that a start prompted by it is not undone here.
        setState(RecordState.IDLE);
        mainHandler.post(() -> {
            RecordResultListener listener = recordResultListener;
            if (listener != null) {
                listener.onResult(file, duration);
            }
        });
    }

    private void setState(RecordState newState) {
        state = newState;
        mainHandler.post(() -> {
            RecordStateListener listener = recordStateListener;
            if (listener != null) {
                listener.onStateChange(newState);
            }
        });
    }

    private void notifyError(String error) {
        Logger.e(TAG, "error: %s", error);
        mainHandler.post(() -> {
            RecordStateListener listener = recordStateListener;
            if (listener != null) {
                listener.onError(error);
            }
        });
    }

    private static Encoder openEncoder(File file, RecordConfig config) throws IOException {
        switch (config.getFormat()) {
            case WAV:
                return new WavEncoder(file, config);
            case MP3:
                return new Mp3Encoder(file, config);
            case AAC:
                return new AacEncoder(file, config);
            default:
                return new PcmEncoder(file);
        }
    }

    /** Turns PCM chunks into the file's format. */
    private abstract static class Encoder {
        final File file;
        final OutputStream out;

        Encoder(File file) throws IOException {
            this.file = file;
            this.out = new FileOutputStream(file);
        }

        abstract void write(byte[] pcm, int length) throws IOException;

        void finish() throws IOException {
            out.close();
        }

        void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            file.delete();
        }
    }

    private static class PcmEncoder extends Encoder {
        PcmEncoder(File file) throws IOException {
            super(file);
        }

        @Override
        void write(byte[] pcm, int length) throws IOException {
            out.write(pcm, 0, length);
        }
    }

    /** PCM after a 44-byte header that is filled in once the length is known. */
    private static class WavEncoder extends PcmEncoder {
        private final RecordConfig config;

        WavEncoder(File file, RecordConfig config) throws IOException {
            super(file);
            this.config = config;
            out.write(new byte[44]);
        }

        @Override
        void finish() throws IOException {
            super.finish();
            WavFileWriter.writeFile(file, WavFileWriter.buildHeader((int) file.length() - 8,
                    config.getSampleRate(), config.getChannelCount(), config.getEncodingBits()));
        }
    }

    /** MPEG audio layer III through jump3r's LAME modules, wired here: its LameEncoder needs Java Sound, which Android lacks. */
    private static class Mp3Encoder extends Encoder {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final int channels;
        private byte[] mp3Buffer = new byte[7200];

        Mp3Encoder(File file, RecordConfig config) throws IOException {
            super(file);
            channels = config.getChannelCount();
            GainAnalysis gainAnalysis = new GainAnalysis();
            BitStream bitStream = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePvt = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3Tag = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpgLib = new MPGLib();
            Interface mpgInterface = new Interface();
            Common common = new Common();
            lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3Tag.setModules(bitStream, version);
            presets.setModules(lame);
            quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
            quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePvt);
            vbrTag.setModules(lame, bitStream, version);
            mpgLib.setModules(mpgInterface, common);
            mpgInterface.setModules(vbrTag, common);
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = config.getSampleRate();
            flags.quality = 5;
            id3Tag.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("mp3 encoder refuses " + config.getSampleRate() + " Hz");
            }
        }

        /** 16-bit little-endian PCM, as LAME's full-scale int samples per channel. */
        @Override
        void write(byte[] pcm, int length) throws IOException {
            int samples = length / 2 / channels;
            int[] left = new int[samples];
            int[] right = new int[samples];
            for (int i = 0; i < samples; i++) {
                int offset = i * 2 * channels;
                left[i] = (pcm[offset] & 0xFF) << 16 | pcm[offset + 1] << 24;
                right[i] = channels == 1 ? left[i] : (pcm[offset + 2] & 0xFF) << 16 | pcm[offset + 3] << 24;
            }
            if (mp3Buffer.length < samples * 5 / 4 + 7200) {
                mp3Buffer = new byte[samples * 5 / 4 + 7200];
            }
            out.write(mp3Buffer, 0, lame.lame_encode_buffer_int(flags, left, right, samples, mp3Buffer, 0, mp3Buffer.length));
        }

        @Override
        void finish() throws IOException {
            out.write(mp3Buffer, 0, lame.lame_encode_flush(flags, mp3Buffer, 0, mp3Buffer.length));
            lame.lame_close(flags);
            super.finish();
        }
    }

    /** AAC-LC through Android's MediaCodec, each frame behind an ADTS header. */
    private static class AacEncoder extends Encoder {
        private static final long TIMEOUT_US = 10_000;
        private final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final int byteRate;
        private final int channels;
        private final int frequencyIndex;
        private long queuedBytes;

        AacEncoder(File file, RecordConfig config) throws IOException {
            super(file);
            channels = config.getChannelCount();
            byteRate = config.getByteRate();
            int index = 0;
            while (index < AAC_SAMPLE_RATES.length - 1 && AAC_SAMPLE_RATES[index] > config.getSampleRate()) {
                index++;
            }
            frequencyIndex = index;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.getSampleRate(), channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        }

        @Override
        void write(byte[] pcm, int length) throws IOException {
            int offset = 0;
            while (offset < length) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    int size = Math.min(input.remaining(), length - offset);
                    input.put(pcm, offset, size);
                    codec.queueInputBuffer(index, 0, size, queuedBytes * 1_000_000 / byteRate, 0);
                    queuedBytes += size;
                    offset += size;
                }
                drain(false);
            }
        }

        @Override
        void finish() throws IOException {
            int index;
            while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(false);
            }
            codec.queueInputBuffer(index, 0, 0, queuedBytes * 1_000_000 / byteRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            codec.stop();
            codec.release();
            super.finish();
        }

        @Override
        void abort() {
            codec.release();
            super.abort();
        }

        /** Writes what the codec has ready; at the end of stream, waits for its last frame. */
        private void drain(boolean endOfStream) throws IOException {
            for (int tries = 0; tries < 200; ) {
                int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return;
                    }
                    tries++;
                } else if (index >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer output = codec.getOutputBuffer(index);
                        byte[] frame = new byte[info.size + 7];
                        writeAdtsHeader(frame, frame.length);
                        output.position(info.offset);
                        output.get(frame, 7, info.size);
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        private void writeAdtsHeader(byte[] packet, int packetLength) {
            int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            packet[0] = (byte) 0xFF;
            packet[1] = (byte) 0xF1;
            packet[2] = (byte) (((profile - 1) << 6) + (frequencyIndex << 2) + (channels >> 2));
            packet[3] = (byte) (((channels & 3) << 6) + (packetLength >> 11));
            packet[4] = (byte) ((packetLength & 0x7FF) >> 3);
            packet[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
            packet[6] = (byte) 0xFC;
        }
    }
}

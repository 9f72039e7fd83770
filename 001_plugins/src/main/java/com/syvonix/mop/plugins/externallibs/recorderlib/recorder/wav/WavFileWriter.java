/*
 * Builds and writes the 44-byte header of a PCM WAV file. buildHeader turns the RIFF size and
 * audio format into a WavHeader, which derives the rate, alignment and data size and serializes
 * the fields in RIFF order. writeFile then overwrites the start of an existing file with those
 * bytes. Callers reserve the header space first and write it once the final length is known.
 */
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.wav;

import com.syvonix.mop.plugins.recorder.common.utils.ByteUtils;
import com.syvonix.mop.plugins.recorder.common.utils.FileUtils;
import com.syvonix.mop.plugins.recorder.common.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileWriter {

    private static final String TAG = "a";

    /**
     * The first argument is taken as the RIFF chunk size, not the raw sample length; the data size
     * is later derived as this value minus 36. For 1000 bytes of samples, pass 1036.
     */
    public static byte[] buildHeader(final int totalAudioLen
            , final int sampleRate
            , final int channels
            , final int bits) {
        return new WavHeader(totalAudioLen, sampleRate, (short) channels, (short) bits).toBytes();
    }

    /**
     * Does nothing if the file is missing. Otherwise it overwrites the first headerBytes.length
     * bytes in place and never inserts or appends. The file must already start with reserved
     * header space, or the bytes written replace audio data. Errors are logged, not thrown.
     */
    public static void writeFile(File destFile, byte[] headerBytes) {
        if (!FileUtils.isFileExists(destFile)) {
            return;
        }
        RandomAccessFile wavRaf = null;
        try {
            wavRaf = new RandomAccessFile(destFile, "rw");
            // Seeking to 0 ensures the header lands at the file start, where WAV readers expect
            // it.
            wavRaf.seek(0);
            wavRaf.write(headerBytes);
            wavRaf.close();
        } catch (Exception e) {
            Logger.e(e, TAG, e.getMessage());
        } finally {
            if (wavRaf != null) {
                try {
                    wavRaf.close();
                } catch (IOException e) {
                    Logger.e(e, TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Holds the derived PCM format fields. It serializes them into the fixed header layout.
     */
    public static class WavHeader {
        int riffSize;
        short channels;
        int sampleRate;
        int byteRate;
        int dataSize;
        short blockAlign;
        short bitsPerSample;

        /**
         * define the sample rate and channel to encode wav file,
         *
         * @param riffSize
         * @param sampleRate
         * @param channels
         * @param bits
         */
        WavHeader(final int riffSize, final int sampleRate, final short channels, final short bits) {
            this.riffSize = riffSize;
            this.channels = channels;
            this.sampleRate = sampleRate;
            // At 16000 Hz, 16 bits and 1 channel, the byte rate is 16000 * 16 / 8 * 1 = 32000
            // bytes/s, and blockAlign is 1 * 16 / 8 = 2.
            this.byteRate = sampleRate * bits / 8 * channels;           //音频数据传送速率，单位:byte/s (每秒数据量)
            this.blockAlign = (short) (channels * bits / 8);           //一个采样点字节数(使用的字节数)
            this.bitsPerSample = bits;                                        //每个采样点的位数
            // The RIFF size counts all after its own 8 bytes: 4 for WAVE, 24 for the fmt chunk,
            // and 8 for the data tag and size, 36 in all before the data.
            this.dataSize = riffSize - 36;
        }

        /**
         * get the wav header
         *
         * @return
         */
        public byte[] toBytes() {
            // Fields are merged in the exact order of the RIFF/WAVE layout, so reordering these
            // lines breaks the header.
            byte[] buffer = ByteUtils.merge(ByteUtils.stringToBytes("RIFF"), ByteUtils.intToBytes(riffSize));  //RIFF, riffSize
            buffer = ByteUtils.merge(buffer, ByteUtils.stringToBytes("WAVE"));              //WAVE
            buffer = ByteUtils.merge(buffer, ByteUtils.stringToBytes("fmt "));              //FMT
            // 16 is the byte length of the PCM fmt chunk body, from the format code through bits
            // per sample.
            buffer = ByteUtils.merge(buffer, ByteUtils.intToBytes(16));                  //FMTSize
            buffer = ByteUtils.merge(buffer, ByteUtils.shortToBytes((short) 1));           //FORMAT PCM
            buffer = ByteUtils.merge(buffer, ByteUtils.shortToBytes(channels));            //通道
            buffer = ByteUtils.merge(buffer, ByteUtils.intToBytes(sampleRate));          //采样率
            buffer = ByteUtils.merge(buffer, ByteUtils.intToBytes(byteRate));
            buffer = ByteUtils.merge(buffer, ByteUtils.shortToBytes(blockAlign));
            buffer = ByteUtils.merge(buffer, ByteUtils.shortToBytes(bitsPerSample));
            buffer = ByteUtils.merge(buffer, ByteUtils.stringToBytes("data"));  //"data" 标记符
            buffer = ByteUtils.merge(buffer, ByteUtils.intToBytes(dataSize));          //数据大小
            return buffer;
        }
    }
}

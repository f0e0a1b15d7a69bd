/*
 * Wraps raw PCM in a 44-byte RIFF/WAVE header with little-endian fields. The input is read twice:
 * once to count its bytes, because the header stores the data length, and again to copy those
 * bytes after the header. IOException is printed rather than rethrown, so a failure can leave a
 * partial output file, and the caller is not told.
 */
package me.dalretia.text2voice.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmToWavUtil {

    /**
     * 把传入的.pcm文件转成.wav文件
     * @param inFileName 待转换的.pcm文件
     * @param outFileName 最终输出的.wav文件
     * @param channels 通道数目
     * @param sampleRate 采样率
     * @param bitsPerSample 每个采样的位数
     * @param fmtHdrLength fmt的长度
     */
    public static void convertAudioFiles(String inFileName, String outFileName, int channels,
                                         int sampleRate, int bitsPerSample, int fmtHdrLength) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(inFileName);
            fos = new FileOutputStream(outFileName);
            byte[] buf = new byte[4096];
            // The first pass only counts bytes; nothing is written until the header is known.
            int size = fis.read(buf);
            int PCMSize = 0;
            while (size != -1) {
                PCMSize += size;
                size = fis.read(buf);
            }
            fis.close();
            WaveHeader header = new WaveHeader();
            // Stores the RIFF size, which counts everything after the first 8 bytes: 36 header
            // bytes plus the data; for example, 32000 PCM bytes give 32036.
            header.fileLength = PCMSize + 36;
            header.FmtHdrLeth = fmtHdrLength;
            header.BitsPerSample = (short) bitsPerSample;
            header.Channels = (short) channels;
            header.FormatTag = 0x0001;
            header.SamplesPerSec = sampleRate;
            // Bytes per sample frame; for mono 16-bit this is 1 * 16 / 8 = 2, which gives 2 *
            // 16000 = 32000 bytes per second.
            header.BlockAlign = (short) (header.Channels * header.BitsPerSample / 8);
            header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
            header.DataHdrLeth = PCMSize;
            byte[] h = header.getHeader();
            fos.write(h, 0, h.length);
            // Reopened for the second pass, which copies the raw samples after the header.
            fis = new FileInputStream(inFileName);
            size = fis.read(buf);
            while (size != -1) {
                fos.write(buf, 0, size);
                size = fis.read(buf);
            }
            fis.close();
            fos.close();
            System.out.println("Convert OK!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Covers the failure path; after a normal run both streams are already closed, and
            // closing them again has no effect.
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The fields are written in declaration order: 4 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2 + 4 +
     * 4 = 44 bytes.
     */
    private static class WaveHeader {
        public final char fileID[] = { 'R', 'I', 'F', 'F' };
        public int fileLength;
        public char wavTag[] = { 'W', 'A', 'V', 'E' };
        public char FmtHdrID[] = { 'f', 'm', 't', ' ' };
        public int FmtHdrLeth;
        public short FormatTag;
        public short Channels;
        public int SamplesPerSec;
        public int AvgBytesPerSec;
        public short BlockAlign;
        public short BitsPerSample;
        public char DataHdrID[] = { 'd', 'a', 't', 'a' };
        public int DataHdrLeth;

        public byte[] getHeader() throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            WriteChar(bos, fileID);
            WriteInt(bos, fileLength);
            WriteChar(bos, wavTag);
            WriteChar(bos, FmtHdrID);
            WriteInt(bos, FmtHdrLeth);
            WriteShort(bos, FormatTag);
            WriteShort(bos, Channels);
            WriteInt(bos, SamplesPerSec);
            WriteInt(bos, AvgBytesPerSec);
            WriteShort(bos, BlockAlign);
            WriteShort(bos, BitsPerSample);
            WriteChar(bos, DataHdrID);
            WriteInt(bos, DataHdrLeth);
            bos.flush();
            byte[] r = bos.toByteArray();
            bos.close();
            return r;
        }

        /**
         * Writes the low byte first; the shifts isolate bits 0 to 7 and 8 to 15, so 16 becomes 10
         * 00.
         */
        private void WriteShort(ByteArrayOutputStream bos, int s) throws IOException {
            byte[] mybyte = new byte[2];
            mybyte[1] = (byte) ((s << 16) >> 24);
            mybyte[0] = (byte) ((s << 24) >> 24);
            bos.write(mybyte);
        }

        /**
         * Writes the int little-endian; for example, 16000 (0x3E80) becomes 80 3E 00 00.
         */
        private void WriteInt(ByteArrayOutputStream bos, int n) throws IOException {
            byte[] buf = new byte[4];
            buf[3] = (byte) (n >> 24);
            buf[2] = (byte) ((n << 8) >> 24);
            buf[1] = (byte) ((n << 16) >> 24);
            buf[0] = (byte) ((n << 24) >> 24);
            bos.write(buf);
        }

        private void WriteChar(ByteArrayOutputStream bos, char[] id) {
            for (int i = 0; i < id.length; i++) {
                char c = id[i];
                // ByteArrayOutputStream.write keeps only the low 8 bits of each char, which is
                // enough for these ASCII tags.
                bos.write(c);
            }
        }
    }
}

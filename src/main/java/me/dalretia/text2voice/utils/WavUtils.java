/*
 * Concatenates WAV parts that share one format into a single file, assuming plain 44-byte headers.
 * mergeWav copies the first part's header, appends each part's bytes after its header, and then
 * patches the two size fields of the copied header in place.
 */
package me.dalretia.text2voice.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Joins WAV files of one format (the parts of a synthesis) into one: the first part's format,
 * every part's data, and the sizes in the header written anew.
 */
public class WavUtils {
    private static final int HEADER = 44;

    public static void mergeWav(List<File> files, File out) throws IOException {
        if (files == null || files.isEmpty()) {
            throw new IOException("no wav parts");
        }
        byte[] header = new byte[HEADER];
        try (InputStream in = new FileInputStream(files.get(0))) {
            // The first part's header must come back whole in a single read, or the merge is
            // refused.
            if (in.read(header) != HEADER) {
                throw new IOException("bad wav header: " + files.get(0));
            }
        }
        long dataSize = 0;
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(header);
            byte[] buf = new byte[8192];
            for (File f : files) {
                try (InputStream in = new FileInputStream(f)) {
                    // A part whose header cannot be skipped in full adds nothing.
                    if (in.skip(HEADER) != HEADER) {
                        continue;
                    }
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        dataSize += n;
                    }
                }
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            raf.seek(4);
            // The RIFF size is the file length minus 8, and the data size is the sample bytes: two
            // parts of 1000 bytes give 2036 at offset 4 and 2000 at offset 40.
            raf.write(le32(dataSize + HEADER - 8));
            raf.seek(40);
            raf.write(le32(dataSize));
        }
    }

    /**
     * Little-endian, as WAV headers are: 2000 gives D0 07 00 00.
     */
    private static byte[] le32(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}

/*
 * Lists the device's audio files from the media store as Song objects and formats their durations
 * for display. getmusic reads four columns per row, drops rows whose file is gone, and returns the
 * rest newest first.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dalretia.text2voice.entity.Song;

/**
 * The audio files that the media store knows of on this device.
 */
public class LocalMusicUtils {

    /** Every audio file that still exists, newest first. */
    public static List<Song> getmusic(Context context) {
        List<Song> list = new ArrayList<>();
        // The column order here fixes the indexes 0 to 3 that the loop reads below.
        String[] projection = {MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows with no path, or whose file was deleted while the store still lists it, are
                // left out.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                Song song = new Song();
                // A row without a display name falls back to the file's own name.
                song.setName(cursor.getString(0) != null ? cursor.getString(0) : new File(path).getName());
                song.setPath(path);
                song.setDuration(cursor.getInt(2));
                song.setSize(cursor.getLong(3));
                list.add(song);
            }
        } catch (RuntimeException e) {
            // A failure partway through keeps the songs read so far, so callers always get a list,
            // possibly empty.
            e.printStackTrace();
        }
        return list;
    }

    /** Milliseconds as mm:ss (minutes go past 59). */
    public static String formatTime(long time) {
        // Seconds are truncated: 125999 ms gives 125 s, "02:05"; 3725000 ms gives "62:05".
        long seconds = time / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

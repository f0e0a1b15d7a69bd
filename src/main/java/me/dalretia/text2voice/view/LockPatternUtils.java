package me.dalretia.text2voice.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Keeps the gesture lock: a pattern is the list of the touched cells (0-8, row by row on a 3x3
 * grid), stored as the SHA-1 hash of that sequence in the "lock" preferences, never in clear.
 */
public class LockPatternUtils {

    private static final String PREFS = "lock";
    private static final String KEY_PATTERN = "pattern_hash";

    private final SharedPreferences sp;

    public LockPatternUtils(Context context) {
        sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean savedPatternExists() {
        return sp.contains(KEY_PATTERN);
    }

    public void saveLockPattern(List<Integer> pattern) {
        sp.edit().putString(KEY_PATTERN, patternToHash(pattern)).apply();
    }

    /**
     * True only when a pattern is saved and this one is the same sequence of cells.
     */
    public boolean checkPattern(List<Integer> pattern) {
        String saved = sp.getString(KEY_PATTERN, null);
        return saved != null && pattern != null && saved.equals(patternToHash(pattern));
    }

    public void clearLock() {
        sp.edit().remove(KEY_PATTERN).apply();
    }

    private static String patternToHash(List<Integer> pattern) {
        StringBuilder cells = new StringBuilder();
        for (Integer cell : pattern) {
            cells.append(cell).append(',');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(cells.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

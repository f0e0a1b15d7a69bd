/*
 * Keeps a log of generated voice records as one JSON array of string-valued objects in a single
 * file under Conf.VOICE_PATH. writeLog(Text2Voice) reads the whole file, appends one object and
 * rewrites the file. getVoices parses the file back into Text2Voice objects, newest first.
 * deleteVoice removes a record by text match and rewrites the file through writeLog(String). I/O
 * and JSON exceptions are caught and printed rather than thrown, so callers get a quiet no-op or
 * an empty result.
 */
package me.dalretia.text2voice.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Text2Voice;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    /**
     * Every method reads or writes this one path, and each write replaces the full file contents.
     */
    private static String logPath = Conf.VOICE_PATH + "log.t2v";

    public static void writeLog(Text2Voice t2v) {

        File file = new File(logPath);
        // A new file is seeded with "[]" so that the parse below sees an empty array instead of an
        // empty string, which would fail to parse.
        if (!file.exists()) {
            try {
                file.createNewFile();

                try {
                    FileOutputStream openFileOutput = new FileOutputStream(logPath, true);
                    openFileOutput.write("[]".getBytes());
                    openFileOutput.flush();
                    openFileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the read or parse fails, jArray stays null and nothing is written.
        String read = readFileSdcard();
        JSONArray jArray = null;
        try {
            // The file is reparsed in full each time, so the cost of appending grows with the size
            // of the log.
            jArray = new JSONArray(read);

            // Stores the same nine keys that getVoices reads back with getString. An object
            // missing any of these keys would be skipped on read.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("u_id", t2v.getAuthorId());
            map.put("fileName", t2v.getFileName());
            map.put("fileUrl", t2v.getFileUrl());
            map.put("fileTime", t2v.getFileTime());
            map.put("type", t2v.getType());
            map.put("content", t2v.getContent());
            map.put("mark", t2v.getMark());
            map.put("fileSize", t2v.getFileSize());
            map.put("duration", t2v.getDuration());
            JSONObject jObject = new JSONObject(map);

            jArray.put(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jArray == null) {
            return;
        }

        try {
            // With append set to false, the rewritten array replaces the old contents entirely.
            // The finally block closes the stream even if the write fails.
            FileOutputStream openFileOutput = new FileOutputStream(logPath, false);
            try {
                openFileOutput.write(jArray.toString().getBytes());
                openFileOutput.flush();
            } finally {
                openFileOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Overwrites the log with the given text as-is, with no JSON check. deleteVoice uses this to
     * store its edited string.
     */
    public static void writeLog(String t2v) {

        try {
            FileOutputStream openFileOutput = new FileOutputStream(logPath, false);
            try {
                openFileOutput.write(t2v.getBytes());
                openFileOutput.flush();
            } finally {
                openFileOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole file in one read call, sized by available(). On any exception, such as a
     * missing file, it returns the empty string.
     */
    public static String readFileSdcard() {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(logPath);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns an empty list when the file is missing, empty or not a JSON array. A single bad
     * entry is skipped without stopping the rest.
     */
    public static ArrayList<Text2Voice> getVoices() {
        String read = readFileSdcard();
        JSONArray array = null;

        ArrayList<Text2Voice> list = new ArrayList<Text2Voice>();
        try {
            // An empty or malformed file leaves array null, and an empty list is returned.
            array = new JSONArray(read);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (array == null) {
            return list;
        }

        // Iterates from the last element to the first, so the most recently appended record comes
        // first. For example, with three stored records, indices 2, 1 and 0 are returned in that
        // order.
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject jsonObject;
            try {
                jsonObject = array.getJSONObject(i);
                Text2Voice voice = new Text2Voice();
                voice.setAuthorId(jsonObject.getString("u_id"));
                voice.setContent(jsonObject.getString("content"));
                voice.setDuration(jsonObject.getString("duration"));
                voice.setFileName(jsonObject.getString("fileName"));
                voice.setFileSize(jsonObject.getString("fileSize"));
                voice.setFileTime(jsonObject.getString("fileTime"));
                voice.setFileUrl(jsonObject.getString("fileUrl"));
                voice.setMark(jsonObject.getString("mark"));
                voice.setType(jsonObject.getString("type"));
                list.add(voice);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return list;
    }

    public static void deleteVoice(Text2Voice t2v) {

        String read = readFileSdcard();

        // Rebuilds the record with the same keys that writeLog uses, so that its serialized form
        // can be matched against the stored text.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("u_id", t2v.getAuthorId());
        map.put("fileName", t2v.getFileName());
        map.put("fileUrl", t2v.getFileUrl());
        map.put("fileTime", t2v.getFileTime());
        map.put("type", t2v.getType());
        map.put("content", t2v.getContent());
        map.put("mark", t2v.getMark());
        map.put("fileSize", t2v.getFileSize());
        map.put("duration", t2v.getDuration());

        JSONObject jObject = new JSONObject(map);

        String delString = jObject.toString();

        // Removes every exact textual occurrence of the serialized object. If the stored text
        // differs in any way, such as key order or escaping, nothing is removed.
        String replace = read.replace(delString, "");

        writeLog(replace);
    }

}

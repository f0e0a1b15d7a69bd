/*
 * Static helpers that read and write text-to-speech records in a table named voice, on a database
 * the caller opens and passes in; none of them closes it. The column names differ from DBManager's
 * voices table: authorId, time and note map onto the entity's author id, file time and mark, and
 * fileMp3Url is an extra column. Deletes, updates and single lookups find rows by fileUrl, except
 * one helper that matches authorId instead.
 */
package me.dalretia.text2voice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import me.dalretia.text2voice.entity.Text2Voice;

/**
 * @Type SQLDBUtils SQLiteDB工具类
 *
 */
public class SQLDBUtils {

    /**
     * @param db
     * @return ArrayList<Text2Voice>
     * @Title: getVoices
     * @Description: 读取文本数据
     */
    public static ArrayList<Text2Voice> getVoices(SQLiteDatabase db) {
        // The highest _id comes first.
        String sql = "select * from voice ORDER BY _id DESC";
        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<Text2Voice> voices = new ArrayList<Text2Voice>();
        while (cursor.moveToNext()) {
            Text2Voice voice = new Text2Voice();
            voice.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            voice.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            // A NULL fileMp3Url is turned into an empty string, so callers get "" rather than null
            // for entries without an MP3 path.
            if (cursor.getString(cursor.getColumnIndex("fileMp3Url")) == null) {
                voice.setFileMp3Url("");
            } else {
                voice.setFileMp3Url(cursor.getString(cursor.getColumnIndex("fileMp3Url")));
            }
            voice.setAuthorId(cursor.getString(cursor.getColumnIndex("authorId")));
            voice.setContent(cursor.getString(cursor.getColumnIndex("content")));
            voice.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            voice.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            // The time and note columns fill the entity's file time and mark.
            voice.setFileTime(cursor.getString(cursor.getColumnIndex("time")));
            voice.setMark(cursor.getString(cursor.getColumnIndex("note")));
            voices.add(voice);
        }
        cursor.close();
        return voices;
    }


    /**
     * @param db
     * @param voice
     * @return void
     * @Title: delVoice
     * @Description: 删除文本数据
     */
    public static void delVoice(SQLiteDatabase db, Text2Voice voice) {
        // Every row sharing this fileUrl is deleted.
        String whereClause = "fileUrl=?";
        String[] whereArgs = {voice.getFileUrl()};
        db.delete("voice", whereClause, whereArgs);
    }

    /**
     * Inserts one row and returns its id, or -1 if the insert fails; _id is left for SQLite to
     * assign.
     */
    public static long add(SQLiteDatabase db, Text2Voice voice) {
        ContentValues values = new ContentValues();
        values.put("authorId", voice.getAuthorId());
        values.put("fileName", voice.getFileName());
        values.put("fileUrl", voice.getFileUrl());
        values.put("fileMp3Url", voice.getFileMp3Url());
        values.put("time", voice.getFileTime());
        values.put("content", voice.getContent());
        values.put("note", voice.getMark());
        values.put("fileSize", voice.getFileSize());
        values.put("duration", voice.getDuration());
        return db.insert("voice", null, values);
    }

    public static void updateVoice(SQLiteDatabase db, Text2Voice voice) {
        ContentValues values = new ContentValues();
        values.put("note", voice.getMark());
        values.put("fileSize", voice.getFileSize());
        values.put("duration", voice.getDuration());
        values.put("fileMp3Url", voice.getFileMp3Url());
        values.put("fileName", voice.getFileName());
        // Rows are keyed by fileUrl, which is itself left unchanged, as are authorId, content and
        // time.
        String whereClause = "fileUrl = ?";
        String[] whereArgs = {voice.getFileUrl()};
        db.update("voice", values, whereClause, whereArgs);
    }

    /**
     * Changes only the note column of the rows with this fileUrl.
     */
    public static void updateVoiceMark(SQLiteDatabase db, String mark, String fileUrl) {
        ContentValues values = new ContentValues();
        values.put("note", mark);
        String whereClause = "fileUrl = ?";
        String[] whereArgs = {fileUrl};
        db.update("voice", values, whereClause, whereArgs);
    }

    /**
     * Performs the same update as updateVoiceMark, but selects rows by author, so several rows can
     * receive the mark at once.
     */
    public static void updateVoiceMarkById(SQLiteDatabase db, String mark, String authorId) {
        ContentValues values = new ContentValues();
        values.put("note", mark);
        // This matches the authorId column exactly.
        String whereClause = "authorId = ?";
        String[] whereArgs = {authorId};
        db.update("voice", values, whereClause, whereArgs);
    }


    /**
     * Returns the first row with this fileUrl, or an empty Text2Voice when none matches. The ""
     * concatenation turns a null fileUrl into the string "null".
     */
    public static Text2Voice getVoice(SQLiteDatabase db, Text2Voice voice) {
        Cursor cursor = db.rawQuery("SELECT * FROM voice where fileUrl=?",
                new String[]{"" + voice.getFileUrl()});
        Text2Voice voice2 = new Text2Voice();
        if (cursor.moveToFirst()) {
            voice2 = new Text2Voice();
            voice2.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            voice2.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            if (cursor.getString(cursor.getColumnIndex("fileMp3Url")) == null) {
                voice2.setFileMp3Url("");
            } else {
                voice2.setFileMp3Url(cursor.getString(cursor.getColumnIndex("fileMp3Url")));
            }
            voice2.setAuthorId(cursor.getString(cursor.getColumnIndex("authorId")));
            voice2.setContent(cursor.getString(cursor.getColumnIndex("content")));
            voice2.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            voice2.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            voice2.setFileTime(cursor.getString(cursor.getColumnIndex("time")));
            voice2.setMark(cursor.getString(cursor.getColumnIndex("note")));
        }
        cursor.close();
        return voice2;
    }

}

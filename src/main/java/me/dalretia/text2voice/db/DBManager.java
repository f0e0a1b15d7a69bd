/*
 * Stores and reads four kinds of records in one SQLite database opened through DBHelper:
 * text-to-speech entries in the voices table, notes, QR code records and audio files. The
 * constructor opens one writable handle that every method shares, and closeDB closes it, so
 * closeDB must be the last call on an instance. Each read method runs a query, copies the columns
 * it needs from the cursor into a new entity, then closes the cursor. Each write method fills a
 * ContentValues from an entity's getters and hands it to insert, update or delete. Single-record
 * lookups return an empty entity rather than null when nothing matches.
 */
package me.dalretia.text2voice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.entity.Notes;
import me.dalretia.text2voice.entity.QCode;
import me.dalretia.text2voice.entity.Text2Voice;

/**
 * @ClassName DBManager
 * 语音、笔记、二维码和音频的存储
 * <p/>
 */
public class DBManager {
    /**
     * Table names for the note, QR code and audio methods; the voice methods name their voices
     * table inline instead.
     */
    private String DB_NAME_NOTE = "note";
    private String DB_NAME_QRCODE = "qrcode";
    private String DB_NAME_AUDIO = "audios";

    /**
     * Kept so addQRCode can read the device's ANDROID_ID through the content resolver.
     */
    private Context context;
    private DBHelper helper;
    /**
     * The single writable handle opened in the constructor and used by every method until closeDB.
     */
    private SQLiteDatabase db;

    public DBManager(Context context) {
        this.context = context;
        helper = new DBHelper(context);
        // The handle is opened eagerly, so a failure to open the database surfaces from the
        // constructor rather than from a later query.
        db = helper.getWritableDatabase();
    }


    /**
     * @return ArrayList<Text2Voice>
     * @Title: getVoices
     * @Description: 读取所有的本地的文本数据需要进行转语音
     */
    public ArrayList<Text2Voice> getVoices() {
        ArrayList<Text2Voice> voices = new ArrayList<Text2Voice>();
        // Rows come back with the highest _id first. Each row becomes a Text2Voice; the type
        // column is not copied here, unlike in getVoice.
        Cursor cursor = db.rawQuery("SELECT * FROM voices order by _id desc",
                null);
        while (cursor.moveToNext()) {
            Text2Voice voice = new Text2Voice();
            voice.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            voice.setAuthorId(cursor.getString(cursor.getColumnIndex("u_id")));
            voice.setContent(cursor.getString(cursor.getColumnIndex("content")));
            voice.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            voice.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            voice.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            voice.setFileTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            voice.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            voice.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            voices.add(voice);
        }
        cursor.close();
        return voices;
    }

    /**
     * @param title
     * @return ArrayList<Text2Voice>
     * @Title: getVoicesByTitle
     * @Description: 按内容搜索本地的文本数据
     */
    public ArrayList<Text2Voice> getVoicesByTitle(String title) {
        ArrayList<Text2Voice> voices = new ArrayList<Text2Voice>();
        // The search text is wrapped in % on both sides and bound as a parameter, so "hi" becomes
        // "%hi%" and matches any content containing hi. An empty title yields "%%" and returns
        // every row with non-null content, and any % or _ inside the title act as wildcards. A
        // null title becomes the literal text "null" through string concatenation.
        Cursor cursor = db.rawQuery("SELECT * FROM voices where content like ? order by _id desc",
                new String[]{"%" + title + "%"});
        while (cursor.moveToNext()) {
            Text2Voice voice = new Text2Voice();
            voice.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            voice.setAuthorId(cursor.getString(cursor.getColumnIndex("u_id")));
            voice.setContent(cursor.getString(cursor.getColumnIndex("content")));
            voice.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            voice.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            voice.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            voice.setFileTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            voice.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            voice.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            voices.add(voice);
        }
        cursor.close();
        return voices;
    }

    /**
     * @param voice
     * @return long
     * @Title: add
     * @Description: 新增文件
     */
    public long add(Text2Voice voice) {
        // Writes all nine fields, including type, and leaves _id for SQLite to assign. insert
        // returns the new row id, or -1 if the insert fails.
        ContentValues values = new ContentValues();
        values.put("u_id", voice.getAuthorId());
        values.put("fileName", voice.getFileName());
        values.put("fileUrl", voice.getFileUrl());
        values.put("fileTime", voice.getFileTime());
        values.put("type", voice.getType());
        values.put("content", voice.getContent());
        values.put("mark", voice.getMark());
        values.put("fileSize", voice.getFileSize());
        values.put("duration", voice.getDuration());
        return db.insert("voices", null, values);
    }

    /**
     * @param voice
     * @return long
     * @Title: addOrUpdate
     * @Description: 更新或新增文件
     */
    public long addOrUpdate(Text2Voice voice) {
        String sql = "select count(*) from voices where u_id=?";
        Cursor cursorCount = db.rawQuery(sql, new String[]{"" + voice.getAuthorId()});
        // getSize counts the rows whose u_id equals this voice's author id, and that count chooses
        // between update and insert.
        int count = getSize(voice);
        if (count > 0) {
            ContentValues values = new ContentValues();
            values.put("u_id", voice.getAuthorId());
            values.put("fileName", voice.getFileName());
            values.put("fileUrl", voice.getFileUrl());
            values.put("fileTime", voice.getFileTime());
            values.put("type", voice.getType());
            values.put("content", voice.getContent());
            values.put("mark", voice.getMark());
            values.put("fileSize", voice.getFileSize());
            values.put("duration", voice.getDuration());
            // Every row sharing the u_id is overwritten with the same nine values. The result is
            // the number of rows changed, so with two matching rows the method returns 2 rather
            // than a row id.
            int res = db.update("voices", values, "u_id=?", new String[]{
                    "" + voice.getAuthorId()});
            cursorCount.close();
            return res;
        } else {
            ContentValues values = new ContentValues();
            values.put("u_id", voice.getAuthorId());
            values.put("fileName", voice.getFileName());
            values.put("fileUrl", voice.getFileUrl());
            values.put("fileTime", voice.getFileTime());
            values.put("type", voice.getType());
            values.put("content", voice.getContent());
            values.put("mark", voice.getMark());
            values.put("fileSize", voice.getFileSize());
            values.put("duration", voice.getDuration());
            // In this branch the result is the inserted row id, or -1, whereas the update branch
            // returns a row count.
            long res = db.insert("voices", null, values);
            cursorCount.close();
            return res;
        }
    }

    /**
     * @param voice
     * @return void
     * @Title: delVoice
     * @Description: 删除Voice
     */
    public void delVoice(Text2Voice voice) {
        // Deletes every voices row with this file URL, not only the row matching the voice's _id.
        String whereClause = "fileUrl=?";
        String[] whereArgs = {voice.getFileUrl()};
        db.delete("voices", whereClause, whereArgs);
    }

    /**
     * 数据大小
     *
     * @param voice
     * @return
     */
    public int getSize(Text2Voice voice) {
        int count = 0;
        String sql = "select count(*) from voices where u_id=?";
        // Concatenating with "" turns a null author id into the string "null", so a null id counts
        // only rows whose u_id is that literal text.
        Cursor cursorCount = db.rawQuery(sql, new String[]{"" + voice.getAuthorId()});
        // count(*) always produces exactly one row, so this branch runs on every call and a result
        // of 0 means no match.
        if (cursorCount.moveToNext()) {
            count = cursorCount.getInt(0);
        }
        cursorCount.close();
        return count;
    }


    /**
     * Stores newTitle in the duration column of every row whose u_id equals oldTitle; no other
     * column changes.
     */
    public void updateVoiceTitle(String oldTitle, String newTitle) {
        ContentValues values = new ContentValues();
        values.put("duration", newTitle);
        String whereClause = "u_id = ?";
        String[] whereArgs = {"" + oldTitle};
        db.update("voices", values, whereClause, whereArgs);
    }

    /**
     * Moves the rows from author id oldTitle to newTitle and sets their fileName in the same
     * update, so later lookups by the old id find nothing.
     */
    public void updateVoiceUrlAndId(String oldTitle, String newTitle, String fileName) {
        ContentValues values = new ContentValues();
        values.put("u_id", newTitle);
        values.put("fileName", fileName);
        String whereClause = "u_id = ?";
        String[] whereArgs = {"" + oldTitle};
        db.update("voices", values, whereClause, whereArgs);
    }

    /**
     * Changes only mark, fileSize, fileUrl and duration for every row with this author id.
     * content, fileName, fileTime and type keep their stored values.
     */
    public void updateVoice(Text2Voice voice) {
        ContentValues values = new ContentValues();
        values.put("mark", voice.getMark());
        values.put("fileSize", voice.getFileSize());
        values.put("fileUrl", voice.getFileUrl());
        values.put("duration", voice.getDuration());
        String whereClause = "u_id = ?";
        String[] whereArgs = {"" + voice.getAuthorId()};
        db.update("voices", values, whereClause, whereArgs);
    }


    /**
     * Reads only the first row if several share the u_id, and this path also copies type. When no
     * row matches, the empty Text2Voice created below is returned, so callers get default field
     * values instead of null.
     */
    public Text2Voice getVoice(Text2Voice voice) {
        Cursor cursor = db.rawQuery("SELECT * FROM voices where u_id=?",
                new String[]{"" + voice.getAuthorId()});
        Text2Voice voice2 = new Text2Voice();
        if (cursor.moveToFirst()) {
            voice2 = new Text2Voice();
            voice2.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            voice2.setAuthorId(cursor.getString(cursor.getColumnIndex("u_id")));
            voice2.setContent(cursor.getString(cursor.getColumnIndex("content")));
            voice2.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            voice2.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            voice2.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            voice2.setFileTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            voice2.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            voice2.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            voice2.setType(cursor.getString(cursor.getColumnIndex("type")));
        }
        cursor.close();
        return voice2;
    }

    /**
     * Performs the same lookup as getVoice(Text2Voice), keyed directly by the given u_id string.
     */
    public Text2Voice getVoice(String text) {
        Cursor cursor = db.rawQuery("SELECT * FROM voices where u_id=?",
                new String[]{"" + text});
        Text2Voice voice2 = new Text2Voice();
        if (cursor.moveToFirst()) {
            voice2 = new Text2Voice();
            voice2.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            voice2.setAuthorId(cursor.getString(cursor.getColumnIndex("u_id")));
            voice2.setContent(cursor.getString(cursor.getColumnIndex("content")));
            voice2.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            voice2.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            voice2.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            voice2.setFileTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            voice2.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            voice2.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            voice2.setType(cursor.getString(cursor.getColumnIndex("type")));
        }
        cursor.close();
        return voice2;
    }

    // 关闭数据库
    public void closeDB() {
        // Closes the shared handle; any later call on this instance uses a closed database and
        // throws IllegalStateException.
        db.close();
    }

    public void addNote(Notes note) {
        ContentValues values = new ContentValues();
        // Ids and the time are stored as text built by string concatenation; getAllNote and
        // getNote later parse them back with Long.parseLong.
        values.put("note_id", "" + note.getId());
        values.put("user_id", "" + note.getUserId()); // 信息是哪个用户的id
        values.put("note_type", note.getAppType()); // 信息是哪个跳转类型
        values.put("title", note.getTitle()); // 信息标题
        values.put("content", note.getContent()); // 信息内容
        values.put("note_time", "" + note.getTime()); // 信息时间
        values.put("expand1", ""); // 保留字段1
        db.insert(DB_NAME_NOTE, null, values);
    }


    public void deleteNote(Notes note) {
        // Notes are matched by time rather than by id, so every note stored with the same
        // note_time is removed together.
        String whereClause = "note_time=?";
        String[] whereArgs = {"" + note.getTime()};
        db.delete(DB_NAME_NOTE, whereClause, whereArgs);
    }


    public void deleteAllNote() {
        // A null where clause deletes every row in the note table.
        db.delete(DB_NAME_NOTE, null, null);
    }


    public ArrayList<Notes> getAllNote() {
        ArrayList<Notes> notes = new ArrayList<Notes>();
        // The newest note_time comes first.
        String sql = "select * from " + DB_NAME_NOTE + " order by note_time desc";
        Cursor cursorCount = db.rawQuery(sql, null);
        while (cursorCount.moveToNext()) {
            Notes note = new Notes();
            // note_id and note_time are parsed with Long.parseLong, so a null or non-numeric value
            // in either column throws NumberFormatException and aborts the read.
            note.setId(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("note_id"))));
            note.setAppType(cursorCount.getString(cursorCount
                    .getColumnIndex("note_type")));
            note.setTitle(cursorCount.getString(cursorCount
                    .getColumnIndex("title")));
            note.setContent(cursorCount.getString(cursorCount
                    .getColumnIndex("content")));
            note.setTime(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("note_time"))));
            note.setUserId(cursorCount.getString(cursorCount
                    .getColumnIndex("user_id")));
            notes.add(note);
        }
        cursorCount.close();
        return notes;
    }

    public Notes getNote(long id) {
        Notes note = new Notes();
        // The id is embedded as quoted text so that it compares against the string form that
        // addNote wrote.
        String sql = "select * from " + DB_NAME_NOTE + " where note_id = '" + id + "'";
        Cursor cursorCount = db.rawQuery(sql, null);
        // 根据Id去查拿到的应该是只有一条数据
        while (cursorCount.moveToNext()) {
            note.setId(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("note_id"))));
            note.setAppType(cursorCount.getString(cursorCount
                    .getColumnIndex("note_type")));
            note.setTitle(cursorCount.getString(cursorCount
                    .getColumnIndex("title")));
            note.setContent(cursorCount.getString(cursorCount
                    .getColumnIndex("content")));
            note.setTime(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("note_time"))));
            note.setUserId(cursorCount.getString(cursorCount
                    .getColumnIndex("user_id")));
        }
        cursorCount.close();
        return note;
    }

    public Notes getNote(String userId) {
        Notes note = new Notes();
        String sql = "select * from " + DB_NAME_NOTE + " where user_id = ?";
        Cursor cursorCount = db.rawQuery(sql, new String[]{"" + userId});
        // Unlike getNote(long), a lookup by user_id can match many notes; the loop keeps only the
        // last row the cursor returns.
        while (cursorCount.moveToNext()) {
            note.setId(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("note_id"))));
            note.setAppType(cursorCount.getString(cursorCount
                    .getColumnIndex("note_type")));
            note.setTitle(cursorCount.getString(cursorCount
                    .getColumnIndex("title")));
            note.setContent(cursorCount.getString(cursorCount
                    .getColumnIndex("content")));
            note.setTime(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("note_time"))));
            note.setUserId(cursorCount.getString(cursorCount
                    .getColumnIndex("user_id")));
        }
        cursorCount.close();
        return note;
    }


    public void updateNote(Notes note) {
        ContentValues values = new ContentValues();

        values.put("note_id", "" + note.getId());
        values.put("user_id", "" + note.getUserId()); // 信息是哪个用户的id
        values.put("note_type", note.getAppType()); // 信息是哪个跳转类型
        values.put("title", note.getTitle()); // 信息标题
        values.put("note_time", "" + note.getTime());
        values.put("content", note.getContent());
        // The row is matched by note_id. Every column except expand1 is rewritten, and note_id is
        // written back with its own value, so the row keeps its key.
        String whereClause = "note_id=?";
        String[] whereArgs = {"" + note.getId()};
        db.update(DB_NAME_NOTE, values, whereClause, whereArgs);
    }

    public void addQRCode(QCode qCode) {
        ContentValues values = new ContentValues();
        // qrcode_id is the insert time in milliseconds and is independent of qrcode_time, which
        // comes from the QCode. Two inserts in the same millisecond get the same id.
        values.put("qrcode_id", "" + System.currentTimeMillis());
        // The stored user id is the device's ANDROID_ID, so every QR code saved on this device
        // shares one value.
        values.put("user_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)); // 信息是哪个用户的id
        values.put("qrcode_type", qCode.getType()); // 信息是哪个跳转类型
        values.put("qrscan_type", qCode.getScanType()); // 信息是哪个跳转类型
        values.put("title", qCode.getTitle()); // 信息标题
        values.put("content", qCode.getContent()); // 信息内容
        values.put("qrcode_time", "" + qCode.getTime()); // 信息时间
        values.put("expand1", ""); // 保留字段1
        db.insert(DB_NAME_QRCODE, null, values);
    }

    public void deleteQRCode(QCode qCode) {
        // As in deleteNote, deletion keys on the timestamp, removing every QR code with that
        // qrcode_time.
        String whereClause = "qrcode_time=?";
        String[] whereArgs = {"" + qCode.getTime()};
        db.delete(DB_NAME_QRCODE, whereClause, whereArgs);
    }

    public void deleteAllQRCode() {
        db.delete(DB_NAME_QRCODE, null, null);
    }

    /**
     * Clears only the rows of one scan type, whereas the no-argument overload empties the whole
     * table.
     */
    public void deleteAllQRCode(String ScanType) {
        String whereClause = "qrscan_type=?";
        String[] whereArgs = {ScanType};
        db.delete(DB_NAME_QRCODE, whereClause, whereArgs);
    }

    public ArrayList<QCode> getAllQRCode(String qrscan_type) {
        ArrayList<QCode> qCodes = new ArrayList<QCode>();
        // Filters by scan type and returns the newest qrcode_time first. qrcode_id and user_id are
        // not read back into the QCode.
        String sql = "select * from " + DB_NAME_QRCODE + " where qrscan_type=? order by qrcode_time desc";
        Cursor cursorCount = db.rawQuery(sql, new String[]{"" + qrscan_type});
        while (cursorCount.moveToNext()) {
            QCode qCode = new QCode();
            qCode.setType(cursorCount.getString(cursorCount
                    .getColumnIndex("qrcode_type")));
            qCode.setScanType(cursorCount.getString(cursorCount
                    .getColumnIndex("qrscan_type")));
            qCode.setTitle(cursorCount.getString(cursorCount
                    .getColumnIndex("title")));
            qCode.setContent(cursorCount.getString(cursorCount
                    .getColumnIndex("content")));
            // Long.parseLong throws NumberFormatException if qrcode_time is null or non-numeric.
            qCode.setTime(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("qrcode_time"))));
            qCodes.add(qCode);
        }
        cursorCount.close();
        return qCodes;
    }

    public QCode getQRCode(long time) {
        QCode qCode = new QCode();
        // This matches qrcode_time, not qrcode_id. As in getNote, the
        // last matching row wins, and no match gives an empty QCode.
        String sql = "select * from " + DB_NAME_QRCODE + " where qrcode_time = '" + time + "'";
        Cursor cursorCount = db.rawQuery(sql, null);
        while (cursorCount.moveToNext()) {
            qCode.setType(cursorCount.getString(cursorCount
                    .getColumnIndex("qrcode_type")));
            qCode.setScanType(cursorCount.getString(cursorCount
                    .getColumnIndex("qrscan_type")));
            qCode.setTitle(cursorCount.getString(cursorCount
                    .getColumnIndex("title")));
            qCode.setContent(cursorCount.getString(cursorCount
                    .getColumnIndex("content")));
            qCode.setTime(Long.parseLong(cursorCount.getString(cursorCount
                    .getColumnIndex("qrcode_time"))));
        }
        cursorCount.close();
        return qCode;
    }


    public void updateQRCode(QCode qCode) {
        ContentValues values = new ContentValues();
        values.put("qrcode_type", qCode.getType()); // 信息是哪个跳转类型
        values.put("qrscan_type", qCode.getScanType()); // 信息是哪个跳转类型
        values.put("title", qCode.getTitle()); // 信息标题
        values.put("qrcode_time", "" + qCode.getTime());
        values.put("content", qCode.getContent());
        // The row is found by qrcode_time and that same time is written back, so a QCode's time
        // acts as its key and cannot be changed through this method.
        String whereClause = "qrcode_time=?";
        String[] whereArgs = {"" + qCode.getTime()};
        db.update(DB_NAME_QRCODE, values, whereClause, whereArgs);
    }

    /**
     * In addition to the voice fields, audio rows carry a url and a status. delAudio and
     * updateAudio match on _id, so the AudioFile passed to them needs the row id returned here, or
     * one read back by getAudios.
     */
    public long addAudio(AudioFile audioFile) {
        ContentValues values = new ContentValues();
        values.put("u_id", audioFile.getAuthorId());
        values.put("fileName", audioFile.getFileName());
        values.put("fileUrl", audioFile.getFileUrl());
        values.put("fileTime", audioFile.getFileTime());
        values.put("type", audioFile.getType());
        values.put("content", audioFile.getContent());
        values.put("mark", audioFile.getMark());
        values.put("fileSize", audioFile.getFileSize());
        values.put("duration", audioFile.getDuration());
        values.put("url", audioFile.getUrl());
        values.put("status", audioFile.getStatus());
        return db.insert(DB_NAME_AUDIO, null, values);
    }

    public void delAudio(AudioFile audioFile) {
        // Unlike the voice methods, audio rows are deleted by _id.
        String whereClause = "_id=?";
        String[] whereArgs = {"" + audioFile.getId()};
        db.delete(DB_NAME_AUDIO, whereClause, whereArgs);
    }

    public List<AudioFile> getAudios() {
        List<AudioFile> audios = new ArrayList<AudioFile>();
        // The highest _id comes first.
        String sql = "SELECT * FROM " + DB_NAME_AUDIO + " order by _id desc";
        Cursor cursor = db.rawQuery(sql,
                null);
        while (cursor.moveToNext()) {
            AudioFile audioFile = new AudioFile();
            audioFile.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            audioFile.setAuthorId(cursor.getString(cursor.getColumnIndex("u_id")));
            audioFile.setContent(cursor.getString(cursor.getColumnIndex("content")));
            // duration is read as a long and status as an int here, while the voices methods treat
            // duration as text.
            audioFile.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            audioFile.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            audioFile.setFileSize(cursor.getString(cursor.getColumnIndex("fileSize")));
            audioFile.setFileTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            audioFile.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
            audioFile.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            audioFile.setMark(cursor.getString(cursor.getColumnIndex("mark")));
            audioFile.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            audioFile.setType(cursor.getString(cursor.getColumnIndex("type")));
            audios.add(audioFile);
        }
        cursor.close();
        return audios;
    }

    public void updateAudio(AudioFile audioFile) {
        ContentValues values = new ContentValues();
        values.put("mark", audioFile.getMark());
        values.put("content", audioFile.getContent());
        values.put("status", audioFile.getStatus());
        // Only mark, content and status change; the row is chosen by _id.
        String whereClause = "_id = ?";
        String[] whereArgs = {"" + audioFile.getId()};
        db.update(DB_NAME_AUDIO, values, whereClause, whereArgs);
    }
}

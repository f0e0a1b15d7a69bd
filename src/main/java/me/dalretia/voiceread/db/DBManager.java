/*
 * Wraps one writable SQLite connection and maps rows of two tables to entities: the voiceread
 * table holds Read records keyed by the text column u_id, and the books table holds TextFile
 * records keyed by the integer _id. The connection is opened in the constructor and shared by
 * every method until closeDB, so no method may be called after closeDB. Reads walk a Cursor by
 * column name and close it before returning, while writes go through ContentValues with insert,
 * update or delete. fileTime is stored as the decimal text of a long and parsed back with
 * Long.parseLong on each read.
 */
package me.dalretia.voiceread.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import me.dalretia.text2voice.db.DBHelper;
import me.dalretia.text2voice.entity.TextFile;
import me.dalretia.voiceread.entity.Read;

public class DBManager {

    private DBHelper helper;
    private SQLiteDatabase db;
    private String DB_NAME_BOOK = "books";

    /**
     * Opens the database once here; DBHelper decides the schema, and the same handle serves all
     * later calls.
     */
    public DBManager(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * 查询语音列表
     * @return
     */
    public ArrayList<Read> getVoices() {
        // Newest rows come first because of order by _id desc; an empty table yields an empty
        // list, not null.
        ArrayList<Read> lists = new ArrayList<Read>();
        Cursor c = db.rawQuery("SELECT * FROM voiceread order by _id desc", null);
        while (c.moveToNext()) {
            Read doc = new Read();
            // u_id becomes the Read id while _id is not read; fileName fills the title and
            // fayinren the voice.
            doc.setId(c.getString(c.getColumnIndex("u_id")));
            doc.setContent(c.getString(c.getColumnIndex("content")));
            doc.setDuration(c.getString(c.getColumnIndex("duration")));
            doc.setTitle(c.getString(c.getColumnIndex("fileName")));
            doc.setVoice(c.getString(c.getColumnIndex("fayinren")));
            // A null or non-numeric fileTime would make parseLong throw NumberFormatException, so
            // each writer stores the time as digits.
            doc.setTime(Long.parseLong(c.getString(c.getColumnIndex("fileTime"))));
            doc.setFileUrl(c.getString(c.getColumnIndex("fileUrl")));
            doc.setMark(c.getString(c.getColumnIndex("mark")));
            doc.setType(c.getString(c.getColumnIndex("type")));
            doc.setUrl(c.getString(c.getColumnIndex("url")));
            lists.add(doc);
        }
        c.close();
        return lists;
    }

    public int getSize(Read read){
        // count(*) yields exactly one row, so the loop body runs once and returns the count; the
        // trailing return 0 is reached only if no row comes back.
        String sql = "select count(*) from voiceread where u_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(read.getId())});
        while (cursor.moveToNext()) {
            int size = cursor.getInt(0);
            cursor.close();
            return size;
        }
        cursor.close();
        return 0;
    }

    /**
     * 添加语音
     * @param read
     * @return
     */
    public long add(Read read) {
        // Inserts a new row even when u_id already exists; addOrUpdate is the variant that checks
        // first. Returns the new row id, or -1 when SQLite rejects the insert, and fileSize is
        // written as an empty string.
        ContentValues cv = new ContentValues();
        cv.put("u_id", read.getId());
        cv.put("fileName", read.getTitle());
        cv.put("fileUrl", read.getFileUrl());
        // Concatenating with "" stores the long as text, e.g. 1500 becomes "1500", which getVoices
        // parses back.
        cv.put("fileTime","" +  read.getTime());
        cv.put("type", read.getType());
        cv.put("content", read.getContent());
        cv.put("mark", read.getMark());
        cv.put("fileSize", "");
        cv.put("duration", read.getDuration());
        cv.put("type", read.getType());
        cv.put("fayinren", read.getVoice());
        cv.put("url", read.getUrl());
        long row = db.insert("voiceread", null, cv);
        Log.i("info", "数量=0 " + row);
        return row;
    }

    /**
     * 插入或更新
     * @param read
     * @return
     */
    public long addOrUpdate(Read read) {
        ContentValues cv;
        String sql = "select count(*) from voiceread where u_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(read.getId())});
        // Takes the update path when at least one row has this u_id, otherwise inserts, so the
        // return value is an affected-row count in the first case and a row id in the second.
        if (getSize(read)>0) {
            cv = new ContentValues();
            // The update path rewrites only these columns; type, fayinren and url keep their
            // stored values.
            cv.put("u_id", read.getId());
            cv.put("content", read.getContent());
            cv.put("duration", read.getDuration());
            cv.put("fileName", read.getTitle());
            cv.put("fileSize", "");
            cv.put("fileTime", read.getTime());
            cv.put("fileUrl", read.getFileUrl());
            cv.put("mark", read.getMark());
            // Every row sharing the u_id is updated.
            int i = db.update("voiceread", cv, "u_id=?", new String[]{read.getId()});
            Log.i("info", "数量> 0");
            cursor.close();
            return i;
        }

        // Same column set as add.
        cv = new ContentValues();
        cv.put("u_id", read.getId());
        cv.put("fileName", read.getTitle());
        cv.put("fileUrl", read.getFileUrl());
        cv.put("fileTime","" +  read.getTime());
        cv.put("type", read.getType());
        cv.put("content", read.getContent());
        cv.put("mark", read.getMark());
        cv.put("fileSize", "");
        cv.put("duration", read.getDuration());
        cv.put("type", read.getType());
        cv.put("fayinren", read.getVoice());
        cv.put("url", read.getUrl());
        long row = db.insert("voiceread", null, cv);
        Log.i("info", "数量=0");
        cursor.close();
        return row;

    }

    /**
     * 删除语音
     * @param read
     */
    public void delVoice(Read read) {
        // Matches by content, so every voice row with identical text is removed, not just one.
        db.delete("voiceread", "content=?",
                new String[]{read.getContent()});
    }

    /**
     * 查询书籍列表
     * @return
     */
    public ArrayList<TextFile> getBooks() {
        ArrayList<TextFile> lists = new ArrayList<TextFile>();
        // Same pattern as getVoices over books; mark fills the name and fileSize is read as an
        // int.
        Cursor c = db.rawQuery("SELECT * FROM books order by _id desc", null);
        while (c.moveToNext()) {
            TextFile doc = new TextFile();
            doc.setId(c.getInt(c.getColumnIndex("_id")));
            doc.setPath(c.getString(c.getColumnIndex("fileUrl")));
            doc.setTitle(c.getString(c.getColumnIndex("fileName")));
            doc.setContent(c.getString(c.getColumnIndex("content")));
            doc.setDateAdded(Long.parseLong(c.getString(c.getColumnIndex("fileTime"))));
            doc.setName(c.getString(c.getColumnIndex("mark")));
            doc.setSize(c.getInt(c.getColumnIndex("fileSize")));
            doc.setMimeType(c.getString(c.getColumnIndex("type")));

            lists.add(doc);
        }
        c.close();
        return lists;
    }

    /**
     * 更新书籍标题
     * @param id
     * @param title
     */
    public void updateBookTitle(String id, String title) {
        ContentValues cv = new ContentValues();

        // The editable book title lives in mark, which getBooks returns through setName; fileName
        // is left as stored.
        cv.put("mark", title);

        db.update("books", cv, "_id = ?",
                new String[]{id});
    }

    /**
     * 删除书籍
     * @param id
     */
    public void delBook(int id) {
        // The int id becomes a string argument for the placeholder.
        db.delete("books", "_id=?",
                new String[]{id+""});
    }

    /**
     * 添加书籍
     * @param file
     * @return
     */
    public long addBook(TextFile file) {
        ContentValues cv = new ContentValues();
        // _id is not set, so SQLite assigns it; returns that id or -1.
        cv.put("fileName", file.getTitle());
        cv.put("fileUrl", file.getPath());
        cv.put("fileTime",""+ file.getDateAdded());
        cv.put("type", file.getMimeType());
        cv.put("content", file.getContent());
        cv.put("mark", file.getName());
        cv.put("fileSize", Long.valueOf(file.getSize()));
        return db.insert("books", null, cv);
    }

    /**
     * 更新语音
     * @param read
     */
    public void updateVoice(Read read) {
        // Only these four columns change, and the row is chosen by fileUrl, not by u_id.
        ContentValues cv = new ContentValues();
        cv.put("mark", read.getMark());
        cv.put("content", read.getContent());
        cv.put("fayinren", read.getVoice());
        cv.put("duration", read.getDuration());


        db.update("voiceread", cv, "fileUrl = ?",
                new String[]{read.getFileUrl()});
    }

    /**
     * 更新语音
     * @param id
     * @param title
     */
    public void updateVoiceTitle(String id, String title) {

        ContentValues cv = new ContentValues();
        cv.put("fileName", title);

        db.update("voiceread", cv, "u_id = ?",
                new String[]{id+""});
    }

    /**
     * 更新语音Id和url
     * @param _id
     * @param u_id
     * @param url
     */
    public void updateVoiceUrlAndId(String _id, String u_id,String url) {
        ContentValues cv = new ContentValues();
        // Re-keys a row: the row whose u_id equals _id gets the new u_id and url, so callers must
        // pass the old key first.
        cv.put("u_id", u_id);
        cv.put("url", url);

        db.update("voiceread", cv, "u_id = ?",
                new String[]{_id+""});
    }

    /**
     * 获取语音
     * @param read
     * @return
     */
    public Read getVoice(Read read) {
        // Looks up by fileUrl and fills from the first match; when nothing matches it returns a
        // blank Read rather than null.
        Cursor c = db.rawQuery("SELECT * FROM voiceread where fileUrl=?", new String[]{String.valueOf(read.getFileUrl())});
        Read doc =new Read();
        if (c.moveToFirst()) {
            doc = new Read();
            doc.setId(c.getString(c.getColumnIndex("u_id")));
            doc.setContent(c.getString(c.getColumnIndex("content")));
            doc.setDuration(c.getString(c.getColumnIndex("duration")));
            doc.setTitle(c.getString(c.getColumnIndex("fileName")));
            doc.setVoice(c.getString(c.getColumnIndex("fayinren")));
            doc.setTime(Long.parseLong(c.getString(c.getColumnIndex("fileTime"))));
            doc.setFileUrl(c.getString(c.getColumnIndex("fileUrl")));
            doc.setMark(c.getString(c.getColumnIndex("mark")));
            doc.setType(c.getString(c.getColumnIndex("type")));
            doc.setUrl(c.getString(c.getColumnIndex("url")));
        }
        c.close();
        return doc;
    }


    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Closes the shared handle; the manager is unusable afterwards.
        db.close();
    }


}

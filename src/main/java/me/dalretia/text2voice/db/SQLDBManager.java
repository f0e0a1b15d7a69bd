/*
 * Opens the text2voice.db database under Conf.VOICE_PATH, first copying the bundled asset of the
 * same name there when the file is absent. After a successful copy, openDatabase calls itself, and
 * that second call finds the file and opens it. A failed copy deletes the partial file and returns
 * null, so callers must handle a null database.
 */
package me.dalretia.text2voice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.dalretia.text2voice.base.Conf;

/**
 * Class:<tt> SQLDBManager</tt>
 *
 */
public class SQLDBManager {
    private SQLiteDatabase database;
    private String filePath = "";
    private String pathStr = "";

    /**
     * open voice database, copying it from assets first if missing
     * <p/>
     *
     * @return voice database
     */
    public SQLiteDatabase openDatabase(Context context) {
        // Both paths are rebuilt on each call, so the recursive call below works with the same
        // locations.
        filePath = Conf.VOICE_PATH + "text2voice.db";
        pathStr = Conf.VOICE_PATH + "";
        File f = new File(filePath);
        if (f.exists()) {
            return SQLiteDatabase.openOrCreateDatabase(f, null);
        } else {
            // database does not exist, create one
            // from the "assets/text2voice.db"
            File dir = new File(pathStr);
            // mkdir makes only the final path segment. If the directory still cannot hold the
            // file, the FileOutputStream below throws and the catch returns null.
            dir.mkdir();
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getAssets().open("text2voice.db");
                fos = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop, and each pass
                // writes only the bytes actually read.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(fos);
                closeQuietly(is);
                // Removing the partial copy keeps the next call from opening a truncated file as
                // if it were complete.
                f.delete();
                return null;
            }
            //Again try to open db
            return openDatabase(context);
        }
    }

    /**
     * Closes a stream while ignoring null and any IOException, so cleanup in the catch cannot
     * throw over the original failure.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

}

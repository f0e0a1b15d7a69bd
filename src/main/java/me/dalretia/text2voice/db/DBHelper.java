/*
 * Opens and versions the local SQLite file text2voice.db through Android's SQLiteOpenHelper, which
 * calls onCreate when the file is new and onUpgrade when its stored version is below DB_VERSION.
 * Both methods mostly issue CREATE TABLE IF NOT EXISTS statements for the same six tables (voices,
 * voiceread, note, qrcode, audios, books); the only schema change to an existing table is one
 * ALTER TABLE on the version 1 path. An existing table's columns therefore depend on how that
 * device's file reached the current version.
 */
package me.dalretia.text2voice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds no connection state of its own; callers get the SQLiteDatabase from the inherited
 * getReadableDatabase or getWritableDatabase, and the first such call is what triggers onCreate or
 * onUpgrade.
 */
public class DBHelper extends SQLiteOpenHelper {

	// 数据库名字
	private static final String DB_NAME = "text2voice.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file. For example, a
	 * file stored at 5 and opened with 8 leads to onUpgrade(db, 5, 8) and takes the 4-or-5 branch,
	 * after which the file is marked 8. Raising this value needs an onUpgrade branch for the old
	 * value, or existing files gain nothing.
	 */
	private static final int DB_VERSION = 8;// 数据库版本：8   
	/**
	 * Building the helper does not open or create the file; that is deferred until a database is
	 * first requested.
	 */
	public DBHelper(Context context) {

		// A null cursor factory makes queries return the platform's default cursors.
		super(context, DB_NAME, null, DB_VERSION);

	}
	
	/**
	 * Only factory is passed through; name and version are ignored. For example, new DBHelper(ctx,
	 * "other.db", null, 3) still opens text2voice.db at version 8.
	 */
	public DBHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
		super(context,DB_NAME,factory,DB_VERSION);
	}
	
	/**
	 * Runs when text2voice.db does not exist yet, and from onUpgrade for a version 1 file. It
	 * builds all six tables in their current form. IF NOT EXISTS makes running these statements
	 * again on an existing file harmless.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建voices表
		db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
		//创建voiceread表
		db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
		//创建note表
		db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
//		创建qrcode表
		db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
		//创建audios表
		db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
		//创建books表
		db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
		
	}
	
	   /**
	    * Dispatches on oldVersion alone and never reads newVersion. The platform runs this inside
	    * a transaction together with the version update, so an exception from any statement rolls
	    * the whole step back and leaves the stored version unchanged. An oldVersion that matches
	    * no branch runs nothing and is still marked with the new version.
	    */
	   @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// From version 2, only tables missing from the file are created. A table that already
	    	// exists keeps its current columns, because IF NOT EXISTS skips the whole statement
	    	// and does not add columns to it.
	    	if (oldVersion==2) {
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
	    		//创建voiceread表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
	    		//创建note表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
	    		//创建qrcode表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
	    		//创建audios表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
				//创建books表
				db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
			}
	    	else if (oldVersion==3) {
	    		// Version 3 takes the same create-if-missing path as version 2, so the result
	    		// depends only on which of the six tables the file already has.
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
	    		//创建voiceread表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
	    		//创建note表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
	    		//创建qrcode表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
	    		//创建audios表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
				//创建books表
				db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
	    		}
	    	
	    	else if (oldVersion == 1) {
	    		// SQLite's ADD COLUMN has no IF NOT EXISTS form, so this statement throws if
	    		// voices already has a fayinren column. From version 1 the column is added first,
	    		// then onCreate adds every table still missing from the file.
	    		db.execSQL("ALTER TABLE voices ADD COLUMN fayinren VARCHAR");
	    		// Runs after the ALTER, so voices already exists here and its CREATE is skipped;
	    		// the other five tables are created only if absent. If the ALTER throws, this call
	    		// is never reached.
	    		onCreate(db);
				
			}
	    	else if(oldVersion==4 || oldVersion==5){
	    		// Versions 4 and 5 share one branch. Like the other create-only branches, it can
	    		// add whole tables but cannot add columns to a table that already exists.
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
	    		//创建voiceread表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
	    		//创建note表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
	    		//创建qrcode表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
	    		//创建audios表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
				//创建books表
				db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
	    	} 
	    	else if (oldVersion==6) {
	    		// From version 6, the six CREATE statements again only add tables missing from the
	    		// file, such as books if that table is absent.
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
	    		//创建voiceread表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
	    		//创建note表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
	    		//创建qrcode表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
	    		//创建audios表
	    		db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
				//创建books表
				db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
			}
	    else if (oldVersion==7) {
			// From version 7, the same six statements apply; an existing table, for example
			// audios, keeps whatever columns it was created with.
			db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
			//创建voiceread表
			db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
			//创建note表
			db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
			//创建qrcode表
			db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
			//创建audios表
			db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
			//创建books表
			db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
		}
	    else if(oldVersion==8){
	    	// Handles a stored version of 8 with the same six create-if-missing statements, so
	    	// only tables absent from the file are created and existing ones are left as they are.
	    	db.execSQL("CREATE TABLE IF NOT EXISTS voices(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR)");
    		//创建voiceread表
    		db.execSQL("CREATE TABLE IF NOT EXISTS voiceread(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,fayinren VARCHAR,url VARCHAR)");
    		//创建note表
    		db.execSQL("CREATE TABLE IF NOT EXISTS note(_id INTEGER PRIMARY KEY AUTOINCREMENT,note_id VARCHAR,user_id VARCHAR,note_type VARCHAR, title VARCHAR,content TEXT,note_time VARCHAR,expand1 TEXT)");
    		//创建qrcode表
    		db.execSQL("CREATE TABLE IF NOT EXISTS qrcode(_id INTEGER PRIMARY KEY AUTOINCREMENT,qrcode_id VARCHAR,user_id VARCHAR,qrcode_type VARCHAR,qrscan_type VARCHAR, title VARCHAR,content TEXT,qrcode_time VARCHAR,expand1 TEXT)");
    		//创建audios表
    		db.execSQL("CREATE TABLE IF NOT EXISTS audios(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,duration VARCHAR,url VARCHAR,status INTEGER)");
			//创建books表
	    	db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT,u_id VARCHAR,fileName VARCHAR,fileUrl VARCHAR,fileTime VARCHAR, type VARCHAR,content VARCHAR,mark VARCHAR,fileSize INTEGER,status INTEGER)");
	    }
		
	}

}

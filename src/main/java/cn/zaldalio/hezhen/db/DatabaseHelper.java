/*
 * Places the app's SQLite file at a fixed path inside the package's data folder. The file is
 * seeded once from the bundled raw resource and then opened by path for the DAO classes.
 * copyDatabaseFromRaw must run before the first openDatabase. Otherwise openOrCreateDatabase makes
 * an empty file, and the copy then skips because the file already exists.
 */
package cn.zaldalio.hezhen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import cn.zaldalio.hezhen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseHelper {

	// 数据库存放的文件夹
	public static final String DB_DIR = "/data"	+ Environment.getDataDirectory().getAbsolutePath()
			+ "/cn.zaldalio.hezhen";
	
	// 数据库名
	private static final String DB_NAME = "hezhen.db";
	
	// 数据库存放的路径
	private static final String DB_PATH = DB_DIR + "/" + DB_NAME;

	public static SQLiteDatabase openDatabase() {
		return SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
	}

	// 数据库文件不存在时从raw资源复制过去
	public static void copyDatabaseFromRaw(Context context) {
		try {
			File f = new File(DB_PATH);
			// The copy only happens when the file is missing, so an existing database is never
			// overwritten.
			if (!f.exists()) {
				try (InputStream is = context.getResources().openRawResource(R.raw.hezhen);
						FileOutputStream fos = new FileOutputStream(DB_PATH)) {
					byte[] buffer = new byte[400000];
					int count = 0;
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, so this branch leaves any
			// existing file in place.
			Log.e("Database", "File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Database", "IO exception");
			e.printStackTrace();
			// 删除复制了一半的文件，下次启动时重新复制
			new File(DB_PATH).delete();
		}
	}
}

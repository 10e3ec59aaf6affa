/*
 * Reads and writes the user's messages in the mymsg table and two on/off settings in the sys
 * table. It uses a connection opened in the constructor. getMessages, setWifiDownload and
 * setMsgRemind close that connection when they finish, so the instance is done after any of them.
 * The other methods leave it open, and the caller must call closeDb.
 */
package cn.zaldalio.hezhen.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zaldalio.hezhen.model.ValueRecord;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
	public boolean syncEnabled = false;

	private SQLiteDatabase db;

	private Context context;

	public MessageDao(Context context) {
		db = DatabaseHelper.openDatabase();
		this.context = context;
	}

	public List getMessages(String userNum) {
		// Rows come back with the highest ID first. An empty result gives an empty list, because
		// moveToFirst leaves the cursor after the last row.
		String sql = "SELECT * FROM mymsg WHERE MOBILE=? ORDER BY ID DESC";
		String[] args = { userNum };
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();

		ValueRecord vr;
		List rs = new ArrayList();

		while (!c.isAfterLast()) {
			vr = new ValueRecord();
			vr.setId(c.getString(c.getColumnIndex("ID")));
			vr.setReceiveTime(c.getString(c.getColumnIndex("RECIEVEDT")));
			vr.setTitle(c.getString(c.getColumnIndex("TITLE")));
			vr.setContent(c.getString(c.getColumnIndex("CONTENT")));
			vr.setReadStatus(c.getString(c.getColumnIndex("READED")));

			rs.add(vr);
			c.moveToNext();
		}
		c.close();
		
		closeDb();
		
		return rs;
	}
	

	public void closeDb() {
		db.close();
	}

	public void insertMessage(String mobile, String recieveDt, String title, String content) {
		// New messages always start unread (READED 0), and markMessageRead later sets the flag to
		// 1.
		db.execSQL("insert into mymsg(MOBILE,RECIEVEDT,TITLE,CONTENT,READED) values (?,?,?,?,0)",
				new Object[] { mobile, recieveDt, title, content });
	}
	
	public void setWifiDownload(boolean paraValue) {
		// Settings are stored as the strings "1" and "0" in DATA, keyed by the row ID. Nothing is
		// inserted, so a missing WIFI_DOWN row means the update changes nothing.
		db.execSQL("UPDATE sys SET DATA=? WHERE ID=?", new Object[] {
				paraValue ? "1" : "0", "WIFI_DOWN" });
		closeDb();
	}

	public void markMessageRead(String id) {
		db.execSQL("UPDATE mymsg SET READED=1 WHERE ID=?",
				new Object[] { id });
	}

	public void setMsgRemind(boolean paraValue) {
		db.execSQL("UPDATE sys SET DATA=? WHERE ID=?", new Object[] {
				paraValue ? "1" : "0", "MSG_REMIND" });
		closeDb();
	}

	public boolean isWifiDownload() {
		boolean result = false;
		Cursor c = db.rawQuery("SELECT * FROM sys WHERE ID=?",
				new String[] { "WIFI_DOWN" });
		c.moveToFirst();

		// The result is true if any matching row holds "1". No row, or any other value, gives
		// false.
		while (!c.isAfterLast()) {
			String data = c.getString(c.getColumnIndex("DATA"));
			if (data.equals("1")) {
				result = true;
			}
			c.moveToNext();
		}
		c.close();

		return result;
	}

	public void deleteMessagesByMobile(String mobile) {
		db.execSQL("delete from mymsg WHERE MOBILE=?",
				new Object[] { mobile });
	}

	/**
	 * This reads the MSG_REMIND flag in the same way isWifiDownload reads WIFI_DOWN, and leaves
	 * the connection open.
	 */
	public boolean isMsgRemind() {
		boolean result = false;
		Cursor c = db.rawQuery("SELECT * FROM sys WHERE ID=?",
				new String[] { "MSG_REMIND" });
		c.moveToFirst();

		while (!c.isAfterLast()) {
			String data = c.getString(c.getColumnIndex("DATA"));
			if (data.equals("1")) {
				result = true;
			}
			c.moveToNext();
		}
		c.close();
		
		return result;
	}

	public void deleteMessageById(String id) {
		db.execSQL("DELETE FROM mymsg WHERE ID=?",
				new Object[] { id });
	}
}

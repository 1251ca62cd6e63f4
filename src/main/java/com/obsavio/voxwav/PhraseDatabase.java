package com.obsavio.voxwav;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Helper for the catching and storing of phrases spoken by the user
 *
 */
public class PhraseDatabase extends SQLiteOpenHelper {

	public PhraseDatabase (Context context){
		// The version number is 2; raising it makes the helper call onUpgrade on existing
		// databases.
		super(context, "phrases.db", null, 2);
	}
/**
 * Inserts a new phrase into the phrases table. This method is called by recordPhrase method
 * when you attempt to log a new phrase.
 * @param str	The text of the phrase.
 * @param cmdgroup	The command group of the phrase.
 */
	private void insertPhrase(String str, String cmdgroup){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cvNewPhrase = new ContentValues(3);
		cvNewPhrase.put("count", 1);
		cvNewPhrase.put("phrase", str);
		cvNewPhrase.put("cmdgroup", cmdgroup);

		db.insert("phrases", null, cvNewPhrase);
	}

	public void deletePhrase(String rowId){
		SQLiteDatabase db = this.getWritableDatabase();

		// rowId is passed as a bound argument, not pasted into the clause.
		db.delete("phrases", "_id=?", new String[]{rowId});
	}
	
/**
 * Called when you want to save a recognized phrase to the phrases database table.
 * 
 * First, we will look for the phrase/cmdgroup combination. If we find it, we bump the count....if not found
 * we insert a new record.
 * @param str 	The text of the phrase to be recorded
 * @param cmdgroup The text of the command group this belongs to..."unknown" marks no command group.
 */
	public void recordPhrase(String str, String cmdgroup){
		SQLiteDatabase db = this.getWritableDatabase();
		String[] selectArgs = new String[]{str, cmdgroup};
		Cursor c = db.rawQuery("select * from phrases WHERE phrase=? and cmdgroup=?", selectArgs);

		// Matching rows have their count incremented; otherwise a new row starts with count 1.
		if (c.getCount() >0){
			db.execSQL("update phrases SET count = count + 1 WHERE phrase=? and cmdgroup=?", selectArgs);
		}
		else{
			insertPhrase(str, cmdgroup);
		}
		c.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlCreate = "create table phrases( _id integer primary key autoincrement, count integer, phrase text not null,cmdgroup text);";
		Log.d("EventsData", "onCreate: " + sqlCreate);
		try
		{
			db.execSQL(sqlCreate);
		}
		catch(SQLException e) { e.printStackTrace(); }
	}

	@Override
	public void  onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion){
			if (oldVersion < newVersion){
				// Version 1 data is deleted before the cmdgroup column is added.
				if (oldVersion == 1){
					db.delete("phrases", null, null); //wipe the existing data....
				}

				// Adds the cmdgroup column with a default, so rows get a value without naming one.
				String sqlUpgrade = "alter table phrases ADD COLUMN cmdgroup text not null DEFAULT unknown;";
				
				Log.d("EventsData", "oldversion: " + oldVersion + " | onUpgrade\t: " + sqlUpgrade);
				db.execSQL(sqlUpgrade);				
				}
	}
}

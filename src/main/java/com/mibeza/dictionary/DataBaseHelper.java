/*
 * Looks up words in a read-only dictionary database and keeps favorites and history in a separate
 * writable database, with both files found in a directory saved in preferences. Every public query
 * or update first calls openDataBase through a loop on the shared dbOpened flag, so the first call
 * opens both handles and later calls reuse them. close() and isOpened() clear that flag, which
 * makes the next call reopen. Cursors returned by the fetch methods stay open, and the caller has
 * to close them.
 */
package com.mibeza.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DataBaseHelper extends SQLiteOpenHelper{ 

    /**
     * File names joined to the preference directory; DB_NAME is also passed to SQLiteOpenHelper.
     */
    private static String DB_NAME = "dict.db";
    private static String FAV_DB_NAME = "fav.db";
    
    /**
     * Read-only dictionary handle that the lookup methods query.
     */
    private SQLiteDatabase myDataBase; 
    /**
     * Read-write handle holding the favorites and history tables.
     */
    private SQLiteDatabase myFavDataBase; 
    
    private final Context myContext;
    
    /**
     * True once openDataBase has succeeded; close() and isOpened() reset it.
     */
    private boolean dbOpened = false;
    
    Long dbFileVolume = Long.valueOf(0);
    SharedPreferences sharedPreferences;
    
    String dbpath = "";
    
    /** 
     * Constructor 
     * Takes and keeps a reference of the passed context. 
     * @param context 
     */ 
    public DataBaseHelper(Context context) { 
    	// Version 1 with empty onCreate/onUpgrade; the queries here go through the handles opened
    	// by path in openDataBase, not through the helper's own database.
    	super(context, DB_NAME, null, 1); 
        
        this.myContext = context;
    }
    
    /** 
     * Open the database, so we can query it 
     * @throws SQLException 
     */ 
    public void openDataBase() throws SQLException{ 
    	//Open the database 
    	this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        // Directory read from the "dbpath" preference.
        String dbpath = this.sharedPreferences.getString("dbpath", "");
    	String myPath = dbpath + "/" + DB_NAME;
    	// The dictionary is opened read-only because it is only queried.
    	this.myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	// Favorites and history need writes, so this file is opened read-write.
    	this.myFavDataBase = SQLiteDatabase.openDatabase(dbpath + "/" + FAV_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    	// Set only after both opens succeed, so a failing open throws to the caller and the flag
    	// stays false.
    	dbOpened = true;
    }

	@Override
	public synchronized void close() {
	    // Exceptions while closing are swallowed.
	    try {
		    if(myDataBase != null)
		        myDataBase.close();
		    if(myFavDataBase != null)
		    	myFavDataBase.close();
		    // Cleared so the next query reopens both databases.
		    dbOpened = false;
		    super.close();
	    } catch (Exception e) {};
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
    
    /**
     * Prefix search: rows whose word lies from the lowercased query up to the query plus U+FFFF,
     * sorted, at most 100. For "cat" this takes "cat" and "catch" but not "cau". A direction of 0
     * means any direction. Any other value filters on it. A null direction throws on unboxing.
     */
    public Cursor fetchWordsByQuery(String query, Integer direction) { 
    	// openDataBase sets dbOpened on success, so this loop body runs at most once per
    	// successful open.
    	while (!dbOpened)
			openDataBase();
    	
    	String endRangeStr;
    	Cursor result;
    	
    	// On API level 4 and below the queries leave out INDEXED BY. Otherwise they force the
    	// named index.
    	if (android.os.Build.VERSION.SDK_INT <= 4) {
    		// Same U+FFFF character as the other branch, built by casting.
    		endRangeStr = ((char)0xffff) + "";
        	if (direction == 0)
        		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE (word >= ?) AND (word < ?) ORDER BY word LIMIT 100", 
        				new String[] {query.toLowerCase(), query.toLowerCase() + endRangeStr});
        	else
        		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE (word >= ?) AND (word < ?) AND (direction = ?) ORDER BY word LIMIT 100", 
        				new String[] {query.toLowerCase(), query.toLowerCase() + endRangeStr, direction.toString()});
    	} else {
    		endRangeStr = "\uffff";
        	if (direction == 0)
        		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary INDEXED BY dicti WHERE (word >= ?) AND (word < ?) ORDER BY word LIMIT 100", 
        				new String[] {query.toLowerCase(), query.toLowerCase() + endRangeStr});
        	else
        		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary INDEXED BY dictd WHERE (word >= ?) AND (word < ?) AND (direction = ?) ORDER BY word LIMIT 100", 
        				new String[] {query.toLowerCase(), query.toLowerCase() + endRangeStr, direction.toString()});    		
    	};
		return result;
    }
    
    /**
     * Exact, case-sensitive match on caseword, returning at most one row.
     */
    public Cursor fetchDescrsByQuery(String query) {
    	while (!dbOpened)
			openDataBase();
    	Cursor result;    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE caseword = ? LIMIT 1", 
				new String[] {query});
    	else
    		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary INDEXED BY dictc WHERE caseword = ? LIMIT 1", 
    			new String[] {query});
		return result;
    }
    
    /**
     * Exact match on the word column, which holds lower case, so the query is lowercased too.
     */
    public Cursor fetchDescrsByQueryNonCase(String query) {
    	while (!dbOpened)
			openDataBase();
    	Cursor result;    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE word = ? LIMIT 1", 
				new String[] {query.toLowerCase()});
    	else
    		result = this.myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary INDEXED BY dicti WHERE word = ? LIMIT 1", 
    			new String[] {query.toLowerCase()});        
		return result;
    }

    /**
     * Inserts a favorite, or refreshes its updatetime if one with this caseword exists. Repeated
     * calls keep one row. word, direction and dict_id are stored only on insert.
     */
    public void SetFavoriteItemByQuery(String word, String caseword, Integer direction, Integer dict_id) {
    	while (!dbOpened)
			openDataBase();
    	Cursor cur;
    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		cur = this.myFavDataBase.rawQuery("SELECT _id FROM favorites WHERE caseword = ? ORDER BY caseword LIMIT 1", 
				new String[] {caseword});
    	else
    		cur = this.myFavDataBase.rawQuery("SELECT _id FROM favorites INDEXED BY favc WHERE caseword = ? ORDER BY caseword LIMIT 1", 
    			new String[] {caseword});    		
    	    	
    	// Wall-clock milliseconds stored as updatetime.
    	Long currdt = System.currentTimeMillis();
    	if (cur.moveToFirst()) {
    	    int idColumn = cur.getColumnIndex("_id");
    	    Integer id = cur.getInt(idColumn);
    		this.myFavDataBase.execSQL("UPDATE favorites SET updatetime=? WHERE _id=?", new Object[] { currdt, id});
    	} else {
    		this.myFavDataBase.execSQL("INSERT INTO favorites (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", 
    				new Object[] {word, caseword, direction, dict_id, currdt});
    	};
    	// Closed after the write because the cursor is only used to find the id.
    	cur.close();
    }

    public void RemoveWordFromFavorite(String caseword) {
    	while (!dbOpened)
			openDataBase();
		// Deletes every favorite row with this caseword.
		this.myFavDataBase.execSQL("DELETE FROM favorites WHERE caseword=?", new Object[] { caseword });
    }

    public void RemoveWordFromHistory(String caseword) {
    	while (!dbOpened)
			openDataBase();
		// Same as RemoveWordFromFavorite, but on the history table.
		this.myFavDataBase.execSQL("DELETE FROM history WHERE caseword=?", new Object[] { caseword });
    }
    
    public Boolean IsInFavorites(String caseword) {
    	while (!dbOpened)
			openDataBase();
    	Cursor cur;
    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		cur = this.myFavDataBase.rawQuery("SELECT _id FROM favorites WHERE caseword = ? ORDER BY caseword LIMIT 1", 
				new String[] {caseword});
    	else
    		cur = this.myFavDataBase.rawQuery("SELECT _id FROM favorites INDEXED BY favc WHERE caseword = ? ORDER BY caseword LIMIT 1", 
    			new String[] {caseword});      	

	    // The finally block closes the cursor on both return paths.
	    try {
		    if (cur.moveToFirst())
		    	return true;
		    else
		    	return false;
	    } finally {
	    	cur.close();
	    }
	    
    }
    
    /**
     * Same insert-or-touch logic as SetFavoriteItemByQuery, on the history table.
     */
    public void SetHistoryItemByQuery(String word, String caseword, Integer direction, Integer dict_id) {
    	while (!dbOpened)
			openDataBase();
    	Cursor cur;
    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		cur = this.myFavDataBase.rawQuery("SELECT _id FROM history WHERE caseword = ? ORDER BY caseword LIMIT 1", 
				new String[] {caseword});
    	else
    		cur = this.myFavDataBase.rawQuery("SELECT _id FROM history INDEXED BY histc WHERE caseword = ? ORDER BY caseword LIMIT 1", 
    			new String[] {caseword});    		
    	    	
    	Long currdt = System.currentTimeMillis(); 
    	if (cur.moveToFirst()) {
    	    int idColumn = cur.getColumnIndex("_id");
    	    Integer id = cur.getInt(idColumn);
    		this.myFavDataBase.execSQL("UPDATE history SET updatetime=? WHERE _id=?", new Object[] { currdt, id });
    	} else {
    		this.myFavDataBase.execSQL("INSERT INTO history (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dict_id, currdt});
    	};
    	cur.close();
    }
    
    /**
     * Alphabetical by word, up to 300 rows.
     */
    public Cursor FetchFavorites() {
    	while (!dbOpened)
			openDataBase();
    	Cursor result;
    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		result = this.myFavDataBase.rawQuery("SELECT * FROM favorites ORDER BY word ASC LIMIT 300", null);
    	else
    		result = this.myFavDataBase.rawQuery("SELECT * FROM favorites INDEXED BY favi ORDER BY word ASC LIMIT 300", null);
		return result;
    }
    
    /**
     * Most recently touched first, up to 300 rows.
     */
    public Cursor FetchHistory() {
    	while (!dbOpened)
			openDataBase();  
    	Cursor result;      	
    	
    	if (android.os.Build.VERSION.SDK_INT <= 4)
    		result = this.myFavDataBase.rawQuery("SELECT * FROM history ORDER BY updatetime DESC LIMIT 300", null);
    	else
    		result = this.myFavDataBase.rawQuery("SELECT * FROM history INDEXED BY histt ORDER BY updatetime DESC LIMIT 300", null);
		return result;
    }
    
    public void ClearFavorites() {
    	while (!dbOpened)
			openDataBase();
		this.myFavDataBase.execSQL("DELETE FROM favorites", new Object[] {});
		// VACUUM rebuilds the file so that space from deleted rows is released.
		this.myFavDataBase.execSQL("VACUUM", new Object[] {});
    }
    
    public void ClearHistory() {
    	while (!dbOpened)
			openDataBase();
		// Removes only rows whose _id is greater than zero.
		this.myFavDataBase.execSQL("DELETE FROM history WHERE _id>0", new Object[] {});
		this.myFavDataBase.execSQL("VACUUM", new Object[] {});
    }
    
	/**
	 * Recomputes dbOpened from the handles themselves. It gives false if either handle is null or
	 * closed, or if the favorites file is read-only. A false result makes the next query reopen.
	 */
	public boolean isOpened() {
		if ((myDataBase == null) || (myFavDataBase == null)) {
			dbOpened = false;
			return false;
		};
		if (!myDataBase.isOpen() || !myFavDataBase.isOpen() || myFavDataBase.isReadOnly()) {
			dbOpened = false;
			return false;
		};
		dbOpened = true;
		return true;
	} 

}

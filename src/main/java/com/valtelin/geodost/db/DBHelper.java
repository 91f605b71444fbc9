/*
 * Defines the local SQLite database "GEODOST" with four tables for categories, reports, shows and
 * show videos. Each table has an autoincrement _id and a unique remote ID column whose conflicts
 * replace the old row. The framework calls onCreate for a new database file and onUpgrade when the
 * stored version is older, and onUpgrade drops the tables through purgeDB and rebuilds them
 * through createAppTables, so stored rows are lost on upgrade. Both table methods also accept
 * null, in which case they open, use and close their own writable database.
 */
package com.valtelin.geodost.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the framework call onUpgrade on existing databases, which wipes
     * and recreates all four tables.
     */
    private static final int DATABASE_VERSION = 7;
    public Context parentContext = null;

    public DBHelper(Context context) {
        super(context, "GEODOST", null, DATABASE_VERSION);
        parentContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAppTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("snr", "DBHelper.onUpgrade() Called.");
        try {
            // Drop comes before create because the CREATE TABLE statements have no IF NOT EXISTS,
            // so running them over existing tables would throw.
            purgeDB(db);
            onCreate(db);
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the caller opening the database does
            // not see that some tables may not have been rebuilt.
            Log.i("snr", "EXCEPTION OCCURED WHILE DB UPGRADE.");
        }
    }

    public void createAppTables(SQLiteDatabase db) {
        // Only a database opened here is closed here
        boolean openedHere = false;
        if(db == null){
            db = getWritableDatabase();
            openedHere = true;
        }
        // UNIQUE ... ON CONFLICT REPLACE on CAT_ID here, and on REMOTE_ID in the other three
        // tables, makes an insert whose remote ID already exists delete the old row and store the
        // new one, so inserts act as updates by remote ID.
        db.execSQL(String.format(
                "CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT, UNIQUE (%s) ON CONFLICT REPLACE)",
                "CATEGORY",
                "_id",
                "CAT_ID",
                "IS_DEFAULT",
                "SORT_NUMBER",
                "NAME",
                "TYPE",
                "CAT_ID"
        ));

        db.execSQL(String.format(
                "CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT, %s INTEGER, UNIQUE (%s) ON CONFLICT REPLACE)",
                "REPORT",
                "_id",
                "CAT_ID",
                "REMOTE_ID",
                "TITLE",
                "DETAILS",
                "TYPE",
                "ABSOLUTE_URL",
                "SMALL_BITMAP_URL",
                "LARGE_BITMAP_URL",
                "TOP_BITMAP_URL",
                "LOCATION",
                "TITLE_TYPE",
                "PLAY_URL",
                "POSITION",
                "REMOTE_ID"
        ));

        db.execSQL(String.format(
                "CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT, UNIQUE (%s) ON CONFLICT REPLACE)",
                "SHOW",
                "_id",
                "REMOTE_ID",
                "TITLE",
                "ABOUT",
                "SORT_NUMBER",
                "LOGO",
                "WALLPAPER",
                "REMOTE_ID"
        ));

        db.execSQL(String.format(
                "CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT, UNIQUE (%s) ON CONFLICT REPLACE)",
                "SHOW_VIDEO",
                "_id",
                "SHOW_ID",
                "REMOTE_ID",
                "TITLE",
                "DATE",
                "DURATION",
                "HTTP_HQ_URL",
                "BITMAP_URL",
                "REMOTE_ID"
        ));

        if(openedHere){
            db.close();
        }
    }

    public void purgeDB(SQLiteDatabase db){
        boolean openedHere = false;
        if(db == null){
            db = getWritableDatabase();
            openedHere = true;
        }
        String[] TableNames = {"CATEGORY", "REPORT", "SHOW", "SHOW_VIDEO"};
        for(int i=0; i<TableNames.length;i++){
            try{
                // DROP TABLE without IF EXISTS throws when a table is missing; catching the
                // exception per table lets the loop still drop the remaining ones.
                db.execSQL("DROP TABLE " + TableNames[i]);
            }catch(SQLException ex){}
        }
        if(openedHere){
            db.close();
        }
    }
}

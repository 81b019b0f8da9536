/*
 * Keeps the play lists in one SQLite file through a single shared helper per application context.
 * Folders get an auto-incremented idx, and each saved track stores that idx as fidx together with
 * its videoId and its JSON text. Folder idx values travel as strings, and SQLite compares them
 * with the integer columns. Reads go through rows, which turns a cursor into a list of two-entry
 * maps, and backupDatabase copies the file with Common.copy.
 */
package com.selderex.aos.wowmusic.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The play lists: folders (idx, dir_name) and the tracks saved in them (fidx, videoId, json).
 */
public class DBManager extends SQLiteOpenHelper
{
    private static final String DB_NAME = "wowmusic.db";
    /**
     * Replaced, not shared, whenever getInstance sees a different application context.
     */
    private static DBManager instance;
    private final Context context;

    private DBManager(Context context)
    {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /**
     * One instance for the application context; a new context closes it and gets a new one.
     */
    public static synchronized DBManager getInstance(Context context)
    {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
        {
            // Closing the old helper first releases its open database before a new helper opens
            // the same file.
            if (instance != null) instance.close();
            instance = new DBManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // fidx has no foreign key, so deleteFolder has to remove a folder's tracks itself.
        db.execSQL("CREATE TABLE folder (idx INTEGER PRIMARY KEY AUTOINCREMENT, dir_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE music (idx INTEGER PRIMARY KEY AUTOINCREMENT, fidx INTEGER NOT NULL, videoId TEXT NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void insertFolder(String name)
    {
        ContentValues values = new ContentValues();
        values.put("dir_name", name);
        getWritableDatabase().insert("folder", null, values);
    }

    public ArrayList<HashMap<String, Object>> getFolders()
    {
        return rows("SELECT idx, dir_name FROM folder ORDER BY idx");
    }

    public void deleteFolder(String idx)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Tracks go first so none is left pointing at a folder idx that no longer exists. The two
        // deletes do not share a transaction.
        db.delete("music", "fidx = ?", new String[]{idx});
        db.delete("folder", "idx = ?", new String[]{idx});
    }

    public void insertMusic(String fidx, String json, String videoId)
    {
        ContentValues values = new ContentValues();
        // The string goes into an INTEGER column, and that column's type affinity stores "1" as
        // the number 1.
        values.put("fidx", fidx);
        values.put("json", json);
        values.put("videoId", videoId);
        getWritableDatabase().insert("music", null, values);
    }

    public boolean hasMusicInFolder(String fidx, String videoId)
    {
        // The string arguments are compared with numeric affinity against fidx, so "1" matches a
        // stored 1. Only whether a row exists is read.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM music WHERE fidx = ? AND videoId = ?", new String[]{fidx, videoId}))
        {
            return c.moveToFirst();
        }
    }

    /**
     * The tracks of one folder in the order added, or every saved track when fidx is null.
     */
    public ArrayList<HashMap<String, Object>> getPlayList(String fidx)
    {
        return fidx == null
                ? rows("SELECT fidx, json FROM music ORDER BY idx")
                : rows("SELECT fidx, json FROM music WHERE fidx = ? ORDER BY idx", fidx);
    }

    /**
     * A row map each, keyed by column name: the first column an int, the second a string.
     */
    private ArrayList<HashMap<String, Object>> rows(String sql, String... args)
    {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args))
        {
            while (c.moveToNext())
            {
                HashMap<String, Object> row = new HashMap<>();
                // Assumes the query's first column is an integer and its second is text. Both
                // queries used here fit: idx or fidx comes first, then dir_name or json.
                row.put(c.getColumnName(0), c.getInt(0));
                row.put(c.getColumnName(1), c.getString(1));
                list.add(row);
            }
        }
        return list;
    }

    public void deleteMusic(String fidx, String videoId)
    {
        getWritableDatabase().delete("music", "fidx = ? AND videoId = ?", new String[]{fidx, videoId});
    }

    /**
     * Copies the database file to external storage.
     */
    public void backupDatabase(Context context)
    {
        File db = context.getDatabasePath(DB_NAME);
        File backup = new File(Environment.getExternalStorageDirectory(), DB_NAME);
        // An IOException while copying is only logged, and by then the backup file may be partly
        // written.
        try (FileInputStream in = new FileInputStream(db); FileOutputStream out = new FileOutputStream(backup))
        {
            Common.copy(in, out);
        }
        catch (IOException e)
        {
            Log.e("DBManager", "backupDatabase", e);
        }
    }
}

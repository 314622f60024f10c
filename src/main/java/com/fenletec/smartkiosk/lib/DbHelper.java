package com.fenletec.smartkiosk.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Wraps SQLiteOpenHelper and keeps one opened database in database. Query and transaction methods
 * need open() or openWritable() to have been called first.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "KioskDB.db";
    /**
     * copyDatabase writes to this fixed path. The helper can open the copied file by DATABASE_NAME
     * only if this is the app's database directory.
     */
    public static final String DATABASE_PATH = "/data/data/com.fenletec.smartkiosk/databases";

    private Context context;
    private SQLiteDatabase database;

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * CODE is the primary key, so insert replaces any row with the same CODE.
     */
    private static final String CREATE_TABLE_PRODUCT =
            "CREATE TABLE IF NOT EXISTS PRODUCT (" +
                    "CODE\t    TEXT, " +
                    "NAME\t    TEXT NOT NULL, " +
                    "PRICE\t    REAL NOT NULL, " +
                    "CATEGORY\tTEXT, " +
                    "STATUS     INTEGER, " +
                    "IMAGE\t    BLOB, " +
                    "PRIMARY KEY(CODE)" +
                    ")";

    /**
     * CODE alone is already unique, so this index adds no further uniqueness rule.
     */
    private static final String CREATE_INDEX_PRODUCT_CATEGORY =
            "CREATE UNIQUE INDEX IF NOT EXISTS IX_PRODUCT_CATEGORY ON PRODUCT(CATEGORY, CODE); ";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("Kiosk/DbHelper", "DbHelper onCreate.....");
        // IF NOT EXISTS lets create() run again on an existing database without error.
        db.execSQL(CREATE_TABLE_PRODUCT);
        db.execSQL(CREATE_INDEX_PRODUCT_CATEGORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copy the database from the assets to the application's database directory
     * @param context Context
     */
    public static void copyDatabase(Context context) {
        // Overwrites any existing database file with the asset copy. An IOException is only logged
        // and may leave a partial file.
        Log.d("Kiosk/DbHelper", "Copy Database.....");
        File database_directory = new File(DATABASE_PATH);
        // The directory is created first because FileOutputStream does not create parent folders.
        if(!database_directory.exists()){
            database_directory.mkdirs();
        }
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open(DATABASE_NAME);
             FileOutputStream fileOutputStream = new FileOutputStream(DATABASE_PATH + File.separator + DATABASE_NAME)) {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
                bufferedOutputStream.write(buffer, 0, length);
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            fileOutputStream.close();
            bufferedInputStream.close();
            inputStream.close();
        } catch (IOException e){
            Log.e("Kiosk/DbHelper" , "ErrorMessage : " + e.toString());
        }
    }

    /**
     * Open readable database
     * @return SQLiteDatabase
     * @throws SQLException Exception
     */
    public SQLiteDatabase open() throws SQLException {
        // Closes the previously opened database first, so cursors from it can no longer be read.
        close();
        database = getReadableDatabase();
        return database;
    }

    /**
     * Open writable database
     * @return SQLiteDatabase
     * @throws SQLException Exception
     */
    public SQLiteDatabase openWritable() throws SQLException {
        close();
        database = getWritableDatabase();
        return database;
    }

    /**
     * These throw NullPointerException until a database has been opened.
     */
    public void beginTransaction() {database.beginTransaction();}

    public void setTransactionSuccessful() {database.setTransactionSuccessful();}

    public void endTransaction() {database.endTransaction();}

    /**
     * Runs the schema statements on the currently opened database.
     */
    public void create() {
        onCreate(database);
    }

    @Override
    public void close() {
        // Closes only the database held here. super.close() is not called.
        if(database != null && database.isOpen()) database.close();
    }

    /**
     * Get opened database
     * @return the SQLiteDatabase
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Execute query
     * @param tableName table name
     * @param orderColumns columns to be ordered
     * @return mixed columns data
     */
    public Cursor selectAll(String tableName, String orderColumns) {
        return database.query(tableName, null, null, null, null, null, orderColumns);
    }

    /**
     * Execute query
     * @param sql sql to be queried
     * @param arguments condition
     * @return mixed columns data
     */
    public Cursor select(String sql, String[] arguments) {
        return database.rawQuery(sql, arguments);
    }

    /**
     * Insert new row
     * @param tableName table name
     * @param contentValues new values
     * @return new insert id
     */
    public long insert(String tableName, ContentValues contentValues) {
        // A row with an existing key is deleted and reinserted. Returns the new row id, or -1 on
        // error.
        return database.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Update new value
     * @param tableName table name
     * @param contentValues new values
     * @param whereClause condition
     * @param whereArgs values
     * @return the affected items count
     */
    public int update(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs) {
        return database.update(tableName, contentValues, whereClause, whereArgs);
    }

    /**
     * DELETE all rows
     * @param tableName tabel name
     * @return affected rows
     */
    public int deleteAll(String tableName) {
        // A null where clause deletes every row and still returns the count.
        return database.delete(tableName, null, null);
    }

    /**
     * DELETE selected rows
     * @param tableName table name
     * @param whereClause condition
     * @param whereArgs values
     * @return affected rows
     */
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Select array string
     * @param tableName table name
     * @param orderColumns order columns
     * @return String array
     */
    public String[] selectArray(String tableName, String orderColumns) {
        Cursor cursor = database.query(tableName, null, null, null, null, null, orderColumns);
        // The table must have a NAME column.
        String[] strings = toArray(cursor, "NAME");
        cursor.close();
        return strings;
    }

    /**
     * Convert to array string
     * @param cursor Cursor
     * @param columnName field name
     * @return String array
     */
    public String[] toArray(Cursor cursor, String columnName) {
        String[] strings;
        ArrayList<String> list = new ArrayList<>();
        while (cursor.moveToNext()) list.add(cursor.getString(cursor.getColumnIndex(columnName)));
        strings = new String[list.size()];
        list.toArray(strings);
        return strings;
    }
}

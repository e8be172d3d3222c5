/*
 * Gives the package one open SQLite handle to the S6_v1.db database shipped in the app assets. The
 * constructor calls openDataBase, which checks the file by a trial open, copies the asset to path
 * when that fails, then opens and caches the handle in db until close. onCreate and onUpgrade are
 * empty, so the schema is whatever the asset file holds.
 */
package com.zalretec.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// подключение к БД ДТЕ в ассетах
public class DBHelper extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static final String DBName = "S6_v1.db";

    private final Context context;
    private final String path;
    private SQLiteDatabase db;

    DBHelper(Context context) {
        super(context, DBName, null, 1);
        this.context = context;
        this.path = context.getDatabasePath(DBName).getPath() + DBName;
        openDataBase();
    }

    SQLiteDatabase openDataBase() throws SQLException {
        // Only the first call, or the first after close, checks and copies; later calls return the
        // cached handle.
        if (db == null) {
            createDataBase();
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return db;
    }

    private void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Opening through the helper creates the app's databases directory, so the
            // FileOutputStream in copyDataBase has a folder to write into.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed, so the open that follows fails instead of reading
                // it, and the next start copies the asset again.
                new File(path).delete();
            }
        }
    }

    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            // A missing or unreadable file makes openDatabase throw, which leaves checkDB null and
            // triggers the copy.
            checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    private void copyDataBase() throws IOException {
        try (InputStream inputStream = context.getAssets().open(DBName);
             OutputStream outputStream = new FileOutputStream(path)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        }
    }

    @Override
    public void close() {
        if (db != null) {
            db.close();
            // Clearing db lets a later openDataBase check, copy and open again.
            db = null;
        }
        super.close();
    }
}

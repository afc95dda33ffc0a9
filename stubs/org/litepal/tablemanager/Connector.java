/*
 * Stand-in for LitePal (org.litepal), which no package registry serves: opens the database named
 * in assets/litepal.xml and creates (or, on a version change, extends) one table per mapped class.
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;
import org.litepal.util.Mapping;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens the database named in the mapping config, making a new helper whenever the application
 * context changes, and on create or version change adds missing tables and columns for each mapped
 * class.
 */
public class Connector {

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    public static synchronized SQLiteDatabase getWritableDatabase() {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            // a new application context (a new test) gets its own helper
            if (helper != null) {
                helper.close();
            }
            Mapping.Config config = Mapping.config();
            helper = new SQLiteOpenHelper(context, config.dbName, null, config.version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    createTables(db);
                }
            };
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /** Creates missing tables and adds missing columns; existing data stays. */
    private static void createTables(SQLiteDatabase db) {
        for (Class<?> c : Mapping.config().classes) {
            String table = Mapping.table(c);
            List<String> columns = new ArrayList<>();
            for (Field f : Mapping.columns(c)) {
                columns.add(Mapping.column(f) + " " + Mapping.sqlType(f.getType()));
            }
            for (String key : Mapping.foreignKeys(c)) {
                columns.add(key + " integer");
            }
            db.execSQL("create table if not exists " + table + " (id integer primary key autoincrement)");
            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null);
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
            // Columns are only ever added: unlike LitePal's upgrade, removed fields keep their
            // columns and changed types stay unaltered.
            for (String column : columns) {
                if (!existing.contains(column.substring(0, column.indexOf(' ')))) {
                    db.execSQL("alter table " + table + " add column " + column);
                }
            }
        }
    }
}

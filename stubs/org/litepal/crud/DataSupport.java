/*
 * Stand-in for LitePal's org.litepal.crud.DataSupport (LitePal is served by no package
 * registry). It keeps only the members this project calls. Tables and columns follow
 * org.litepal.util.Mapping; values are always bound as parameters. Saving a model also links
 * the models held in its association fields: their "<owner table>_id" column gets its id.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.tablemanager.Connector;
import org.litepal.util.Mapping;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSupport {

    private static final String TAG = "DataSupport";

    /** Row id once saved, 0 before; reset it to 0 to make the next save insert a new row. */
    public transient long baseObjId;

    /** Owner ids this model is saved with, by foreign-key column; set when an owner is saved. */
    private transient Map<String, Long> ownerIds;

    /** Inserts this model (or updates its row when already saved); false on failure. */
    public synchronized boolean save() {
        try {
            SQLiteDatabase db = Connector.getDatabase();
            String table = Mapping.table(getClass());
            ContentValues values = toValues(this);
            if (ownerIds != null) {
                for (Map.Entry<String, Long> e : ownerIds.entrySet()) {
                    values.put(e.getKey(), e.getValue());
                }
            }
            // a saved model whose row is gone is inserted again
            if (baseObjId <= 0 || db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) == 0) {
                baseObjId = db.insertOrThrow(table, null, values);
            }
            for (Field f : Mapping.associations(getClass())) {
                DataSupport child = (DataSupport) f.get(this);
                if (child == null) {
                    continue;
                }
                String key = table + "_id";
                if (child.ownerIds == null) {
                    child.ownerIds = new HashMap<>();
                }
                child.ownerIds.put(key, baseObjId);
                if (child.baseObjId > 0) {
                    ContentValues link = new ContentValues();
                    link.put(key, baseObjId);
                    db.update(Mapping.table(child.getClass()), link, "id = ?", new String[]{String.valueOf(child.baseObjId)});
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save failed", e);
            return false;
        }
    }

    /** Writes this model's values into the row with the given id; returns the rows changed. */
    public synchronized int update(long id) {
        return Connector.getDatabase().update(Mapping.table(getClass()), toValues(this),
                "id = ?", new String[]{String.valueOf(id)});
    }

    public static synchronized void saveAll(Collection<? extends DataSupport> collection) {
        SQLiteDatabase db = Connector.getDatabase();
        db.beginTransaction();
        try {
            for (DataSupport model : collection) {
                if (model != null) {
                    model.save();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows matching conditions (where clause, then its arguments; none = all rows),
     * with the rows of associated models that belong to them. Returns the rows deleted.
     */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = Connector.getDatabase();
        String table = Mapping.table(modelClass);
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        db.beginTransaction();
        try {
            for (Field f : Mapping.associations(modelClass)) {
                db.delete(Mapping.table(f.getType()), table + "_id in (select id from " + table
                        + (where != null ? " where " + where : "") + ")", args);
            }
            int count = db.delete(table, where, args);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    public static synchronized int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return Connector.getDatabase().update(Mapping.table(modelClass), values, where, args);
    }

    /** Rows with the given ids (all rows when none), by id; isEager also loads associated models. */
    public static synchronized <T> List<T> findAll(Class<T> modelClass, boolean isEager, long... ids) {
        SQLiteDatabase db = Connector.getDatabase();
        String where = null;
        String[] args = null;
        if (ids.length > 0) {
            StringBuilder in = new StringBuilder("id in (");
            args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            where = in.append(')').toString();
        }
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.query(Mapping.table(modelClass), null, where, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                T model = read(modelClass, cursor);
                if (isEager) {
                    String key = Mapping.table(modelClass) + "_id";
                    for (Field f : Mapping.associations(modelClass)) {
                        try (Cursor c = db.query(Mapping.table(f.getType()), null, key + " = ?",
                                new String[]{String.valueOf(((DataSupport) model).baseObjId)}, null, null, "id")) {
                            if (c.moveToLast()) {
                                f.set(model, read(f.getType(), c));
                            }
                        }
                    }
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static <T> T read(Class<T> modelClass, Cursor cursor) throws ReflectiveOperationException {
        T model = modelClass.getDeclaredConstructor().newInstance();
        ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        for (Field f : Mapping.columns(modelClass)) {
            int i = cursor.getColumnIndex(Mapping.column(f));
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(model, cursor.getString(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(model, cursor.getInt(i) == 1);
            } else if (t == int.class || t == Integer.class) {
                f.set(model, cursor.getInt(i));
            } else if (t == long.class || t == Long.class) {
                f.set(model, cursor.getLong(i));
            } else if (t == short.class || t == Short.class) {
                f.set(model, cursor.getShort(i));
            } else if (t == byte.class || t == Byte.class) {
                f.set(model, (byte) cursor.getInt(i));
            } else if (t == float.class || t == Float.class) {
                f.set(model, cursor.getFloat(i));
            } else {
                f.set(model, cursor.getDouble(i));
            }
        }
        return model;
    }

    private static ContentValues toValues(DataSupport model) {
        ContentValues values = new ContentValues();
        for (Field f : Mapping.columns(model.getClass())) {
            Object v;
            try {
                v = f.get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String key = Mapping.column(f);
            if (v == null) {
                values.putNull(key);
            } else if (v instanceof String) {
                values.put(key, (String) v);
            } else if (v instanceof Boolean) {
                values.put(key, (Boolean) v ? 1 : 0);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(key, ((Number) v).doubleValue());
            } else {
                values.put(key, ((Number) v).longValue());
            }
        }
        return values;
    }
}

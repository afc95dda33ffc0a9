/*
 * Stand-in for LitePal (org.litepal), which no package registry serves. Part of that small
 * stand-in: reads assets/litepal.xml and maps model classes to tables by reflection.
 * Table = lower-case simple class name; column = lower-case field name (primitive, boxed
 * primitive and String fields that are neither static nor transient); every table has an
 * integer "id" key. A field whose type is another DataSupport class is an association: that
 * class's table gets an "<owner table>_id" column holding the owner's id.
 */
package org.litepal.util;

import android.content.Context;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Mapping {

    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> ASSOCIATIONS = new ConcurrentHashMap<>();

    private Mapping() {
    }

    /** The settings of assets/litepal.xml: database name, version and mapped classes. */
    public static final class Config {
        public String dbName;
        public int version = 1;
        public final List<Class<?>> classes = new ArrayList<>();
    }

    private static Config config;

    /** The settings, read from the assets once. */
    public static synchronized Config config() {
        if (config == null) {
            config = readConfig(LitePalApplication.getContext());
        }
        return config;
    }

    private static Config readConfig(Context context) {
        Config result = new Config();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    result.dbName = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    result.version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } else if ("mapping".equals(parser.getName())) {
                    result.classes.add(Class.forName(parser.getAttributeValue(null, "class")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        if (result.dbName == null) {
            throw new IllegalStateException("litepal.xml has no dbname");
        }
        if (!result.dbName.endsWith(".db")) {
            result.dbName += ".db";
        }
        return result;
    }

    public static String table(Class<?> c) {
        // Always lower case here; LitePal also honours the cases setting of litepal.xml, which
        // this stub never reads.
        return c.getSimpleName().toLowerCase(Locale.ROOT);
    }

    public static String column(Field f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    /** Column fields of c and its superclasses up to DataSupport; a field named id is the key. */
    public static List<Field> columns(Class<?> c) {
        return COLUMNS.computeIfAbsent(c, k -> fields(k, false));
    }

    /** Fields of c (and its superclasses) whose type is a DataSupport model. */
    public static List<Field> associations(Class<?> c) {
        return ASSOCIATIONS.computeIfAbsent(c, k -> fields(k, true));
    }

    /** The "<owner>_id" columns of c's table: one per mapped class that holds a c field. */
    public static List<String> foreignKeys(Class<?> c) {
        List<String> keys = new ArrayList<>();
        for (Class<?> owner : config().classes) {
            for (Field f : associations(owner)) {
                if (f.getType() == c && !keys.contains(table(owner) + "_id")) {
                    keys.add(table(owner) + "_id");
                }
            }
        }
        return keys;
    }

    public static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "text";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "real";
        }
        return "integer";
    }

    private static boolean isColumnType(Class<?> t) {
        // char and java.util.Date fields never become columns in this stub, whereas LitePal stores
        // both.
        return (t.isPrimitive() && t != char.class) || t == String.class || t == Integer.class || t == Long.class
                || t == Short.class || t == Byte.class || t == Boolean.class || t == Float.class
                || t == Double.class;
    }

    private static List<Field> fields(Class<?> c, boolean associations) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = c; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || "id".equalsIgnoreCase(f.getName())) {
                    continue;
                }
                boolean association = DataSupport.class.isAssignableFrom(f.getType());
                if (association ? associations : (!associations && isColumnType(f.getType()))) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }
}

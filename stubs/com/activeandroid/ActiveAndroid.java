// Stands in for ActiveAndroid: one SQLite file in the app's database dir, a table per @Table model made on first use.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {
    static SQLiteDatabase db;
    private static final Set<Class<?>> made = new HashSet<>();

    public static synchronized void initialize(Context context) {
        if (db != null) db.close();
        // Always Application.db here; ActiveAndroid takes the name from the manifest's AA_DB_NAME.
        db = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        made.clear();
    }

    /** The model's table name, its table created first if this is the model's first use. */
    static synchronized String table(Class<?> type) {
        String name = type.getAnnotation(Table.class).name();
        if (made.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type))
                sql.append(", ").append(name(f)).append(f.getType() == String.class ? " TEXT" : " INTEGER");
            db.execSQL(sql.append(')').toString());
        }
        return name;
    }

    static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Field f : type.getDeclaredFields())
            if (f.isAnnotationPresent(Column.class)) {
                f.setAccessible(true);
                list.add(f);
            }
        return list;
    }

    static String name(Field f) {
        return f.getAnnotation(Column.class).name();
    }

    /** For the query classes: the rows matching where (null for all), in Id order. */
    public static <T extends Model> List<T> select(Class<T> type, String where, String[] args) {
        List<T> rows = new ArrayList<>();
        try (Cursor c = db.query(table(type), null, where, args, null, null, "Id")) {
            while (c.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                row.id = c.getLong(c.getColumnIndex("Id"));
                for (Field f : columns(type)) {
                    int i = c.getColumnIndex(name(f));
                    // Only String and int fields are handled; ActiveAndroid also stores long,
                    // double, boolean and Date.
                    if (!c.isNull(i)) f.set(row, f.getType() == int.class ? (Object) c.getInt(i) : c.getString(i));
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** For the query classes. */
    public static void delete(Class<?> type, String where, String[] args) {
        db.delete(table(type), where, args);
    }
}

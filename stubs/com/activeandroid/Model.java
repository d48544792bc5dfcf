// Stands in for ActiveAndroid's Model: one row of the subclass's @Table, keyed by its Id column.
package com.activeandroid;

import android.content.ContentValues;

import java.lang.reflect.Field;

public abstract class Model {
    /**
     * No getId() here, unlike ActiveAndroid's Model.
     */
    Long id;

    /** Inserts the row, or replaces it when it already has an id; returns the id. */
    public final Long save() {
        ContentValues values = new ContentValues();
        if (id != null) values.put("Id", id);
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                Object v = f.get(this);
                values.put(ActiveAndroid.name(f), v == null ? null : v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.table(getClass());
        id = ActiveAndroid.db.replaceOrThrow(table, null, values);
        return id;
    }
}

// Stands in for ActiveAndroid's Select: new Select().from(X.class) starts a query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}

// Stand-in for LitePal's org.litepal.FluentQuery: where/order/offset/limit, then find or count.
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FluentQuery {

    private String[] conditions;
    private String orderBy;
    private int offset;
    private int limit = -1;

    public FluentQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public FluentQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public FluentQuery offset(int value) {
        this.offset = value;
        return this;
    }

    public FluentQuery limit(int value) {
        this.limit = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String limitClause = limit < 0 && offset == 0 ? null : offset + "," + limit;
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePalDb.get().query(LitePalDb.tableOf(modelClass), null, selection(),
                LitePalDb.argsOf(conditions), null, null, orderBy, limitClause)) {
            while (cursor.moveToNext()) {
                list.add(LitePalDb.read(cursor, modelClass));
            }
        }
        return list;
    }

    public int count(Class<?> modelClass) {
        try (Cursor cursor = LitePalDb.get().query(LitePalDb.tableOf(modelClass), new String[]{"count(1)"},
                selection(), LitePalDb.argsOf(conditions), null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private String selection() {
        return conditions != null && conditions.length > 0 ? conditions[0] : null;
    }
}

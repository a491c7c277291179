// Stand-in for LitePal (org.litepal:core), not served: the static entry points the app calls.
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalSupport;

import java.util.Collection;
import java.util.List;

public class LitePal {

    public static void initialize(Context context) {
        LitePalDb.init(context);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery().find(modelClass);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String selection = conditions.length > 0 ? conditions[0] : null;
        return LitePalDb.get().delete(LitePalDb.tableOf(modelClass), selection, LitePalDb.argsOf(conditions));
    }

    public static <T extends LitePalSupport> boolean saveAll(Collection<T> collection) {
        android.database.sqlite.SQLiteDatabase db = LitePalDb.get();
        db.beginTransaction();
        try {
            for (T model : collection) {
                model.save();
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}

// Stand-in for LitePal's org.litepal.crud.LitePalSupport: save, update(id) and delete on a model.
package org.litepal.crud;

import org.litepal.LitePalDb;

public class LitePalSupport {

    protected long baseObjId;

    public boolean save() {
        if (isSaved()) {
            update(getBaseObjId());
            return true;
        }
        long id = LitePalDb.get().insert(LitePalDb.tableOf(getClass()), null, LitePalDb.valuesOf(this));
        if (id > 0) {
            LitePalDb.assignId(this, id);
        }
        return id > 0;
    }

    public int update(long id) {
        return LitePalDb.get().update(LitePalDb.tableOf(getClass()), LitePalDb.valuesOf(this), "id = ?",
                new String[]{String.valueOf(id)});
    }

    public int delete() {
        if (!isSaved()) {
            return 0;
        }
        int count = LitePalDb.get().delete(LitePalDb.tableOf(getClass()), "id = ?",
                new String[]{String.valueOf(getBaseObjId())});
        LitePalDb.assignId(this, 0);
        return count;
    }

    public boolean isSaved() {
        return getBaseObjId() > 0;
    }

    /** The row id; a model that came back through a Bundle keeps it only in its own id field. */
    public long getBaseObjId() {
        return baseObjId > 0 ? baseObjId : LitePalDb.idFieldOf(this);
    }
}

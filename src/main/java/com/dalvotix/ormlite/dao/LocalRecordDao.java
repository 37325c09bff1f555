/*
 * Shared entry point for LocalRecord lookups; queryForWorkId returns the first record with that
 * workId, or null when none matches or the query fails.
 */
package com.dalvotix.ormlite.dao;

import com.dalvotix.ormlite.DatabaseHelper;
import com.dalvotix.ormlite.model.LocalRecord;

public class LocalRecordDao {

    private static final LocalRecordDao INSTANCE = new LocalRecordDao();

    public static LocalRecordDao getInstance() {
        return INSTANCE;
    }

    public LocalRecord queryForWorkId(String workId) {
        // "workId" is the column name OrmLite derives from the LocalRecord field name, so renaming
        // that field breaks this lookup.
        return DatabaseHelper.getInstance().queryFirst(LocalRecord.class, "workId", workId);
    }
}

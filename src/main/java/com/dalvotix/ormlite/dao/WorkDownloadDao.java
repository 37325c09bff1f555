/*
 * Shared entry point for WorkDownload lookups; queryForWorkId returns the first download with that
 * workId, or null when none matches or the query fails.
 */
package com.dalvotix.ormlite.dao;

import com.dalvotix.ormlite.DatabaseHelper;
import com.dalvotix.ormlite.model.WorkDownload;

public class WorkDownloadDao {

    private static final WorkDownloadDao INSTANCE = new WorkDownloadDao();

    public static WorkDownloadDao getInstance() {
        return INSTANCE;
    }

    public WorkDownload queryForWorkId(String workId) {
        // The column name "workId" must match the WorkDownload field it is derived from.
        return DatabaseHelper.getInstance().queryFirst(WorkDownload.class, "workId", workId);
    }
}

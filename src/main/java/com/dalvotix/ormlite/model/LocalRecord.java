/*
 * Table "local_record": one row per recording on the device, tying a file path and recordName to a
 * user, an optional published workId and the Accompaniment it was sung over. LocalRecordDao looks
 * rows up by workId.
 */
package com.dalvotix.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song the user recorded on this device.
 */
@DatabaseTable(tableName = "local_record")
public class LocalRecord {

    /**
     * Generated by the database on insert; null on an object not yet stored.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Nothing here makes it unique, so a lookup by it returns the first match.
     */
    @DatabaseField
    private String workId;

    @DatabaseField
    private String filePath;

    @DatabaseField
    private String recordName;

    @DatabaseField
    private String userId;

    /**
     * Stored as the accompaniment's id; foreignAutoRefresh makes OrmLite load the whole
     * Accompaniment with an extra query whenever a LocalRecord is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Accompaniment accompaniment;

    public Long getId() {
        return id;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRecordName() {
        return recordName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Accompaniment getAccompaniment() {
        return accompaniment;
    }
}

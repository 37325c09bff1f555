/*
 * Table "work_download": a downloaded work's id and local file path, with its musicName, cover and
 * nickname kept beside them; WorkDownloadDao finds rows by workId.
 */
package com.dalvotix.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A work downloaded to this device.
 */
@DatabaseTable(tableName = "work_download")
public class WorkDownload {

    /**
     * Generated on insert; null on an object not yet stored.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Nothing shown makes it unique, so lookups by it return the first match.
     */
    @DatabaseField
    private String workId;

    @DatabaseField
    private String resourceFilePath;

    @DatabaseField
    private String musicName;

    /**
     * musicName, cover and nickname have no setters, so only reflection fills them, such as
     * OrmLite reading a row.
     */
    @DatabaseField
    private String cover;

    @DatabaseField
    private String nickname;

    public Long getId() {
        return id;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getResourceFilePath() {
        return resourceFilePath;
    }

    public void setResourceFilePath(String resourceFilePath) {
        this.resourceFilePath = resourceFilePath;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getCover() {
        return cover;
    }

    public String getNickname() {
        return nickname;
    }
}

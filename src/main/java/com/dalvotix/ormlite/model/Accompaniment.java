/*
 * Table "accompaniment": a database-generated id, null until the row is inserted, and a cover
 * image path; LocalRecord rows refer to rows here.
 */
package com.dalvotix.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "accompaniment")
public class Accompaniment {

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String coverPath;

    public Long getId() {
        return id;
    }

    public String getCoverPath() {
        return coverPath;
    }
}

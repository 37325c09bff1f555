/*
 * Read-only data for one published work. It has no setters, so every field is filled by
 * reflection, as Gson does when CustomMsg parses a collab invite; keys missing from the JSON stay
 * null, or 0 for the two counts.
 */
package com.dalvotix.bean;

import com.dalvotix.ormlite.model.User;

/**
 * A published work, as the server sends it (filled from JSON).
 */
public class Work {

    private String workId;

    private String musicId;

    private String musicName;

    private String artists;

    private String cover;

    private String resource;

    private String nickname;

    private long listenNum;

    private long favouriteNum;

    /**
     * The nested JSON object "author" maps onto the same User class that is stored in the
     * database; the chat test reads its id as the collab's authorId.
     */
    private User author;

    public String getWorkId() {
        return workId;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getArtists() {
        return artists;
    }

    public String getCover() {
        return cover;
    }

    public String getResource() {
        return resource;
    }

    public String getNickname() {
        return nickname;
    }

    public long getListenNum() {
        return listenNum;
    }

    public long getFavouriteNum() {
        return favouriteNum;
    }

    public User getAuthor() {
        return author;
    }
}

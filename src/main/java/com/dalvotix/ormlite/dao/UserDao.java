/*
 * Shared entry point for reading stored users through the database helper.
 */
package com.dalvotix.ormlite.dao;

import com.dalvotix.ormlite.DatabaseHelper;
import com.dalvotix.ormlite.model.User;

public class UserDao {

    private static final UserDao INSTANCE = new UserDao();

    public static UserDao getInstance() {
        return INSTANCE;
    }

    /**
     * The stored user's name, or null when that user is not stored.
     */
    public String getUserName(String userId) {
        // "id" is User's primary-key column, so at most one row matches; a stored user without a
        // name also gives null.
        User user = DatabaseHelper.getInstance().queryFirst(User.class, "id", userId);
        return user == null ? null : user.getName();
    }
}

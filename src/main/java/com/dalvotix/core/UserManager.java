/*
 * Process-wide holder of the signed-in User; getCurrentUser returns null until setCurrentUser has
 * run, and the chat test sets user "me" before opening a chat.
 */
package com.dalvotix.core;

import com.dalvotix.ormlite.model.User;

/**
 * Holds the signed-in user; sign-in sets it.
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    private User currentUser;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }
}

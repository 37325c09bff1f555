/*
 * Each constant's name is the exact errCode string; invalidMsg may come with an "errMsg" text, as
 * the chat test shows.
 */
package com.dalvotix.bean.im;

/**
 * The "errCode" the server writes into a message's custom string.
 */
public enum CustomMsgError {
    invalidUser, invalidMsg,
}

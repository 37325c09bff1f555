/*
 * location is the key and Tag.tagName the value of a join event's location; privateLetter logs as
 * location=private_letter, which the chat test expects.
 */
package com.dalvotix.constants;

/**
 * Keys and values of logged events.
 */
public class LogEventConst {

    public static class JoinLocation {
        public static final String location = "location";

        public enum Tag {
            privateLetter("private_letter");

            public final String tagName;

            Tag(String tagName) {
                this.tagName = tagName;
            }
        }
    }
}

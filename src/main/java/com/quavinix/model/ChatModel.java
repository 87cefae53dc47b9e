/*
 * Holds one chat message's id, direction, name and text as plain fields; id can only be set and
 * name only read through these methods.
 */
package com.quavinix.model;

public class ChatModel {
    private int id;
    private int direction;
    private String name;
    private String message;

    public void setId(int id) {
        this.id = id;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

package com.torlano.radiolib.model;

import java.util.ArrayList;

/**
 * Other party of private messages, with its messages in chronological order. Lives only in the
 * model; every string getter turns null into "".
 */
public class RadioPrivateContact extends ModelObject {
    private String uuid;
    private String name;
    private String avatar;
    private String color;
    private int unread;
    private final ArrayList<RadioPrivateMessage> messages = new ArrayList<RadioPrivateMessage>();

    public RadioPrivateContact(String uuid, String name, String avatar, String color) {
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.color = color;
    }

    /**
     * The contact is the message's other party; its message list starts empty.
     */
    public static RadioPrivateContact instanceFromPrivateMessage(RadioPrivateMessage m) {
        return new RadioPrivateContact(m.getUuid(), m.getName(), m.getAvatar(), m.getColor());
    }

    public String getUuid() {
        return uuid == null ? "" : uuid;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getColor() {
        return color == null ? "" : color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The live list: callers add to it.
     */
    public ArrayList<RadioPrivateMessage> getMessages() {
        return messages;
    }

    public RadioPrivateMessage getMessageWithId(int id) {
        for (RadioPrivateMessage m : messages) {
            if (m.getId() == id) {
                return m;
            }
        }
        return null;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}

/*
 * Pairs an int result code with a single ChatBean; getData returns null when no message was set.
 */
package com.renrenor.homework.bean;

/**
 * 按id取到的聊天消息
 */
public class ChatIdBean {

    private int result;
    private ChatBean data;

    public int getResult() {
        return result;
    }

    public ChatBean getData() {
        return data;
    }
}

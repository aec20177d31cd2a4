/*
 * Pairs an int result code with a list of ChatBean; getData returns the stored list itself, or
 * null if none.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 聊天消息列表
 */
public class ChatWBean {

    private int result;
    private ArrayList<ChatBean> data;

    public int getResult() {
        return result;
    }

    public ArrayList<ChatBean> getData() {
        return data;
    }
}

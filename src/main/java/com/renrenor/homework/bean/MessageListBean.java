/*
 * Pairs an int result code with a list of MessageBean; getData returns that list itself, or null.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 消息列表结果
 */
public class MessageListBean {

    private int result;
    private ArrayList<MessageBean> data;

    public int getResult() {
        return result;
    }

    public ArrayList<MessageBean> getData() {
        return data;
    }
}

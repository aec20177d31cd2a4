/*
 * Holds the server's reply to a sent chat message: a result code and a data part carrying the new
 * message's id.
 */
package com.renrenor.homework.bean;

/**
 * 发送聊天消息的返回
 */
public class ChatReturnBean {

    private int result;
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    /** 返回的消息id */
    public static class Data {
        private int id;

        public int getId() {
            return id;
        }
    }
}

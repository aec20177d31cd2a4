/*
 * Wraps a notice page that holds a list of ChatBean notices and a hashMore value.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 通知列表结果
 */
public class InformWBean {

    private Data data;

    public Data getData() {
        return data;
    }

    /** 通知分页 */
    public static class Data {
        private ArrayList<ChatBean> notices;
        /**
         * hashMore is an int, unlike the boolean hasMore of the other page types, so callers
         * compare it to a number.
         */
        private int hashMore;

        public ArrayList<ChatBean> getNotices() {
            return notices;
        }

        public int getHashMore() {
            return hashMore;
        }
    }
}

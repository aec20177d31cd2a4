/*
 * Wraps a Data holder under data, carrying an id and a screen int, both read-only.
 */
package com.renrenor.homework.bean;

/**
 * 创建/设置结果
 */
public class ResultBean {

    private Data data;

    public Data getData() {
        return data;
    }

    /** 结果数据 */
    public static class Data {
        private int id;
        private int screen;

        public int getId() {
            return id;
        }

        public int getScreen() {
            return screen;
        }
    }
}

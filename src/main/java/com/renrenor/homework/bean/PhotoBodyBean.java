/*
 * Wraps one page of PhotoPic items with a hasMore flag.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 照片列表结果
 */
public class PhotoBodyBean {

    private Data data;

    public Data getData() {
        return data;
    }

    /** 照片分页 */
    public static class Data {
        /**
         * The inner list is also named data, so the items are reached through getData().getData();
         * hasMore stays false unless set.
         */
        private ArrayList<PhotoPic> data;
        private boolean hasMore;

        public ArrayList<PhotoPic> getData() {
            return data;
        }

        public boolean isHasMore() {
            return hasMore;
        }
    }
}

/*
 * Wraps one page of JiaXiaoBean notices with a hasMore flag.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 家校通知列表结果
 */
public class JiaXiaoBody {

    private Data data;

    public Data getData() {
        return data;
    }

    /** 家校通知分页 */
    public static class Data {
        /**
         * The inner list is also named data, so reading the items takes getData().getData(), and
         * either call can return null.
         */
        private ArrayList<JiaXiaoBean> data;
        private boolean hasMore;

        public ArrayList<JiaXiaoBean> getData() {
            return data;
        }

        public boolean isHasMore() {
            return hasMore;
        }
    }
}

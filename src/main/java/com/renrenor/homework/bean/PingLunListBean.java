/*
 * One page of ProblemRequstBodyBean items with its page number and a hasMore flag; only getters
 * exist, so it is read-only once filled.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 评论分页
 */
public class PingLunListBean {

    private ArrayList<ProblemRequstBodyBean> data;
    private int pageNo;
    private boolean hasMore;

    public ArrayList<ProblemRequstBodyBean> getData() {
        return data;
    }

    public int getPageNo() {
        return pageNo;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}

/*
 * One page of ShuoShuoBean posts with its page number and a hasMore flag, all read-only.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 说说分页
 */
public class ShuoshuoListBean {

    private ArrayList<ShuoShuoBean> data;
    private int pageNo;
    private boolean hasMore;

    public ArrayList<ShuoShuoBean> getData() {
        return data;
    }

    public int getPageNo() {
        return pageNo;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}

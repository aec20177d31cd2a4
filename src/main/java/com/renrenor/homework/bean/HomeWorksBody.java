/*
 * One page of homework: the items, the page number and a hasMore flag that is false unless set, so
 * an unset page reads as the last one.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 作业分页
 */
public class HomeWorksBody {

    private ArrayList<HomeWork> data;
    private int pageNo;
    private boolean hasMore;

    public ArrayList<HomeWork> getData() {
        return data;
    }

    public int getPageNo() {
        return pageNo;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}

/*
 * Holds a PicTopBean list in data, returned as-is by getData.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 相册列表结果
 */
public class PicTopBodyBean {

    private ArrayList<PicTopBean> data;

    public ArrayList<PicTopBean> getData() {
        return data;
    }
}

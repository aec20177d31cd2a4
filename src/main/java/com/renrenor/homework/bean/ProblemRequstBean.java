/*
 * Wraps an unpaged ProblemRequstBodyBean list under data; getData returns that list, or null when
 * unset.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 评论/提问列表结果
 */
public class ProblemRequstBean {

    private ArrayList<ProblemRequstBodyBean> data;

    public ArrayList<ProblemRequstBodyBean> getData() {
        return data;
    }
}

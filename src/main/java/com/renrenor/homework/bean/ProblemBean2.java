/*
 * Wraps a single ProblemRequstBodyBean under data, returned by getData.
 */
package com.renrenor.homework.bean;

/**
 * 单条评论/提问结果
 */
public class ProblemBean2 {

    private ProblemRequstBodyBean data;

    public ProblemRequstBodyBean getData() {
        return data;
    }
}

/*
 * Carries only msgType, a String that is null until filled.
 */
package com.renrenor.homework.bean;

/**
 * H5页面发来的消息
 */
public class H5Message {

    private String msgType;

    public String getMsgType() {
        return msgType;
    }
}

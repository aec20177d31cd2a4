/*
 * Groups one user's id, name and icon with that user's AttDtailsBean list. No setters are
 * declared, so each getter returns null until some code writes the fields directly.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 某个用户晒出的附件
 */
public class AttBodyBean {

    private String userId;
    private String userName;
    private String userIcon;
    private ArrayList<AttDtailsBean> attachmentSimpleVoList;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes the caller makes show up in
     * this bean.
     */
    public ArrayList<AttDtailsBean> getAttachmentSimpleVoList() {
        return attachmentSimpleVoList;
    }
}

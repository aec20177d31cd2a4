/*
 * Wraps a list of ContactsBean; getData returns that list itself, or null.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 联系人列表
 */
public class ContactsWBean {

    private ArrayList<ContactsBean> data;

    public ArrayList<ContactsBean> getData() {
        return data;
    }
}

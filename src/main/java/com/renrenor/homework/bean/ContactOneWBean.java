/*
 * Wraps a single ContactsBean; getData returns null when none was set.
 */
package com.renrenor.homework.bean;

/**
 * 单个联系人结果
 */
public class ContactOneWBean {

    private ContactsBean data;

    public ContactsBean getData() {
        return data;
    }
}

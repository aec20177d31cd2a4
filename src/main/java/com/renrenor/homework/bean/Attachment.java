/*
 * Serializable name and URL pair for one attachment. Both fields are Strings, so the object
 * serializes as is, and HomeWork can carry a list of these.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;

/**
 * 作业附件
 */
public class Attachment implements Serializable {

    private String attachmName;
    private String attachmURL;

    public String getAttachmName() {
        return attachmName;
    }

    public String getAttachmURL() {
        return attachmURL;
    }
}

/*
 * Wraps one PhotoPic; getData returns null if none was set.
 */
package com.renrenor.homework.bean;

/**
 * 照片详情结果
 */
public class PhotoDetailBean {

    private PhotoPic data;

    public PhotoPic getData() {
        return data;
    }
}

/*
 * Describes one photo: ids, a code, a url, a description, the owner id, praise and comment counts
 * and an isDigg value. Only code, praiseNum, isDigg and commentNum have setters, so those can be
 * updated in place while the rest keep the values they were filled with. It is Serializable, and
 * its fields are only primitives and Strings.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;

/**
 * 照片
 */
public class PhotoPic implements Serializable {

    private int id;
    private int photoId;
    private int code;
    private String url;
    private String desc;
    private String userId;
    /**
     * praiseNum and isDigg are set separately; setIsDigg does not adjust praiseNum, so a caller
     * changing one updates the other itself.
     */
    private int praiseNum;
    private int isDigg;
    private int commentNum;
    private int noComment;

    public int getId() {
        return id;
    }

    public int getPhotoId() {
        return photoId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public String getUserId() {
        return userId;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public int getIsDigg() {
        return isDigg;
    }

    public void setIsDigg(int isDigg) {
        this.isDigg = isDigg;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getNoComment() {
        return noComment;
    }
}

/*
 * Resource record: two ids, title, href, a long size, an h5Able flag, a comment count and a
 * noComment int. Only commentNum has a setter, so it alone can be updated after loading.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;

/**
 * 资源
 */
public class ZiYuanBean implements Serializable {

    private int id;
    private int resourceId;
    private String title;
    private String href;
    private long size;
    private boolean h5Able;
    private int commentNum;
    /**
     * noComment is an int, while h5Able is a real boolean.
     */
    private int noComment;

    public int getId() {
        return id;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    public long getSize() {
        return size;
    }

    public boolean isH5Able() {
        return h5Able;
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

/*
 * Describes one attachment: an id, a title, a path, a file size, an int img value and the owning
 * user's id, name and icon.
 */
package com.renrenor.homework.bean;

/**
 * 晒图附件详情
 */
public class AttDtailsBean {

    private int id;
    private String title;
    private String path;
    /**
     * Kept as a long, so sizes beyond the int range still fit.
     */
    private long fileSize;
    private int img;
    private String userId;
    private String userName;
    private String userIcon;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getImg() {
        return img;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * userId, userName and userIcon are the only fields with setters; userIcon can be set but has
     * no getter here.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }
}

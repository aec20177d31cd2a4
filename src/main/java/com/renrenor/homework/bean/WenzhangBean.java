/*
 * Article record: two ids, title, content, image URLs, author name and icon, creation time,
 * browse, comment and praise counts, and the ints isDigg, isFile and resouse. Title, content,
 * imageUrls, username, praiseNum, isDigg, isFile and resouse have setters and can change after
 * loading. id, articleId, userIcon, createTime, browseNum and commentNum are read-only. It is
 * Serializable.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 文章
 */
public class WenzhangBean implements Serializable {

    /**
     * id and articleId are both kept; nothing here ties one to the other.
     */
    private int id;
    private int articleId;
    private String title;
    private String content;
    private ArrayList<String> imageUrls;
    private String username;
    private String userIcon;
    private long createTime;
    private int browseNum;
    private int commentNum;
    private int praiseNum;
    /**
     * isDigg, isFile and resouse are ints, not booleans; setIsDigg leaves praiseNum untouched, so
     * update both when toggling.
     */
    private int isDigg;
    private int isFile;
    private int resouse;

    public int getId() {
        return id;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getBrowseNum() {
        return browseNum;
    }

    public int getCommentNum() {
        return commentNum;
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

    public int getIsFile() {
        return isFile;
    }

    public void setIsFile(int isFile) {
        this.isFile = isFile;
    }

    public int getResouse() {
        return resouse;
    }

    public void setResouse(int resouse) {
        this.resouse = resouse;
    }
}

/*
 * Post record with author id, name and icon, text, an image list, creation time, praise count,
 * isDigg flag, praise names, a comment count and a comment list. Only content, imgs, praiseNum,
 * isDigg, commentNum and comments have setters, so only these can change after loading. It is
 * Serializable, and its nested comments are ProblemRequstBodyBean, which is Serializable too.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 说说
 */
public class ShuoShuoBean implements Serializable {

    private int id;
    private String userId;
    private String username;
    private String userIcon;
    private String content;
    private ArrayList<String> imgs;
    private long createTime;
    private int praiseNum;
    /**
     * isDigg is an int, not a boolean; setIsDigg and setPraiseNum are separate, so changing one
     * never adjusts the other.
     */
    private int isDigg;
    /**
     * praiseNames has no setter, so changing praiseNum or isDigg leaves this list as loaded.
     */
    private ArrayList<String> praiseNames;
    private int commentNum;
    /**
     * commentNum is stored separately, and setComments does not change it.
     */
    private ArrayList<ProblemRequstBodyBean> comments;

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
    }

    public long getCreateTime() {
        return createTime;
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

    public ArrayList<String> getPraiseNames() {
        return praiseNames;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public ArrayList<ProblemRequstBodyBean> getComments() {
        return comments;
    }

    public void setComments(ArrayList<ProblemRequstBodyBean> comments) {
        this.comments = comments;
    }
}

/*
 * Read-only record for one entry: author id, name and icon, an optional target user id and name,
 * content with its contentType and length, a reply count and a creation time. Every field has a
 * getter and none has a setter. It is Serializable, and ShuoShuoBean holds a list of these as its
 * comments.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;

/**
 * 评论、提问或回复
 */
public class ProblemRequstBodyBean implements Serializable {

    private int id;
    private int type;
    private String createrId;
    private String trueName;
    private String userIcon;
    private String toUserId;
    private String toUserName;
    private String content;
    private int contentType;
    /**
     * length is a String, unlike the int counters beside it; nothing here parses it.
     */
    private String length;
    private int replyNum;
    private long createTime;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getCreaterId() {
        return createrId;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getToUserId() {
        return toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public String getContent() {
        return content;
    }

    public int getContentType() {
        return contentType;
    }

    public String getLength() {
        return length;
    }

    public int getReplyNum() {
        return replyNum;
    }

    public long getCreateTime() {
        return createTime;
    }
}

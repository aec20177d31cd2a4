/*
 * Describes one school notice: ids of the notice and its receiver, an int type, a title, text,
 * image URLs and a send time. Only title, noticeContent and imageUrls have setters, so the ids,
 * type and send time can only be read here.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 家校通知
 */
public class JiaXiaoBean {

    private int id;
    private int receiverId;
    private int type;
    private String title;
    private String noticeContent;
    private ArrayList<String> imageUrls;
    /**
     * sendTime is a long, unlike the String times in HomeWork.
     */
    private long sendTime;

    public int getId() {
        return id;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public long getSendTime() {
        return sendTime;
    }
}

/*
 * Describes one homework item: ids of the item, its author and two content levels, a title, text
 * and content type, media fields, create and finish times, the author's name and icon, and count
 * and timing figures. Only title, amContent, contentType, imageUrls, finish and signStatus have
 * setters; every other field can be read but not changed through this class. It is Serializable,
 * and its attachment list holds Attachment objects, which are Serializable too, so an item and its
 * attachments serialize together.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 作业
 */
public class HomeWork implements Serializable {

    private int amId;
    private int amUserId;
    private int friContId;
    private int secContId;
    private String title;
    private String amContent;
    private int contentType;
    private int isVideo;
    /**
     * length is a String, not a number, so any arithmetic on it needs parsing first.
     */
    private String length;
    private ArrayList<String> imageUrls;
    /**
     * attachNum is stored apart from attachs, and nothing here keeps it equal to the list size.
     */
    private int attachNum;
    private ArrayList<Attachment> attachs;
    /**
     * createTime and finishTime are Strings, unlike the int timing figures below.
     */
    private String createTime;
    private String finishTime;
    private String trueName;
    private String userIcon;
    /**
     * totalNum, finishNum and helpNum are independent ints; nothing here checks that finishNum
     * stays within totalNum.
     */
    private int totalNum;
    private int finishNum;
    private int helpNum;
    private int avgTime;
    private int takeTime;
    private int overTime;
    /**
     * finish and finishStatus are separate fields, and only finish has a setter, so setFinish
     * leaves getFinishStatus unchanged.
     */
    private int finish;
    private int finishStatus;
    private int signStatus;

    public int getAmId() {
        return amId;
    }

    public int getAmUserId() {
        return amUserId;
    }

    public int getFriContId() {
        return friContId;
    }

    public int getSecContId() {
        return secContId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAmContent() {
        return amContent;
    }

    public void setAmContent(String amContent) {
        this.amContent = amContent;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getIsVideo() {
        return isVideo;
    }

    public String getLength() {
        return length;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public int getAttachNum() {
        return attachNum;
    }

    public ArrayList<Attachment> getAttachs() {
        return attachs;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public int getFinishNum() {
        return finishNum;
    }

    public int getHelpNum() {
        return helpNum;
    }

    public int getAvgTime() {
        return avgTime;
    }

    public int getTakeTime() {
        return takeTime;
    }

    public int getOverTime() {
        return overTime;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getFinishStatus() {
        return finishStatus;
    }

    public int getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(int signStatus) {
        this.signStatus = signStatus;
    }
}

/*
 * Flat record of one chat or notice message: ids and type codes, title and text, an audio length,
 * two time values, and two identity groups (sender and my*). Every field has a getter and a
 * matching setter, and setters store values without any check. No constructor is declared, so a
 * new instance starts with 0 in each int and long and null in each String. It implements
 * Serializable, and all its fields are primitives or Strings, so it serializes without further
 * work. ChatIdBean, ChatWBean and InformWBean.Data carry instances of it.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;

/**
 * 聊天/通知消息
 */
public class ChatBean implements Serializable {

    /**
     * An unset messageId reads as 0, which callers cannot tell apart from a real id of 0.
     */
    private int messageId;
    private int messageType;
    private int contentType;
    private String title;
    private String content;
    private int audioLength;
    /**
     * time and showTime are independent: setting one never changes the other, so a caller that
     * wants both must set each.
     */
    private long time;
    private long showTime;
    private int classId;
    /**
     * Sender fields are an id, name and url as Strings plus an int type; the my* group below has
     * the same shape, and each group is set field by field.
     */
    private String senderId;
    private String senderName;
    private String senderUrl;
    private int senderType;
    private String myId;
    private String myName;
    private String myUrl;
    private int myType;
    private int num;
    /**
     * isComMsg, isScreen, sendType and detelType are ints, not booleans, so any int, including
     * negatives, is stored and read back unchanged.
     */
    private int isComMsg;
    private int isScreen;
    private int sendType;
    private int detelType;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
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

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderUrl() {
        return senderUrl;
    }

    public void setSenderUrl(String senderUrl) {
        this.senderUrl = senderUrl;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public String getMyUrl() {
        return myUrl;
    }

    public void setMyUrl(String myUrl) {
        this.myUrl = myUrl;
    }

    public int getMyType() {
        return myType;
    }

    public void setMyType(int myType) {
        this.myType = myType;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getIsComMsg() {
        return isComMsg;
    }

    public void setIsComMsg(int isComMsg) {
        this.isComMsg = isComMsg;
    }

    public int getIsScreen() {
        return isScreen;
    }

    public void setIsScreen(int isScreen) {
        this.isScreen = isScreen;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public int getDetelType() {
        return detelType;
    }

    public void setDetelType(int detelType) {
        this.detelType = detelType;
    }
}

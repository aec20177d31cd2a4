/*
 * Describes one contact: an id, username and icon, an int type and a String role, a subject, a
 * class id and name, phone, QQ and mail details, and an isScreen value. Every field has a getter
 * and a setter, so a contact can be filled or changed field by field. It is Serializable, and its
 * fields are all primitives or Strings, so instances serialize directly. ContactsWBean and
 * ContactOneWBean carry it.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;

/**
 * 联系人
 */
public class ContactsBean implements Serializable {

    private String userId;
    private String username;
    private String userIcon;
    /**
     * type is an int and role a String, each with its own setter, so nothing here keeps the two
     * consistent.
     */
    private int type;
    private String role;
    private String subject;
    /**
     * classId and className are stored separately; changing one through its setter leaves the
     * other as it was.
     */
    private int classId;
    private String className;
    private String userTel;
    private String qq;
    private String mail;
    /**
     * isScreen is an int, so values other than 0 and 1 are stored as given.
     */
    private int isScreen;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public int getIsScreen() {
        return isScreen;
    }

    public void setIsScreen(int isScreen) {
        this.isScreen = isScreen;
    }
}

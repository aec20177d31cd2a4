/*
 * Holds the logged-in user's profile: id, session id, client domain, name, icon, type and type
 * name, status values, school and contact details. Only jsessionId, userIcon, userTypeName, tel,
 * qq and email have setters, so those can change after login while the rest stay read-only here.
 */
package com.renrenor.homework.bean;

/**
 * 登录用户信息
 */
public class LoginInfo {

    private String id;
    private String jsessionId;
    private String clientDomain;
    private String trueName;
    private String userIcon;
    /**
     * userType is an int and userTypeName a String; setUserTypeName does not touch userType, so
     * the two can drift apart.
     */
    private int userType;
    private String userTypeName;
    /**
     * userStatus and activeStatus are separate ints, and neither has a setter.
     */
    private int userStatus;
    private int activeStatus;
    private String schoolName;
    private String tel;
    private String qq;
    private String email;

    public String getId() {
        return id;
    }

    public String getJsessionId() {
        return jsessionId;
    }

    public void setJsessionId(String jsessionId) {
        this.jsessionId = jsessionId;
    }

    public String getClientDomain() {
        return clientDomain;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public int getUserType() {
        return userType;
    }

    public String getUserTypeName() {
        return userTypeName;
    }

    public void setUserTypeName(String userTypeName) {
        this.userTypeName = userTypeName;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public int getActiveStatus() {
        return activeStatus;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

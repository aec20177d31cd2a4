/*
 * Carries a login response: an int result, a message String and a LoginBody with the user's data,
 * which is null when it was not filled.
 */
package com.renrenor.homework.bean;

/**
 * 登录结果
 */
public class JessonResultBean {

    private int result;
    private String message;
    private LoginBody data;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public LoginBody getData() {
        return data;
    }
}

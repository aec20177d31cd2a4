/*
 * Holds three read-only Strings, type, className and name; type is text rather than a number, and
 * all three are null until filled.
 */
package com.renrenor.homework.bean;

/**
 * 班级/身份选择项
 */
public class CheckTeamBean {

    private String type;
    private String className;
    private String name;

    public String getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }
}

/*
 * Pairs an int id with a name, as used for classes and subjects in LoginBody and ChildInfo, plus
 * two boolean flags. All four fields have setters, and both flags are false until set.
 */
package com.renrenor.homework.bean;

/**
 * id和名称（班级、科目）
 */
public class IdNameBody {

    private int id;
    private String name;
    private boolean creater;
    private boolean sureTeacher;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCreater() {
        return creater;
    }

    public void setCreater(boolean creater) {
        this.creater = creater;
    }

    public boolean isSureTeacher() {
        return sureTeacher;
    }

    public void setSureTeacher(boolean sureTeacher) {
        this.sureTeacher = sureTeacher;
    }
}

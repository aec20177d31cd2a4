/*
 * Holds an index, a path and a title for one picked image; only path has a getter, so index and
 * title can be set but not read back through this class.
 */
package com.renrenor.homework.bean;

/**
 * 选中的图片
 */
public class ImgPathBean {

    private int index;
    private String path;
    private String title;

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

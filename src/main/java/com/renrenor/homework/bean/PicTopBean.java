/*
 * Describes one album: an id, a name and its photos as PhotoPic entries; since PhotoPic is
 * Serializable too, the album serializes together with its list.
 */
package com.renrenor.homework.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 相册
 */
public class PicTopBean implements Serializable {

    private int id;
    private String name;
    private ArrayList<PhotoPic> simplePhotoVoList;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PhotoPic> getSimplePhotoVoList() {
        return simplePhotoVoList;
    }
}

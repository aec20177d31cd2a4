/*
 * Stores the three album values given to its constructor; no method changes them afterwards.
 */
package com.renrenor.homework.bean;

/**
 * 相册列表项：目录路径、图片数、第一张图片路径
 */
public class PhotoAlbumLVItem {

    private String pathName;
    private int fileCount;
    private String firstImagePath;

    /**
     * The only constructor takes all three values, so no instance exists without them; a null path
     * or first image is stored as given.
     */
    public PhotoAlbumLVItem(String pathName, int fileCount, String firstImagePath) {
        this.pathName = pathName;
        this.fileCount = fileCount;
        this.firstImagePath = firstImagePath;
    }

    public String getPathName() {
        return pathName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }
}

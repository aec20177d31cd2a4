/*
 * Immutable pair of a drawable resource id and a label, describing one cell of the bottom panel's
 * grid as built in FaceRelativeLayout.
 */
package com.renrenor.homework.talkbottom;

/**
 * 底部面板的一项：图标资源id和文字（文字为空时是空格子）
 */
public class FaceBean {
    private int id;
    private String character;

    public FaceBean(int id, String character) {
        this.id = id;
        this.character = character;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}

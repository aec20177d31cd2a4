/*
 * Describes one pushed message, with every value, ids included, kept as a String. Each field has a
 * getter and a setter, so a message can be built or changed field by field. The json field holds
 * an extra payload as text that callers parse as needed.
 */
package com.renrenor.homework.bean;

/**
 * 作业、家校、评论等推送消息
 */
public class MessageBean {

    /**
     * id, classId and objId are Strings here, while ChatBean keeps ids as ints, so matching the
     * two needs a conversion.
     */
    private String id;
    private String userId;
    private String type;
    private String code;
    private String classId;
    private String currId;
    private String objId;
    private String questionid;
    /**
     * flag is a String, so any check on it compares text rather than testing a boolean.
     */
    private String flag;
    private String json;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getCurrId() {
        return currId;
    }

    public void setCurrId(String currId) {
        this.currId = currId;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getQuestionid() {
        return questionid;
    }

    public void setQuestionid(String questionid) {
        this.questionid = questionid;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}

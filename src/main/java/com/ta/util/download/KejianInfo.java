/*
 * Holds one courseware item's lesson, course, file name and URL details together with its size and
 * downloaded byte count, and can be serialized. The file name, course name and URL setters double
 * every single quote before storing, so the fields keep the escaped form.
 */
package com.ta.util.download;

import java.io.Serializable;

public class KejianInfo implements Serializable {
	private int lessonId;// 课时id

	private String fileName;
	private int curriculumId;// 所属课程id
	private String curriculumName;// 课程名称
	private int isFinish;
	private long filesize;// 课件文件大小
	private long totalCompelete;// 已下载的大小
	private String url;

	public int getLessonId() {
		return lessonId;
	}

	public void setLessonId(int lessonId) {
		this.lessonId = lessonId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		// A null name throws NullPointerException here, and a name such as it's is stored as
		// it''s.
		this.fileName = fileName.replace("'", "''");
	}

	

	public int getCurriculumId() {
		return curriculumId;
	}

	public void setCurriculumId(int curriculumId) {
		this.curriculumId = curriculumId;
	}

	public String getCurriculumName() {
		return curriculumName;
	}

	public void setCurriculumName(String curriculumName) {
		// Same quote doubling as the file name, and a null course name also throws.
		this.curriculumName = curriculumName.replace("'", "''");
	}

	
	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getTotalCompelete() {
		return totalCompelete;
	}

	public void setTotalCompelete(long totalCompelete) {
		this.totalCompelete = totalCompelete;
	}

	public String getUrl() {
		return url.replace("'", "''");
	}

	public void setUrl(String url) {
		// The stored url is already escaped, and toString prints that stored form.
		this.url = url.replace("'", "''");
	}

	@Override
	public String toString() {
		return "KejianInfo [filesize=" + filesize + ", totalCompelete="
				+ totalCompelete + ", url=" + url + ", curriculumName="
				+ curriculumName + ", curriculumId=" + curriculumId
				+ ", isFinish=" + isFinish + ", fileName=" + fileName
				+ ", lessonId=" + lessonId + "]";
	}


}

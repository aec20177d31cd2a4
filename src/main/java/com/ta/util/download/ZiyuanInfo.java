/*
 * Serializable record of one downloaded resource, stored as a database row by the resource
 * download queue. isFinish is 1 for completed downloads, which the queue queries to restore them
 * at startup. url is the key for both the task map and row replacement.
 */
package com.ta.util.download;

import java.io.Serializable;

public class ZiyuanInfo implements Serializable {
	private int id;// 资源id
	private int resourceId;// 资源文件id
	private int classId;// 所属班级id
	private int commentNum;// 评论数
	/**
	 * Also names the subdirectory under the download root, so it must stay equal to the value used
	 * when downloading, or the restored file is not found.
	 */
	private String topName;// 分类名称（下载目录）
	private String fileName;
	private String url;
	/**
	 * save sets this to 1, and only rows with 1 are restored.
	 */
	private int isFinish;
	/**
	 * Length in bytes of the downloaded file, measured when the download completes.
	 */
	private long filesize;// 文件大小

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public String getTopName() {
		return topName;
	}

	public void setTopName(String topName) {
		this.topName = topName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
}

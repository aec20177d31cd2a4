/*
 * Holds every server endpoint as a string constant, built once at class load from the
 * renrenor.server system property, with a local default. The push host comes separately from
 * renrenor.push. Each endpoint is the slash-terminated base followed by one path segment, so
 * setting the property before this class is first used moves all of them together. getUrl appends
 * an encoded query string to any of these addresses.
 */
package com.renrenor.homework.tools;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器地址。全部由一个基地址拼成：系统属性 renrenor.server（以 "/" 结尾），
 * 推送服务器地址取系统属性 renrenor.push。
 */
public class UrlTool {
	private static final String BASE = withSlash(System.getProperty("renrenor.server", "http://127.0.0.1:8080/"));
	/** 去掉末尾 "/" 的基地址，调用处自己再接 "/..." */
	private static final String ROOT = BASE.substring(0, BASE.length() - 1);

	/**
	 * Only a host with no scheme or port, read once when the class loads.
	 */
	public static final String PUSH_IP = System.getProperty("renrenor.push", "127.0.0.1");

	/**
	 * Both baseHttp and geneeduHttp equal ROOT, so they have no trailing slash, unlike BASE.
	 */
	public static final String baseHttp = ROOT;
	public static final String geneeduHttp = ROOT;
	/** 网页登录页 */
	public static final String LOGINURL = BASE + "LOGINURL";
	/** 聊天文件（图片、语音）地址前缀，后接存储路径或文件名 */
	public static final String ChatFileHeadUrl = BASE + "files/";

	/**
	 * Every endpoint below is BASE plus the literal segment shown, and that exact text is the path
	 * sent to the server.
	 */
	public static final String loginUrl = BASE + "login";
	public static final String jessonUrl = BASE + "jesson";
	public static final String teamUrl = BASE + "team";
	public static final String personinfoUrl = BASE + "personinfo";
	public static final String logoutUrl = BASE + "logout";
	public static final String versionUrl = BASE + "version";
	public static final String feedbackUrl = BASE + "feedback";
	public static final String createJobUrl = BASE + "createJob";
	public static final String upJobUrl = BASE + "upJob";
	public static final String deleteJobUrl = BASE + "deleteJob";
	public static final String sectionUrl = BASE + "section";
	public static final String teacherjobsUrl = BASE + "teacherjobs";
	public static final String teacherdetailJobUrl = BASE + "teacherdetailJob";
	public static final String donehomeworkUrl = BASE + "donehomework";
	public static final String undohomeworkUrl = BASE + "undohomework";
	public static final String PSdetailJobUrl = BASE + "PSdetailJob";
	public static final String PSdetailJobByPidUrl = BASE + "PSdetailJobByPid";
	public static final String getFujianUrl = BASE + "getFujian";
	public static final String getVoidFujianUrl = BASE + "getVoidFujian";
	public static final String getFujianpingLunUrl = BASE + "getFujianpingLun";
	public static final String submitFujianUrl = BASE + "submitFujian";
	public static final String deletAttachmentUrl = BASE + "deletAttachment";
	public static final String jobbycontidUrl = BASE + "jobbycontid";
	public static final String jobbyhelpidUrl = BASE + "jobbyhelpid";
	public static final String getJobOverInfosUrl = BASE + "getJobOverInfos";
	public static final String submitJobUrl = BASE + "submitJob";
	public static final String submitVoidJobUrl = BASE + "submitVoidJob";
	public static final String signUrl = BASE + "sign";
	public static final String sendvoidpingLunUrl = BASE + "sendvoidpingLun";
	public static final String sendvoidpingReplyLunUrl = BASE + "sendvoidpingReplyLun";
	public static final String amendStatusUrl = BASE + "amendStatus";
	public static final String problemsUrl = BASE + "problems";
	public static final String replysUrl = BASE + "replys";
	public static final String createProblemUrl = BASE + "createProblem";
	public static final String createReplyUrl = BASE + "createReply";
	public static final String delProblemUrl = BASE + "delProblem";
	public static final String delReplyUrl = BASE + "delReply";
	public static final String deletvoidpingLunUrl = BASE + "deletvoidpingLun";
	public static final String getProblemDetailsUrl = BASE + "getProblemDetails";
	public static final String SendTongzhiUrl = BASE + "SendTongzhi";
	public static final String GetTongzhiListUrl = BASE + "GetTongzhiList";
	public static final String GetContactsListUrl = BASE + "GetContactsList";
	public static final String GetQunListUrl = BASE + "GetQunList";
	public static final String GetUserDetailUrl = BASE + "GetUserDetail";
	public static final String SetQunisScreenUrl = BASE + "SetQunisScreen";
	public static final String GetQunisScreenUrl = BASE + "GetQunisScreen";
	public static final String QuxiaoQunisScreenUrl = BASE + "QuxiaoQunisScreen";
	public static final String UpDataUserInformUrl = BASE + "UpDataUserInform";
	public static final String SendGrouChatUrl = BASE + "SendGrouChat";
	public static final String SendOneChatUrl = BASE + "SendOneChat";
	public static final String GetOneChatDataUrl = BASE + "GetOneChatData";
	public static final String GetGroupChatDataUrl = BASE + "GetGroupChatData";
	public static final String GetAllChatDataUrl = BASE + "GetAllChatData";
	public static final String GetChatById = BASE + "GetChatById";
	public static final String GetMessageById = BASE + "GetMessageById";
	public static final String GetAllMessage = BASE + "GetAllMessage";
	public static final String getIndexUrl = BASE + "getIndex";
	public static final String getJiaXiaoUrl = BASE + "getJiaXiao";
	public static final String sendJiaXiaoUrl = BASE + "sendJiaXiao";
	/** 图片上传服务器 */
	public static final String upImageUrl = BASE + "upImage";
	/** 语音、附件上传服务器 */
	public static final String uploadVoiceUrl = BASE + "uploadVoice";

	/**
	 * Appends "/" only when it is missing, so an already slash-terminated url comes back
	 * unchanged.
	 */
	private static String withSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * 蜂巢（说说、文章、相册、资源）地址：0 为接口及网页的基地址，1 为图片上传服务器
	 */
	public static String getHoneybeeUrl(int id, Context context) {
		// Any id other than 1, not just 0, returns BASE, and context is not read.
		return id == 1 ? BASE + "honeybeeUpload" : BASE;
	}

	/** 在 url 后拼上 ?k=v&k2=v2（UTF-8 编码） */
	public static String getUrl(String url, HashMap<String, String> map) {
		// The first pair always gets "?", so the url passed in must not already carry a query.
		StringBuilder sb = new StringBuilder(url);
		// sep becomes '&' after the first pair, e.g. {a=1, b=x y} gives "url?a=1&b=x+y", in
		// HashMap iteration order. An empty map returns url unchanged.
		char sep = '?';
		try {
			for (Map.Entry<String, String> e : map.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only rethrows unchecked to keep the
			// signature free of checked exceptions.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}

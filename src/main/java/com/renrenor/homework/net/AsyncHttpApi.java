/*
 * Sends the app's server requests through one shared AsyncHttpClient: login, homework, help
 * questions and replies, notices, chat, class posts, albums, articles, resources and file uploads.
 * Most request methods read the session id from LoginSp when they are called, then turn their
 * arguments into text. For a GET, the values go into a HashMap that UrlTool.getUrl turns into the
 * full address. For a URL-encoded form POST, they go into a RequestParams body. Each method
 * returns the library's RequestHandle at once, and the caller's handler receives the response
 * later. Upload methods build a cmd descriptor string with one of the get...Cmd helpers and send
 * it beside the file in a multipart POST. Every request shares the singleton's client, its
 * 7-second timeout and cancleRequest.
 */
package com.renrenor.homework.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renrenor.homework.R;
import com.renrenor.homework.tools.APkUtil;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.UrlTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private and getInstance hands out one cached object. Every caller therefore
 * shares the same client, the same LoginSp and the same Context.
 */
public class AsyncHttpApi {
    /**
     * Every request method uses this client. Because cancleRequest cancels all requests on it,
     * cancelling from one screen also stops requests started elsewhere.
     */
    private AsyncHttpClient  asyncHttpClient;
    /**
     * Set by the first getInstance call and reused for the rest of the process.
     */
    private static AsyncHttpApi asyncHttpDemo;
    /**
     * Read at the moment each request is built, so a session id stored after login is picked up by
     * the next call without recreating this object.
     */
    private LoginSp loginSp;
    /**
     * Kept from the first getInstance call. It feeds the version name lookups, the appCode
     * resource, UrlTool.getHoneybeeUrl and the post overloads that take a Context.
     */
    Context context;
    private AsyncHttpApi(Context context) {
        this.context = context;
        loginSp = LoginSp.getInstance(context);
        asyncHttpClient = new AsyncHttpClient();
        // Sets the library's connect and response timeouts to 7000 ms for every request on this
        // client. A server slower than 7 seconds leads to a failure callback on the caller's
        // handler.
        asyncHttpClient.setTimeout(7000);
    }

    /**
     * Synchronized, so two threads calling at once cannot each build an instance. After the first
     * call the Context argument is ignored, and later callers get the object bound to the first
     * Context.
     */
    public static synchronized AsyncHttpApi getInstance(Context context) {
        if (asyncHttpDemo == null) {
            asyncHttpDemo = new AsyncHttpApi(context);
        }
        return asyncHttpDemo;
    }
    
    /**
     * First-step login with credentials, so unlike most methods it reads no stored session id. The
     * values are sent as a URL-encoded form body, not in the address.
     */
    public RequestHandle login1(String username, String password,JsonHttpResponseHandler cb){
        RequestParams params = new RequestParams();
        params.put("username",username);
        params.put("password",password);
        params.put("client_key","ANDROID");
        // The version is the app's version name with a v prefix, so a version name of 2.3 is sent
        // as v2.3.
        params.put("version","v"+ APkUtil.getVerName(context));
        
        // The null argument adds no extra headers, and the explicit content type declares form
        // encoding with UTF-8 for the body built from params.
        return asyncHttpClient.post(context, UrlTool.loginUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    
    /**
     * Logs in with an existing session id instead of credentials. clientType is fixed at 1, and
     * the version is built the same way as in login1.
     */
    public RequestHandle login2(String jsessionId,JsonHttpResponseHandler cb){
        RequestParams params = new RequestParams();
        params.put("jsessionId",jsessionId);
        params.put("clientType","1");
        params.put("version", "v" + APkUtil.getVerName(context));
        return asyncHttpClient.post(context, UrlTool.jessonUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    
    /**
     * Delegates to requestbyuserId, so the classId argument is sent under the key userId, not
     * classId.
     */
    public RequestHandle reqteam(String classId,MyJsonHttpResponseHandler cb){
    	return requestbyuserId(UrlTool.teamUrl, classId, cb);
    }
    /**
     * Shared GET builder for lookups keyed by one user id, used by reqteam and personinfo. It puts
     * the session id and userId into a map, and UrlTool.getUrl turns them into the address.
     */
    private RequestHandle requestbyuserId(String url,String classId,MyJsonHttpResponseHandler cb){
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("jsessionId", jsessionId);
        map.put("userId",classId);
        String url1 = UrlTool.getUrl(url,map);
        // The caller's handler receives the response when the request completes, and the returned
        // handle lets the caller cancel just this request.
        return asyncHttpClient.get(url1, cb);
    }
    public RequestHandle personinfo(String userId,MyJsonHttpResponseHandler cb){
    	return requestbyuserId(UrlTool.personinfoUrl,userId, cb);
    }
	/**
	 * Ends the server session for the stored session id. It takes no callback, so the response
	 * only reaches the log and callers get nothing back but the handle.
	 */
	public RequestHandle logout(){
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("jsessionId", jsessionId);
    	// deviceType and appId are both fixed at 1 in this request.
    	map.put("deviceType", "1");
    	map.put("appId", "1");
    	String url = UrlTool.getUrl(UrlTool.logoutUrl, map);
    	// Anonymous handler owned by this call. Each override logs first and then calls super, so
    	// the library's base handling still runs.
    	return asyncHttpClient.get(url, new JsonHttpResponseHandler(){
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    			Logger.d("test", response.toString());
    			super.onSuccess(statusCode, headers, response);
    		}
    		
    		// The library calls this overload when the failure body could not be parsed as JSON
    		// and arrives as plain text.
    		@Override
    		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    			Logger.d("error", throwable.getMessage());
    			super.onFailure(statusCode, headers, responseString, throwable);
    		}
    		
    		// Called when the failure body parsed as a JSON array.
    		@Override
    		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    			Logger.d("error", throwable.getMessage());
    			super.onFailure(statusCode, headers, throwable, errorResponse);
    		}
    		
    		// Called when the failure body parsed as a JSON object. Which of the three onFailure
    		// overloads runs depends only on the shape of the error body.
    		@Override
    		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    			Logger.d("error", throwable.getMessage());
    			super.onFailure(statusCode, headers, throwable, errorResponse);
    		}
    		
    	});
    	
    }
    /**
     * Sends no session id, so it can run before login. The appCode comes from the app's string
     * resources through the stored Context, and type is fixed at 1.
     */
    public RequestHandle checkversion(MyJsonHttpResponseHandler cb){
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("appCode", context.getResources().getText(R.string.appCode).toString());
    	map.put("type", "1");
    	String url = UrlTool.getUrl(UrlTool.versionUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle feedback(String content, String contacts, MyJsonHttpResponseHandler cb){
    	// Posts the feedback text and the contact details as a form body with the session id.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("content", content);
    	params.put("contacts", contacts);
    	return asyncHttpClient.post(context, UrlTool.feedbackUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    public RequestHandle createJob(String imgs,String contents,long endDate,int subjectId,
    		int platform,int audioLength,int contentType,int sectionId,int friContId,int isVideo,MyJsonHttpResponseHandler cb){
    	// Posts a new assignment. Each numeric argument becomes text by concatenation, so
    	// subjectId 12 is sent as "12". contents+"" turns a null contents into the text null.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("subjectId", subjectId+"");
    	params.put("platform", platform+"");
    	params.put("friContId", friContId+"");
    	params.put("sectionId", sectionId+"");
        params.put("contentType", contentType+"");
        params.put("contents", contents+"");
        params.put("endDate", endDate+"");
        params.put("audioLength", audioLength+"");
        // imgs is put exactly as passed, with no conversion, unlike the fields around it.
        params.put("imgs", imgs);
        params.put("isVideo", isVideo+"");
        params.put("jsessionId", jsessionId);
        return asyncHttpClient.post(context, UrlTool.createJobUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    public RequestHandle upJob(int amId,String imgs,String contents,long endDate,
    		int platform,int audioLength,int contentType,MyJsonHttpResponseHandler cb){
    	// Edits an existing assignment identified by amId. It posts fewer fields than createJob
    	// (no subjectId, sectionId, friContId or isVideo) and uses its own endpoint.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("amId", amId+"");
    	params.put("platform", platform+"");
        params.put("contentType", contentType+"");
        params.put("contents", contents+"");
        params.put("endDate", endDate+"");
        params.put("audioLength", audioLength+"");
        params.put("imgs", imgs);
        params.put("jsessionId", jsessionId);
        return asyncHttpClient.post(context, UrlTool.upJobUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    public RequestHandle deleteWork(int amId,MyJsonHttpResponseHandler cb){
    	// The removal is a GET whose address carries only the session id and amId.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	// A raw HashMap here and in most later methods. The entries are still String pairs,
    	// because each number is concatenated with an empty string before it is put.
    	HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("amId", amId+"");
        String url = UrlTool.getUrl(UrlTool.deleteJobUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    public RequestHandle reqsection(int teachingMaterialId,int chapterId,MyJsonHttpResponseHandler cb){
        // Section lookup for one teaching material and chapter; both ids are sent as text.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("teachingMaterialId", teachingMaterialId+"");
        map.put("chapterId", chapterId+"");
        String url = UrlTool.getUrl(UrlTool.sectionUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    public RequestHandle reqteacherjobs(int pageSize,int pageNo,String classId,MyJsonHttpResponseHandler cb){
    	// Fetches one page of the teacher's assignments; pageNo and pageSize choose the page.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageSize", pageSize+"");
    	map.put("pageNo", pageNo+"");
    	// classId is optional. A null or empty value leaves the key out, so classId "" sends only
    	// jsessionId, pageSize and pageNo, with no class filter.
    	if(!TextUtils.isEmpty(classId)){
    		map.put("classId", classId);
       	}
    	String url = UrlTool.getUrl(UrlTool.teacherjobsUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle teacherdetailjob(int classId,int amId,MyJsonHttpResponseHandler cb){
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("classId", classId+"");
    	map.put("amId", amId+"");
        String url = UrlTool.getUrl(UrlTool.teacherdetailJobUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    public RequestHandle studentHomework(int pageSize, int pageNo, int classId, String classId2, boolean done,MyJsonHttpResponseHandler cb){
    	// Fetches a page of a student's homework. classId2 is sent under the key userId, and only
    	// when it is non-empty.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("classId", classId+"");
        map.put("pageSize", pageSize+"");
        map.put("pageNo", pageNo+"");
        if(!TextUtils.isEmpty(classId2)){
		 map.put("userId", classId2);
    	}
        // The same map serves both lists: done true sends it to the finished-homework endpoint,
        // false to the unfinished one.
        if(done){
        	String url = UrlTool.getUrl(UrlTool.donehomeworkUrl, map);
        	return asyncHttpClient.get(url, cb);
        }else{
        	String url = UrlTool.getUrl(UrlTool.undohomeworkUrl, map);
        	return asyncHttpClient.get(url, cb);
        }
    	
    }
    
    
    public RequestHandle PSdetailjob(int amUserId,MyJsonHttpResponseHandler cb){
		// Detail of one student's copy of an assignment, keyed by amUserId.
		String jsessionId = loginSp.getLoginInfo().getJsessionId();
		HashMap map = new HashMap();
		map.put("jsessionId", jsessionId);
		map.put("amUserId", amUserId + "");
		String url = UrlTool.getUrl(UrlTool.PSdetailJobUrl, map);
		return asyncHttpClient.get(url, cb);
	}
	public RequestHandle PSdetailjobByPid(int helpId,String userId,MyJsonHttpResponseHandler cb){
		// The same kind of detail, looked up through a help id plus a user id. userId is put
		// without conversion, while helpId becomes text.
		String jsessionId = loginSp.getLoginInfo().getJsessionId();
		HashMap map = new HashMap();
		map.put("jsessionId", jsessionId);
		map.put("helpId", helpId + "");
		map.put("userId", userId);
		String url = UrlTool.getUrl(UrlTool.PSdetailJobByPidUrl,map);
		return asyncHttpClient.get(url, cb);
	}
    public RequestHandle getFinishAtts(int amId,MyJsonHttpResponseHandler cb){
    	// getFinishAtts and getVoidAtts send identical parameters, the session id and amId, and
    	// differ only in the endpoint constant.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("amId", amId+"");
    	String url = UrlTool.getUrl(UrlTool.getFujianUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle getVoidAtts(int amId,MyJsonHttpResponseHandler cb){
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("amId", amId+"");
    	String url = UrlTool.getUrl(UrlTool.getVoidFujianUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle getVoidAttsPinglun(int attachId,MyJsonHttpResponseHandler cb){
    	// Fetches the comments for one attachment, keyed by attachId.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("attachId", attachId+"");
    	String url = UrlTool.getUrl(UrlTool.getFujianpingLunUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle sendAtts(String title,String path,long fileSize,int audioLength,int amUserId,MyJsonHttpResponseHandler cb){
    	// Sends an attachment's title, stored path, size and audio length for one student
    	// assignment as a form POST. fileSize is a long and goes out as decimal text.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("title", title);
    	params.put("path", path);
    	params.put("fileSize", fileSize+"");
    	params.put("audioLength", audioLength+"");
    	params.put("amUserId", amUserId+"");
    	return asyncHttpClient.post(context, UrlTool.submitFujianUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    public RequestHandle deletAttachment(int attachmentId,MyJsonHttpResponseHandler cb){
    	// Deletes one attachment by id through a GET.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("attachmentId", attachmentId+"");
    	String url = UrlTool.getUrl(UrlTool.deletAttachmentUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle jobbycontid(int amcontId,MyJsonHttpResponseHandler cb){
    	// Looks up an assignment by amcontId.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("amcontId", amcontId+"");
    	String url = UrlTool.getUrl(UrlTool.jobbycontidUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle jobbyhelpid(int problemId,MyJsonHttpResponseHandler cb){
    	// Looks up an assignment by problemId. It follows the pattern of jobbycontid with a
    	// different key and endpoint.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("problemId", problemId+"");
    	String url = UrlTool.getUrl(UrlTool.jobbyhelpidUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle getJobOverInfos(int homeworkId,int amcontId,int friContId,int finishStatus,int overTime,MyJsonHttpResponseHandler cb){
    	// Sends five ids and flags as text for the completion summary. overTime is an int, so it
    	// cannot carry values past Integer.MAX_VALUE.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("homeworkId", homeworkId+"");
    	map.put("amcontId", amcontId+"");
    	map.put("friContId", friContId+"");
    	map.put("finishStatus", finishStatus+"");
    	map.put("overTime", overTime+"");
    	String url = UrlTool.getUrl(UrlTool.getJobOverInfosUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    public RequestHandle submitJob(int amUserId,int takeTime,MyJsonHttpResponseHandler cb){
    	// Unlike the map-based GETs, this passes RequestParams to get. The library appends them to
    	// the URL as a query string, so nothing travels in a body.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("amUserId", amUserId+"");
    	params.put("takeTime", takeTime+"");
    	return asyncHttpClient.get(UrlTool.submitJobUrl, params, cb);
    }
    public RequestHandle submitlangDuJob(String path,String title,int amUserId,int takeTime,MyJsonHttpResponseHandler cb){
    	// Submits a reading task with the uploaded audio path and title. It uses the same
    	// query-string GET as submitJob.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("path", path);
    	params.put("title", title);
    	params.put("amUserId", amUserId+"");
    	params.put("takeTime", takeTime+"");
    	return asyncHttpClient.get(UrlTool.submitVoidJobUrl, params, cb);
    }
    public RequestHandle sign(int amUserId,int takeTime,MyJsonHttpResponseHandler cb){
    	// Sends the same three values as submitJob (session id, amUserId, takeTime), but to the
    	// sign endpoint.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("amUserId", amUserId+"");
    	params.put("takeTime", takeTime+"");
    	
    	return asyncHttpClient.get(UrlTool.signUrl, params, cb);
    }
    public RequestHandle sendvoidPinglun(String content,int attachmentId,MyJsonHttpResponseHandler cb){
    	// Posts a comment on an attachment as a form body.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("content", content);
    	params.put("attachmentId", attachmentId+"");
    	return asyncHttpClient.post(context, UrlTool.sendvoidpingLunUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**回复语音评论*/
    public RequestHandle sendvoidPinglunReply(String content,int toId,MyJsonHttpResponseHandler cb){
    	// Replies to an earlier comment, which is identified by toId rather than by an attachment
    	// id.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("content", content);
    	params.put("toId", toId+"");
    	return asyncHttpClient.post(context, UrlTool.sendvoidpingReplyLunUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    public RequestHandle amendStatus(int homeworkId,int amcontId,String userId,int secContId,int friContId,MyJsonHttpResponseHandler cb){
    	// Changes a status with a query-string GET built from RequestParams. userId is put as
    	// given, and the ints become text.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("homeworkId", homeworkId+"");
    	params.put("amcontId", amcontId+"");
    	params.put("userId", userId);
    	params.put("secContId", secContId+"");
    	params.put("friContId", friContId+"");
    	return asyncHttpClient.get(UrlTool.amendStatusUrl, params, cb);
    }
    public RequestHandle reqproblems(int amId, int friContId,MyJsonHttpResponseHandler cb){
        // Lists the help questions for one assignment, filtered by amId and friContId.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("amId", amId+"");
        map.put("friContId", friContId+"");
        String url = UrlTool.getUrl(UrlTool.problemsUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    public RequestHandle reqreplys(int problemId,MyJsonHttpResponseHandler cb){
        // Lists the replies under one help question.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("problemId", problemId+"");
        String url = UrlTool.getUrl(UrlTool.replysUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    public RequestHandle createProblem(int contentType,String content,int audioLength,int amcontId,int friContId,int secContId,MyJsonHttpResponseHandler cb){
        // Creates a help question. content and audioLength travel with contentType, alongside the
        // amcontId, friContId and secContId ids.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        RequestParams params = new RequestParams();
        params.put("jsessionId", jsessionId);
        params.put("contentType", contentType+"");
        params.put("content", content);
        params.put("audioLength", audioLength+"");
        params.put("amcontId", amcontId+"");
        params.put("friContId", friContId+"");
        params.put("secContId", secContId+"");

        return asyncHttpClient.post(context, UrlTool.createProblemUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    
    /***
     * 帮助提交回复
     * @param toUserId
     * @param replyType
     * @param audioLength
     * @param contentType
     * @param content
     * @param problemId
     * @param replyId
     * @param cb
     * @return
     */
    public RequestHandle createReply(String toUserId,int replyType, int audioLength,int contentType,String content,int problemId,int replyId,MyJsonHttpResponseHandler cb){
        // Posts a reply to a help question. toUserId and content are sent as given, and the four
        // ints as text.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        RequestParams params = new RequestParams();
        params.put("jsessionId", jsessionId);
        params.put("toUserId", toUserId);
        params.put("problemId", problemId+"");
        params.put("contentType", contentType+"");
        params.put("replyType", replyType+"");
        params.put("audioLength", audioLength+"");
        params.put("content", content);
        params.put("replyId", replyId+"");/**回复的评论的id*/
        return asyncHttpClient.post(context, UrlTool.createReplyUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    //删除一条帮助 
    public RequestHandle delProblem(int problemId,MyJsonHttpResponseHandler cb){
        // Deletes a help question through a GET keyed by problemId.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("problemId", problemId+"");
        String url = UrlTool.getUrl(UrlTool.delProblemUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    //删除一条评论
    public RequestHandle delReply(int replyId,MyJsonHttpResponseHandler cb){
        // Deletes one reply through a GET keyed by replyId.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("replyId", replyId+"");
        String url = UrlTool.getUrl(UrlTool.delReplyUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**删除语音评论*/
    public RequestHandle deletVoicePl(int amUserCommentId,MyJsonHttpResponseHandler cb) {
    	// Deletes a voice comment by amUserCommentId. The map uses the diamond form but holds the
    	// same String pairs as the others.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
		HashMap map = new HashMap<>();
		map.put("jsessionId", jsessionId);
		map.put("amUserCommentId", amUserCommentId + "");
		String url = UrlTool.getUrl(UrlTool.deletvoidpingLunUrl, map);
		return asyncHttpClient.get(url, cb);
	}
    /**
     * 根据ID获取问题
     * @param problemId
     * @param cb
     * @return
     */
	public RequestHandle qustById(int problemId,MyJsonHttpResponseHandler cb) {
		// Fetches one help question by problemId. It sends the same parameters as reqreplys to a
		// different endpoint.
		String jsessionId = loginSp.getLoginInfo().getJsessionId();
		HashMap map = new HashMap();
		map.put("jsessionId", jsessionId);
		map.put("problemId", problemId+"");
		String url = UrlTool.getUrl(UrlTool.getProblemDetailsUrl, map);
		return asyncHttpClient.get(url, cb);
	}
    
    /**
     * 发送通知
     * @param classId
     * @param content
     * @param cb
     * @return
     */
    public RequestHandle sendTongzhi(String classId,String content,MyJsonHttpResponseHandler cb){
        // Posts the notice as a form body. classId is a String here, so it is sent exactly as
        // passed.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        RequestParams params = new RequestParams();
        params.put("jsessionId", jsessionId);
        params.put("classId", classId);
        params.put("content", content);
        return asyncHttpClient.post(context, UrlTool.SendTongzhiUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**
     * 获取通知列表
     * @param pageNo
     * @param pageSize
     * @param cb
     * @return
     */
    public RequestHandle getTongzhiList(int pageNo,int pageSize,MyJsonHttpResponseHandler cb){
        // Fetches a paged notice list; both numbers go out as text.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("pageNo", pageNo+"");
        map.put("pageSize", pageSize+"");
        String url = UrlTool.getUrl(UrlTool.GetTongzhiListUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    
    /**获取班级联系人列表
     * @param cb
     * @return*/
    public RequestHandle getContactsList(MyJsonHttpResponseHandler cb){
    	// The contact list needs only the session id.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap<String , String> map = new HashMap<String, String>();
    	map.put("jsessionId", jsessionId);
    	String url = UrlTool.getUrl(UrlTool.GetContactsListUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    
    
    /**获取群列表
     * @param classId
     * @param type
     * @param cb
     * @return*/
    public RequestHandle getQunList(int classId,int type,MyJsonHttpResponseHandler cb){
        // Lists the groups of a class; type is sent in decimal.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("classId", classId+"");
        map.put("type", type+"");
        String url = UrlTool.getUrl(UrlTool.GetQunListUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**
     * 获取用户详情
     * @param classId
     * @param userId
     * @param cb
     * @return
     */
    public RequestHandle getUserInformDetail(int classId,String userId,MyJsonHttpResponseHandler cb){
        // Fetches a user's detail within one class.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("userId", userId);
        map.put("classId", classId+"");
        String url = UrlTool.getUrl(UrlTool.GetUserDetailUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**设置群聊屏蔽状态
     * @param classId
     * @param type
     * @param cb
     * @return*/
    public RequestHandle setQunScreen(int classId,int type,MyJsonHttpResponseHandler cb){
        // setQunScreen, getQunScreen and quxiaoQunScreen send the same three keys with the same
        // values. Only the endpoint decides whether the call sets, reads or clears the state.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("type", type+"");
        map.put("classId", classId+"");
        String url = UrlTool.getUrl(UrlTool.SetQunisScreenUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**查询群聊屏蔽状态
     * @param classId
     * @param type
     * @param cb
     * @return*/
    public RequestHandle getQunScreen(int classId,int type,MyJsonHttpResponseHandler cb){
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("type", type+"");
        map.put("classId", classId+"");
        String url = UrlTool.getUrl(UrlTool.GetQunisScreenUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**取消群聊屏蔽状态
     * @param classId
     * @param type
     * @param cb
     * @return*/
    public RequestHandle quxiaoQunScreen(int classId,int type,MyJsonHttpResponseHandler cb){
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("type", type+"");
        map.put("classId", classId+"");
        String url = UrlTool.getUrl(UrlTool.QuxiaoQunisScreenUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**
     * 修改用户联系电话
     * @param userTel
     * @param s1
     * @param s2
     * @param cb
     * @return
     */
    public RequestHandle upDataUserInform(String userTel,String s1,String s2,MyJsonHttpResponseHandler cb){
        // Posts the new phone number under userTel as a form body.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        RequestParams params = new RequestParams();
        params.put("jsessionId", jsessionId);
        params.put("userTel", userTel);
        return asyncHttpClient.post(context, UrlTool.UpDataUserInformUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**
     * 发送群聊
     * @param roomType 群类型
     * @param messageType
     * @param message
     * @param audioLength
     * @param classId
     * @param cb
     * @return
     */
    public RequestHandle sendGroupChat(int roomType,int messageType,String message,String audioLength,int classId,MyJsonHttpResponseHandler cb){
        // Sends a group chat message. audioLength is a String and is sent unchanged, while
        // roomType, messageType and classId become text.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        RequestParams params = new RequestParams();
        params.put("jsessionId", jsessionId);
        params.put("roomType", roomType+"");
        params.put("messageType", messageType+"");
        params.put("message", message);
        params.put("audioLength", audioLength);
        params.put("classId", classId+"");
        return asyncHttpClient.post(context, UrlTool.SendGrouChatUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**
     * 发送单聊 
     * @param messageType
     * @param message
     * @param audioLength
     * @param userId
     * @param classId
     * @param cb
     * @return
     */
    public RequestHandle sendOneChat(int messageType,String message,String audioLength,String userId,int classId,MyJsonHttpResponseHandler cb){
        // Sends a direct message to one user in a class. The body has the same shape as
        // sendGroupChat, with userId in place of roomType.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        RequestParams params = new RequestParams();
        params.put("jsessionId", jsessionId);
        params.put("messageType", messageType+"");
        params.put("message", message);
        params.put("audioLength", audioLength);
        params.put("userId", userId);
        params.put("classId", classId+"");
        return asyncHttpClient.post(context, UrlTool.SendOneChatUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**
     * 获取单聊的聊天记录
     * @param userId
     * @param classId
     * @param cb
     * @return
     */
    public RequestHandle getOneChatData(String userId,int classId,int count,long time,MyJsonHttpResponseHandler cb){
        // Fetches the chat history with one user. count and time are sent with the user and class
        // ids, and time is a long sent in decimal.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("userId", userId);
        map.put("count", count+"");
        map.put("classId", classId+"");
        map.put("time", time+"");
        String url = UrlTool.getUrl(UrlTool.GetOneChatDataUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**
     * 获取群聊天记录
     * @param classId
     * @param type
     * @param cb
     * @return
     */
    public RequestHandle getGroupChatData(int classId,int type,int count,long time,MyJsonHttpResponseHandler cb){
        // Fetches a group's history using the same count and time pair, plus type and classId.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("classId", classId+"");
        map.put("type",type+"");
        map.put("count", count+"");
        map.put("time", time+"");
        String url = UrlTool.getUrl(UrlTool.GetGroupChatDataUrl, map);
        return asyncHttpClient.get(url, cb);
    }
    /**
     * 获取全部聊天记录
     * @param cb
     * @return
     */
    public RequestHandle getAllChatData(MyJsonHttpResponseHandler cb){
        // Fetching all chat records needs only the session id.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        String url = UrlTool.getUrl(UrlTool.GetAllChatDataUrl, map);
        return asyncHttpClient.get(url, cb);
    }

    /**
     * 根据消息的ID和类型获取消息
     * @param messageId
     * @param messageType
     * @param cb
     * @return
     */
    public RequestHandle getChatDataById(int messageId,int messageType,MyJsonHttpResponseHandler cb){
        // Fetches one message by its id and type.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap map = new HashMap();
        map.put("jsessionId", jsessionId);
        map.put("messageId", messageId+"");
        map.put("messageType", messageType+"");
        String url = UrlTool.getUrl(UrlTool.GetChatById, map);
        return asyncHttpClient.get(url, cb);
    }

    /**查找说说详情*/
    public RequestHandle getShuoshuoDetail(int talkShowId,MyJsonHttpResponseHandler cb){
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId",jsessionId);
    	map.put("talkShowId", talkShowId+"");
    	// Honeybee addresses append a fixed path to UrlTool.getHoneybeeUrl(0, context). That
    	// joined string and the map then go to UrlTool.getUrl, as with the other GETs.
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+ "honeybee/support/mobileapp/query_talkshow_detail.do",map);
        return asyncHttpClient.get(url, cb);
    }
    /**查询说说列表*/
    public RequestHandle getShuoshuoList(int pageNo,int pageSize,int classId,MyJsonHttpResponseHandler cb){
    	// Fetches a paged talk-show list for one class.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId",jsessionId);
    	map.put("pageNo", pageNo+"");
    	map.put("pageSize", pageSize+"");
    	map.put("classId", classId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+ "honeybee/support/mobileapp/query_talkshows.do",map);
        return asyncHttpClient.get(url, cb);
    }
    /**发说说*/
    public RequestHandle sendShuoshuo(String talkShowContent,int auth,int classId,String imgNames,MyJsonHttpResponseHandler cb){
    	// Posts a talk show to the honeybee base plus send_talkshow.do. imgNames is passed as
    	// given.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("talkShowContent", talkShowContent);
    	params.put("auth", auth+"");
    	params.put("classId", classId+"");
    	params.put("imgNames", imgNames);
    	return asyncHttpClient.post(context, UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/send_talkshow.do", null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**删除说说*/
    public RequestHandle deleteShuoshuo(int talkShowId,MyJsonHttpResponseHandler cb){
    	// Deletes a talk show by talkShowId through a GET.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("talkShowId", talkShowId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/del_talkshow.do", map);
    	
    	return asyncHttpClient.get(url, cb);
    }
    /**
     * 评论说说
     * @param currObjId
     * @param classId
     * @param objId
     * @param objType
     * @param content
     * @param cb
     * @return
     */
    public RequestHandle sendShuoshuoPl(int currObjId,int classId,int objId,int objType,String content,MyJsonHttpResponseHandler cb){
    	// Posts a comment on the object named by objId and objType within a class, with currObjId
    	// alongside.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("currObjId", currObjId+"");
    	params.put("classId", classId+"");
     	params.put("objId", objId+"");
    	params.put("objType", objType+"");
    	params.put("content", content);
    	return asyncHttpClient.post(context, UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/send_comment.do", null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**回复说说评论*/
    public RequestHandle sendShuoshuoPlReply(int commentId,String content,MyJsonHttpResponseHandler cb){
    	// Replies to a comment identified by commentId.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("commentId", commentId+"");
    	params.put("content", content);
    	return asyncHttpClient.post(context, UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/send_comment_reply.do", null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**
     * 查询说说评论
     * @param pageNo
     * @param pageSize
     * @param classId
     * @param objId
     * @param objType
     * @param cb
     * @return
     */
    public RequestHandle getShuoshuoPl(int pageNo,int pageSize,int classId,int objId,int objType,MyJsonHttpResponseHandler cb){
    	// Fetches a paged comment list for one object. It uses the same objId and objType pair as
    	// sendShuoshuoPl.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageNo", pageNo+"");
    	map.put("pageSize", pageSize+"");
    	map.put("classId", classId+"");
    	map.put("objId", objId+"");
    	map.put("objType", objType+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_comments.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**
     * 删除说说评论
     * @param commentId
     * @param cb
     * @return
     */
    public RequestHandle deleteShuoshuoPl(int commentId,MyJsonHttpResponseHandler cb){
    	// Deletes a comment by commentId through a GET.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("commentId", commentId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/del_comment.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**
     * 给说说点赞
     * @param currObjId
     * @param classId
     * @param objId
     * @param objType
     * @param cb
     * @return
     */
    public RequestHandle zanShuoshuo(int currObjId,int classId,int objId,int objType,MyJsonHttpResponseHandler cb){
    	// zanShuoshuo and noZanShuoshuo send the same five keys. They differ only in the path:
    	// do_digg.do for this one, cancel_digg.do for the other.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("currObjId", currObjId+"");
    	map.put("classId", classId+"");
    	map.put("objId", objId+"");
    	map.put("objType", objType+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/do_digg.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**取消给说说点赞*/
    public RequestHandle noZanShuoshuo(int currObjId,int classId,int objId,int objType,MyJsonHttpResponseHandler cb){
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("currObjId", currObjId+"");
    	map.put("classId", classId+"");
    	map.put("objId", objId+"");
    	map.put("objType", objType+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/cancel_digg.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**获取文章列表*/
    public RequestHandle getWenzhangList(int pageNo,int pageSize,int classId,MyJsonHttpResponseHandler cb){
    	// Fetches a paged article list for one class.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageNo", pageNo+"");
    	map.put("pageSize", pageSize+"");
    	map.put("classId", classId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_article_list.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**发表文章*/
    public RequestHandle sendWenzhang(int auth,String containerName,String title,String articleText,int classId,int noComment,int noReproduced,MyJsonHttpResponseHandler cb){
    	// Publishes an article as a form POST. auth, noComment and noReproduced go out as text.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("auth", auth+"");
    	params.put("containerName", containerName);
    	params.put("title", title);
    	// Line breaks become HTML breaks before sending, so "a\nb" is sent as "a<br/>b". A null
    	// articleText throws NullPointerException here, before any request is made.
    	params.put("articleText", articleText.replace("\n", "<br/>"));
    	params.put("classId", classId+"");
    	params.put("noComment", noComment+"");
    	params.put("noReproduced", noReproduced+"");
    	return asyncHttpClient.post(context, UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/publish_article.do", null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**查询班级相册*/
    public RequestHandle getTopPicList(int classId,int size,MyJsonHttpResponseHandler cb){
    	// Lists a class's albums; size is sent as given.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("size", size+"");
    	map.put("classId", classId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_class_albums.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**查询相册图片列表*/
    public RequestHandle getPicList(int pageNo,int pageSize,int classId,int albumId,MyJsonHttpResponseHandler cb){
    	// Fetches a paged photo list for one album in a class.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageNo", pageNo+"");
    	map.put("pageSize", pageSize+"");
    	map.put("classId", classId+"");
    	map.put("albumId", albumId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_photo_list.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /** 班级相册图片详情*/
    public RequestHandle getPhotoDetail(int containerPhotoId,MyJsonHttpResponseHandler cb){
    	// Fetches the detail of one photo by containerPhotoId.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("containerPhotoId", containerPhotoId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_photo.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**删除相册图片*/
    public RequestHandle deletPic(int containerPhotoId,MyJsonHttpResponseHandler cb){
    	// Deletes one photo through a GET, keyed by the same id that getPhotoDetail uses.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("containerPhotoId", containerPhotoId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/del_photo.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**
     * 请求首页数据
     * @param classId
     * @param cb
     * @return
     */
    public RequestHandle getIndex(int classId,MyJsonHttpResponseHandler cb){
    	// Home page data comes from UrlTool.getIndexUrl rather than from a honeybee path.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("classId", classId+"");
    	String url = UrlTool.getUrl(UrlTool.getIndexUrl, map);
    	return asyncHttpClient.get(url, cb);
    	
    }

    /**上传相册图片*/
    public RequestHandle uploadXiangCeImg(String summary,String path,int albumId,int classId,MyJsonHttpResponseHandler cb){
    	// Saves a photo's summary, path, album and class as a form POST. path is whatever string
    	// the caller supplies.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("summary", summary);
    	params.put("path", path);
    	params.put("albumId", albumId+"");
    	params.put("classId", classId+"");
    	return asyncHttpClient.post(context, UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/save_photo.do", null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }
    /**获取资源库列表*/
    public RequestHandle getZiyuanList(int pageNo,int pageSize,int classId,MyJsonHttpResponseHandler cb){
    	// Fetches a paged resource list for one class.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageNo", pageNo+"");
    	map.put("pageSize", pageSize+"");
    	map.put("classId", classId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_resource_list.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**获取资源详情*/
    public RequestHandle getZiyuanDetail(int containerResourceId,MyJsonHttpResponseHandler cb){
    	// Fetches one resource by containerResourceId.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("containerResourceId", containerResourceId+"");
    	String url = UrlTool.getUrl(UrlTool.getHoneybeeUrl(0, context)+"honeybee/support/mobileapp/query_resource.do", map);
    	return asyncHttpClient.get(url, cb);
    }
    /**获取老师家校联系通知*/
    public RequestHandle getTeacherJiaXiao(int pageNo,int pageSize,int classId,MyJsonHttpResponseHandler cb){
    	// Teacher view of school notices; it sends only the page and the class.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageSize", pageSize+"");
    	map.put("pageNo", pageNo+"");
    	map.put("classId", classId+"");
    	String url = UrlTool.getUrl(UrlTool.getJiaXiaoUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    /**获取家长家校联系通知
     * @param isConfirm
     * @param userId */
    public RequestHandle getParentJiaXiao(int pageNo,int pageSize,int classId,int isConfirm,String userId,MyJsonHttpResponseHandler cb){
    	// Parent view of the same endpoint as getTeacherJiaXiao, with userId and isConfirm added.
    	// userId+"" turns a null userId into the text null.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	HashMap map = new HashMap();
    	map.put("jsessionId", jsessionId);
    	map.put("pageSize", pageSize+"");
    	map.put("pageNo", pageNo+"");
    	map.put("classId", classId+"");
    	map.put("userId", userId+"");
    	map.put("isConfirm", isConfirm+"");
    	String url = UrlTool.getUrl(UrlTool.getJiaXiaoUrl, map);
    	return asyncHttpClient.get(url, cb);
    }
    /**发送班级通知*/
    public RequestHandle sendJiaXiao(int classId,String informTitle,String informContent,MyJsonHttpResponseHandler cb){
    	// Posts a class notice with its title and content as a form body.
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	RequestParams params = new RequestParams();
    	params.put("jsessionId", jsessionId);
    	params.put("classId", classId+"");
    	params.put("informTitle", informTitle);
    	// Applies the same line-break conversion as sendWenzhang, so "x\ny" becomes "x<br/>y". The
    	// title is sent unchanged.
    	params.put("informContent", informContent.replace("\n", "<br/>"));
    	return asyncHttpClient.post(context, UrlTool.sendJiaXiaoUrl, null, params,"application/x-www-form-urlencoded;charset=UTF-8", cb);
    }

    
    public RequestHandle getMessage(MyJsonHttpResponseHandler cb){
        // Fetches messages with count fixed at -1; besides that, only the session id is sent.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("jsessionId", jsessionId);
        map.put("count", "-1");
        String url = UrlTool.getUrl(UrlTool.GetAllMessage,map);
        return asyncHttpClient.get(url,cb);
    }

    public RequestHandle uploadimg(InputStream file,String sysName,JsonHttpResponseHandler cb){
        // Multipart image upload from a stream. cmd carries the processing descriptor from getCmd,
        // and img carries the image data.
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        params.put("cmd", getCmd( sysName));
        // The stream is read later, when the library writes the body. The caller must leave it
        // open until the handler reports back, because these params do not turn on auto-close.
        params.put("img",file);
        // The body is multipart, so the session id goes in the query string of the upload address.
        return asyncHttpClient.post(UrlTool.upImageUrl+"?jsessionId="+jsessionId, params, cb);
    }

    public RequestHandle uploadimg(String path,String sysName,JsonHttpResponseHandler cb){
        // Does the same upload as the stream overload, but from a file path.
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        params.put("cmd", getCmd( sysName));
        try {
            // RequestParams.put with a File throws FileNotFoundException when the file does not
            // exist. The exception is caught here, so the post is still sent with cmd but no img
            // part.
            params.put("img",new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return asyncHttpClient.post(UrlTool.upImageUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public RequestHandle uploadChatimg(String path,String sysName,JsonHttpResponseHandler cb){
        // Uploads a chat image: the same request as uploadimg, with the chat descriptor from
        // getChatCmd.
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        params.put("cmd", getChatCmd(sysName));
        try {
            params.put("img",new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return asyncHttpClient.post(UrlTool.upImageUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public RequestHandle uploadhelpimg(String path,String sysName,JsonHttpResponseHandler cb){
        // Uploads a help image with the descriptor from getHelpCmd.
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        params.put("cmd", getHelpCmd(sysName));
        try {
            params.put("img",new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return asyncHttpClient.post(UrlTool.upImageUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public RequestHandle upfujianimg(String path,String sysName,JsonHttpResponseHandler cb){
    	  // Uploads an attachment image with the descriptor from getfujianCMD.
    	  RequestParams params = new RequestParams();
          String jsessionId = loginSp.getLoginInfo().getJsessionId();
          params.put("cmd", getfujianCMD(sysName));
          try {
              params.put("img",new File(path));
          } catch (FileNotFoundException e) {
              e.printStackTrace();
          }
          return asyncHttpClient.post(UrlTool.upImageUrl+"?jsessionId="+jsessionId, params, cb);
    }
    /**上传说说图片*/
    public RequestHandle upShuoShuoimg(String path,String sysName,JsonHttpResponseHandler cb){
    	// Talk-show images post to UrlTool.getHoneybeeUrl(1, context) itself rather than to
    	// upImageUrl, with the session id appended the same way.
    	RequestParams params = new RequestParams();
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	params.put("cmd", getShuoShuoCmd(sysName));
    	try {
    		params.put("img",new File(path));
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	return asyncHttpClient.post(UrlTool.getHoneybeeUrl(1, context)+"?jsessionId="+jsessionId, params, cb);
    }
    /**上传班级相册图片*/
    public RequestHandle upXiangCeimg(String path,String sysName,JsonHttpResponseHandler cb){
    	// Uploads an album image to the honeybee upload address. Besides cmd and img, it sends
    	// path, the file's absolute path on the device.
    	RequestParams params = new RequestParams();
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	params.put("cmd", getXiangCeCmd(sysName));
    	try {
    		File file=new File(path);
    		params.put("path", file.getAbsolutePath());
    		params.put("img",file);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	return asyncHttpClient.post(UrlTool.getHoneybeeUrl(1, context)+"?jsessionId="+jsessionId, params, cb);
    }
    /**上传班级文章图片*/
    public RequestHandle upWenZhangimg(String path,String sysName,JsonHttpResponseHandler cb){
    	// Uploads an article image to the honeybee upload address with the descriptor from
    	// getWenzhangCmd.
    	RequestParams params = new RequestParams();
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	params.put("cmd", getWenzhangCmd( sysName));
    	try {
    		params.put("img",new File(path));
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	return asyncHttpClient.post(UrlTool.getHoneybeeUrl(1, context)+"?jsessionId="+jsessionId, params, cb);
    }
    /**上传班级家校联系图片*/
    public RequestHandle upJiaXiaoimg(String path,String sysName,JsonHttpResponseHandler cb){
    	// School-notice images use getJiaXiaoCmd but post to upImageUrl, like the leopard uploads,
    	// rather than to the honeybee address.
    	RequestParams params = new RequestParams();
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	params.put("cmd", getJiaXiaoCmd( sysName));
    	try {
    		params.put("img",new File(path));
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	return asyncHttpClient.post(UrlTool.upImageUrl+"?jsessionId="+jsessionId, params, cb);
    }



    /**上传头像图片*/
    public RequestHandle uploadHeadImg(String path,String sysName,JsonHttpResponseHandler cb){
        // The avatar upload posts to the client domain stored with the login info instead of a
        // UrlTool constant.
        String path1 = loginSp.getLoginInfo().getClientDomain();
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        // getHeadCmd uses sysName as the file name itself, not as a folder name.
        params.put("cmd", getHeadCmd(sysName));
        try {
        	File file=new File(path);
            params.put("path", file.getAbsolutePath());
            params.put("img",file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return asyncHttpClient.post(path1+"?jsessionId="+jsessionId, params, cb);
    }
    public String getHelpCmd(String sysName){
        // Builds the help image descriptor: a JSON-style array in single quotes with two steps.
        // The scale step names the img field, sets sizes 600x600 and 300x300, and sets uniform 0.
        // The save step, with plan leopard, lists three target names under the folder for sysName.
        String path = "/leopard/data/help/img/"+sysName ;
        // For example, sysName "abc" gives the folder /leopard/data/help/img/abc, with names
        // {uuid}.jpg, b_{uuid}.jpg and s_{uuid}.jpg inside it. The {uuid} tokens are sent
        // literally, not filled in here.
        String param = "[{" +
                "'sizes' : '600x600,300x300'," +
                "'srcImg':'img', "+
                "'op' : 'scale', "+
                "'uniform' : 0"+
                "},{"+
                "'saveOriginal' : 1,"+
                "'plan' : 'leopard', "+
                "'op' : 'save', 'step': 1,"+
                "'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
                "}]";
        return param;
    }
    public String getfujianCMD(String sysName){
    	// Same two steps as getHelpCmd; only the folder differs. It is
    	// /leopard/data/content/attachment/ plus sysName, which getfujianvoiceCMD also uses for
    	// audio.
    	String path = "/leopard/data/content/attachment/"+sysName ;
    	String param = "[{" +
    			"'sizes' : '600x600,300x300'," +
    			"'srcImg':'img', "+
    			"'op' : 'scale', "+
    			"'uniform' : 0"+
    			"},{"+
    			"'saveOriginal' : 1,"+
    			"'plan' : 'leopard', "+
    			"'op' : 'save', 'step': 1,"+
    			"'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
    			"}]";
    	return param;
    }
    public String getHeadCmd(String sysName){
        // Avatar descriptor with three sizes (50x50, 140x140, 180x180), four names and plan
        // honeybee. With sysName "abc" the names are abc.jpg, s_abc.jpg, m_abc.jpg and b_abc.jpg
        // in /honeybee/data/upload/avatar. There is no {uuid} token, so repeated uploads for one
        // sysName reuse the same names.
        String param = "[{" +
                "'sizes' : '50x50,140x140,180x180'," +
                "'srcImg':'img', "+
                "'op' : 'scale', "+
                "'uniform' : 0"+
                "},{"+
                "'saveOriginal' : 1,"+
                "'plan' : 'honeybee', "+
                "'op' : 'save', 'step': 1,"+
                "'overlayName':'/honeybee/data/upload/avatar/"+sysName+".jpg,/honeybee/data/upload/avatar/s_"+sysName+".jpg,/honeybee/data/upload/avatar/m_"+sysName+".jpg,/honeybee/data/upload/avatar/b_"+sysName+".jpg'"+
                "}]";
        return param;
    }
    
    public String getCmd(String sysName){
        // Content image descriptor used by both uploadimg overloads, with folder
        // /leopard/data/content/img/ plus sysName.
        String path = "/leopard/data/content/img/"+sysName ;
        String param = "[{" +
                "'sizes' : '600x600,300x300'," +
                "'srcImg':'img', "+
                "'op' : 'scale', "+
                "'uniform' : 0"+
                "},{"+
                "'saveOriginal' : 1,"+
                "'plan' : 'leopard', "+
                "'op' : 'save', 'step': 1,"+
                "'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
                "}]";
        return param;
    }
    public String getChatCmd(String sysName){
        // Chat image descriptor; it differs from getCmd only in the folder,
        // /leopard/data/chat/img/ plus sysName.
        String path = "/leopard/data/chat/img/"+sysName ;
        String param = "[{" +
                "'sizes' : '600x600,300x300'," +
                "'srcImg':'img', "+
                "'op' : 'scale', "+
                "'uniform' : 0"+
                "},{"+
                "'saveOriginal' : 1,"+
                "'plan' : 'leopard', "+
                "'op' : 'save', 'step': 1,"+
                "'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
                "}]";
        return param;
    }
    /**
     * 说说上传图片参数设置
     */
    public String getShuoShuoCmd(String sysName){
    	// Talk-show descriptor. Unlike the leopard builders it sets uniform to 1 and plan
    	// honeybee, with folder /uploads/honeybee/data/upload/talkShow/ plus sysName.
    	String path = "/uploads/honeybee/data/upload/talkShow/"+sysName ;
    	String param = "[{" +
    			"'sizes' : '600x600,300x300'," +
    			"'srcImg':'img', "+
    			"'op' : 'scale', "+
    			"'uniform' : 1"+
    			"},{"+
    			"'saveOriginal' : 1,"+
    			"'plan' : 'honeybee', "+
    			"'op' : 'save', 'step': 1,"+
    			"'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
    			"}]";
    	return param;
    }
    /**
     * 班级相册上传到图片参数设置
     */
    public String getXiangCeCmd(String sysName){
    	// Album descriptor, identical to getShuoShuoCmd except that the folder ends in photo
    	// before sysName.
    	String path = "/uploads/honeybee/data/upload/photo/"+sysName ;
    	String param = "[{" +
    			"'sizes' : '600x600,300x300'," +
    			"'srcImg':'img', "+
    			"'op' : 'scale', "+
    			"'uniform' : 1"+
    			"},{"+
    			"'saveOriginal' : 1,"+
    			"'plan' : 'honeybee', "+
    			"'op' : 'save', 'step': 1,"+
    			"'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
    			"}]";
    	return param;
    }
    /**
     * 班级文章上传文件参数设置
     */
    public String getWenzhangCmd(String sysName){
    	// Article descriptor, identical to getShuoShuoCmd except that the folder ends in article
    	// before sysName.
    	String path = "/uploads/honeybee/data/upload/article/"+sysName ;
    	String param = "[{" +
    			"'sizes' : '600x600,300x300'," +
    			"'srcImg':'img', "+
    			"'op' : 'scale', "+
    			"'uniform' : 1"+
    			"},{"+
    			"'saveOriginal' : 1,"+
    			"'plan' : 'honeybee', "+
    			"'op' : 'save', 'step': 1,"+
    			"'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
    			"}]";
    	return param;
    }
    /**
     * 班级家校联系图片上传参数设置
     */
    public String getJiaXiaoCmd(String sysName){
    	// School-notice descriptor: uniform 1 like the honeybee ones, but with plan schoolclass
    	// and folder /schoolclass/data/image/ plus sysName.
    	String path = "/schoolclass/data/image/"+sysName ;
    	String param = "[{" +
    			"'sizes' : '600x600,300x300'," +
    			"'srcImg':'img', "+
    			"'op' : 'scale', "+
    			"'uniform' : 1"+
    			"},{"+
    			"'saveOriginal' : 1,"+
    			"'plan' : 'schoolclass', "+
    			"'op' : 'save', 'step': 1,"+
    			"'overlayName':'"+path+"/{uuid}.jpg,"+path+"/b_{uuid}.jpg,"+path+"/s_{uuid}.jpg'"+
    			"}]";
    	return param;
    }
    public RequestHandle upChatFile(String path,String name,JsonHttpResponseHandler cb){
        // Chat voice upload. The file goes under the field name voice instead of img, and the post
        // goes to UrlTool.uploadVoiceUrl.
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        params.put("cmd", getChatVoiceCMD(name));
        try {
            params.put("voice",new File(path));
        } catch (Exception e) {
            // Catches any exception from put, not only FileNotFoundException, and logs it with
            // Log.e. The post is sent either way.
            Log.e("上传语音文件", "upChatFile: ", e);
        }
        return asyncHttpClient.post(UrlTool.uploadVoiceUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public RequestHandle upfujianFile(String path,String name,JsonHttpResponseHandler cb){
    	// Attachment file upload. Its descriptor marks category attach rather than voice.
    	RequestParams params = new RequestParams();
    	String jsessionId = loginSp.getLoginInfo().getJsessionId();
    	params.put("cmd", getfujianvoiceCMD(name));
    	try {
    		params.put("voice",new File(path));
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	return asyncHttpClient.post(UrlTool.uploadVoiceUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public RequestHandle uphelpFile(String path,String name,JsonHttpResponseHandler cb){
        // Help audio upload with the descriptor from gethelpvoiceCmd.
        RequestParams params = new RequestParams();
        String jsessionId = loginSp.getLoginInfo().getJsessionId();
        params.put("cmd", gethelpvoiceCmd(name));
        try {
            params.put("voice",new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return asyncHttpClient.post(UrlTool.uploadVoiceUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public RequestHandle upFile(String path,String name,JsonHttpResponseHandler cb){
        RequestParams params = new RequestParams();
        // Content audio upload with the descriptor from getvoiceCMD.
        String jsessionId = loginSp.getLoginInfo().getJsessionId();

        params.put("cmd",getvoiceCMD(name));
        try {
            params.put("voice",new File(path));
        } catch (FileNotFoundException e) {
            Log.e("上传文件", "upFile: ",e);
            e.printStackTrace();
        }
        // Only this upload tells the library to close input streams in its params after sending;
        // the other upload methods keep the default.
        params.setAutoCloseInputStreams(true);
        return asyncHttpClient.post(UrlTool.uploadVoiceUrl+"?jsessionId="+jsessionId, params, cb);
    }
    public String gethelpvoiceCmd(String sysName){
    	// Voice descriptors have one step only: save with plan leopard and category voice, and no
    	// scale step. With sysName "abc" the name is /leopard/data/help/audio/abc/{uuid}.{ext},
    	// with both tokens sent literally.
    	String path = "/leopard/data/help/audio/"+sysName ;
    	String param="[{"	+
    	"'op':'save',"+
    	"'plan':'leopard',"+
    	"'category' : 'voice', "+
    	"'overlayName':'"+path+"/{uuid}.{ext}'"+
    	"}]";
    	return param;
    }
    public String getvoiceCMD(String sysName){
        // Same as gethelpvoiceCmd, with folder /leopard/data/content/audio/ plus sysName.
        String path = "/leopard/data/content/audio/"+sysName ;
        String param="[{"	+
        "'op':'save',"+
        "'plan':'leopard',"+
        "'category' : 'voice', "+
        "'overlayName':'"+path+"/{uuid}.{ext}'"+
        "}]";
        return param;
    }

    public String getChatVoiceCMD(String sysName){
        // Same as gethelpvoiceCmd, with folder /leopard/data/chat/audio/ plus sysName; upChatFile
        // uses it.
        String path = "/leopard/data/chat/audio/"+sysName ;
        String param="[{"	+
        "'op':'save',"+
        "'plan':'leopard',"+
        "'category' : 'voice', "+
        "'overlayName':'"+path+"/{uuid}.{ext}'"+
        "}]";
        return param;
    }
    public String getfujianvoiceCMD(String sysName){
    	// Attachment descriptor with category attach. Its folder is the one getfujianCMD uses for
    	// attachment images.
    	String path = "/leopard/data/content/attachment/"+sysName ;
    	String param="[{"	+
    	"'op':'save',"+
    	"'plan':'leopard',"+
    	"'category' : 'attach', "+
    	"'overlayName':'"+path+"/{uuid}.{ext}'"+
    	"}]";
    	return param;
    }
    public RequestHandle download(String path,AsyncHttpResponseHandler cb){
        // Plain GET of a full address with any response handler, so responses that are not JSON,
        // such as file bytes, can be read. No session id is added.
        return asyncHttpClient.get(path,cb);
    }

    

    public RequestHandle getPrivacyDetail(boolean isCheckVersion, MyJsonHttpResponseHandler cb){
    	// isCheckVersion true appends ?check_version=1, giving geneeduHttp +
    	// /octopus/privacy.action?check_version=1; false leaves the address bare. No session id is
    	// sent.
    	String checkVersion = isCheckVersion ? "?check_version=1" : "";
    	return asyncHttpClient.get(UrlTool.geneeduHttp+"/octopus/privacy.action"+checkVersion, cb);
    }

    public void cancleRequest(){
        // Cancels every request on the shared client, and the true flag also interrupts requests
        // already running. Because the client is a singleton, requests started from any screen are
        // affected.
        asyncHttpClient.cancelAllRequests(true);
    }
}

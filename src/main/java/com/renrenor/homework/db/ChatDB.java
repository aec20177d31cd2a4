/*
 * SQLite store for chat messages of several accounts in one table, with every query scoped to the
 * myId passed in. The private helpers query, count, update and delete prepend myId=? to each WHERE
 * clause, and concat puts myId first among the bound arguments, so callers pass only the rest. The
 * public methods are thin wrappers that name a messageType and a key: senderId for one-to-one
 * chats, classId plus messageType for groups, and messageType alone for notices. open() lazily
 * reuses one writable handle until closeDB.
 */
package com.renrenor.homework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrenor.homework.bean.ChatBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * 沟通消息本地库：messageType 4 为班级通知，5 为单聊，6~9 为群聊。
 * num=1 未读，sendType 1 发送中/0 成功/-1 失败（通知草稿），detelType=1 会话从列表删除，isScreen=1 群被屏蔽。
 */
public class ChatDB extends SQLiteOpenHelper {

	private static String dbName = "chat.db";
	private static final int dbVersion = 1;
	private static final String TABLE = "Tab_Chat";
	/**
	 * Shared handle; every helper goes through open(), so a closed or nulled handle is reopened on
	 * next use.
	 */
	SQLiteDatabase db = null;

	public ChatDB(Context context) {
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table " + TABLE + "(myId TEXT,myName TEXT,myUrl TEXT,myType integer,messageId integer,messageType integer,classId integer,"
				+ "senderId TEXT,senderName TEXT,senderUrl TEXT,senderType integer,title TEXT,content TEXT,contentType integer,audioLength integer,"
				+ "time integer,isComMsg integer,isScreen integer,num integer,sendType integer,detelType integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Any version increase drops the table and recreates it, discarding all stored messages.
		if (newVersion > oldVersion) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(database);
		}
	}

	private SQLiteDatabase open() {
		// Reopens if closeDB or anything else has closed the handle.
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		return db;
	}

	/** 入库；已有同一条消息（messageId 相同）时不重复存 */
	private void insertChatData(ChatBean bean) {
		// messageId -1 skips the duplicate check, so such rows are inserted every time. Any other
		// id is skipped when a row with the same myId, messageType and messageId already exists.
		// count binds myId first, then the two values in clause order.
		if (bean.getMessageId() != -1 && count("messageType=? and messageId=?", bean.getMyId(),
				"" + bean.getMessageType(), "" + bean.getMessageId()) > 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("myId", bean.getMyId());
		cv.put("myName", bean.getMyName());
		cv.put("myUrl", bean.getMyUrl());
		cv.put("myType", bean.getMyType());
		cv.put("messageId", bean.getMessageId());
		cv.put("messageType", bean.getMessageType());
		cv.put("classId", bean.getClassId());
		cv.put("senderId", bean.getSenderId());
		cv.put("senderName", bean.getSenderName());
		cv.put("senderUrl", bean.getSenderUrl());
		cv.put("senderType", bean.getSenderType());
		cv.put("title", bean.getTitle());
		cv.put("content", bean.getContent());
		cv.put("contentType", bean.getContentType());
		cv.put("audioLength", bean.getAudioLength());
		cv.put("time", bean.getTime());
		cv.put("isComMsg", bean.getIsComMsg());
		cv.put("isScreen", bean.getIsScreen());
		cv.put("num", bean.getNum());
		cv.put("sendType", bean.getSendType());
		cv.put("detelType", bean.getDetelType());
		open().insert(TABLE, null, cv);
	}

	/**
	 * All three insert variants share one path; the row's kind comes from bean.getMessageType, not
	 * from which method is called.
	 */
	public void insertDanChatData(ChatBean bean) {
		insertChatData(bean);
	}

	public void insertQunChatData(ChatBean bean) {
		insertChatData(bean);
	}

	public void insertTongzhiChatData(ChatBean bean) {
		insertChatData(bean);
	}

	/** 查询 myId 名下满足条件的消息 */
	private ArrayList<ChatBean> query(String where, String order, String myId, String... args) {
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		// where and order are spliced in as text and only args are bound. The placeholders in
		// where must match args in number and order, after the leading myId.
		Cursor cursor = open().rawQuery("select * from " + TABLE + " where myId=? and " + where + " order by " + order,
				concat(myId, args));
		// Columns are looked up by name for each row; a new column needs both a setter call here
		// and a put in insertChatData.
		while (cursor.moveToNext()) {
			ChatBean bean = new ChatBean();
			bean.setMyId(cursor.getString(cursor.getColumnIndex("myId")));
			bean.setMyName(cursor.getString(cursor.getColumnIndex("myName")));
			bean.setMyUrl(cursor.getString(cursor.getColumnIndex("myUrl")));
			bean.setMyType(cursor.getInt(cursor.getColumnIndex("myType")));
			bean.setMessageId(cursor.getInt(cursor.getColumnIndex("messageId")));
			bean.setMessageType(cursor.getInt(cursor.getColumnIndex("messageType")));
			bean.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
			bean.setSenderId(cursor.getString(cursor.getColumnIndex("senderId")));
			bean.setSenderName(cursor.getString(cursor.getColumnIndex("senderName")));
			bean.setSenderUrl(cursor.getString(cursor.getColumnIndex("senderUrl")));
			bean.setSenderType(cursor.getInt(cursor.getColumnIndex("senderType")));
			bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
			bean.setContentType(cursor.getInt(cursor.getColumnIndex("contentType")));
			bean.setAudioLength(cursor.getInt(cursor.getColumnIndex("audioLength")));
			bean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			bean.setIsComMsg(cursor.getInt(cursor.getColumnIndex("isComMsg")));
			bean.setIsScreen(cursor.getInt(cursor.getColumnIndex("isScreen")));
			bean.setNum(cursor.getInt(cursor.getColumnIndex("num")));
			bean.setSendType(cursor.getInt(cursor.getColumnIndex("sendType")));
			bean.setDetelType(cursor.getInt(cursor.getColumnIndex("detelType")));
			list.add(bean);
		}
		cursor.close();
		return list;
	}

	private int count(String where, String myId, String... args) {
		int num = 0;
		Cursor cursor = open().rawQuery("select count(*) from " + TABLE + " where myId=? and " + where, concat(myId, args));
		if (cursor.moveToNext()) {
			num = cursor.getInt(0);
		}
		cursor.close();
		return num;
	}

	private void update(String set, String where, String myId, String... args) {
		open().execSQL("update " + TABLE + " set " + set + " where myId=? and " + where, concat(myId, args));
	}

	private void delete(String where, String myId, String... args) {
		open().delete(TABLE, "myId=? and " + where, concat(myId, args));
	}

	/**
	 * Example: myId "u1" and args {"5","42"} give {"u1","5","42"}, lining up with myId=? followed
	 * by the where placeholders.
	 */
	private static String[] concat(String myId, String[] args) {
		String[] all = new String[args.length + 1];
		all[0] = myId;
		System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	/** 会话列表：每个会话（单聊按对方、群聊按班级和类型、通知一个）最新的一条，按时间倒序 */
	public ArrayList<ChatBean> getChatPersonData(String myId, int myType) {
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		HashSet<String> keys = new HashSet<String>();
		// Drops deleted conversations and notice rows whose sendType is not 0; newest rows come
		// first, so the first row seen for each key is the latest.
		for (ChatBean bean : query("myType=? and detelType=0 and (messageType<>4 or sendType=0)", "time desc", myId, "" + myType)) {
			// One key per conversation: one-to-one chats by sender, all notices as one, groups by
			// type and class. Example: type 7 with class 12 gives "7_12", and type 5 with sender
			// "a" gives "5_a".
			String key = bean.getMessageType() == 5 ? "5_" + bean.getSenderId()
					: bean.getMessageType() == 4 ? "4" : bean.getMessageType() + "_" + bean.getClassId();
			// HashSet.add returns false for a key already seen, so older rows of the same
			// conversation are skipped.
			if (keys.add(key)) {
				list.add(bean);
			}
		}
		return list;
	}

	/** 未读总数 */
	public int getAllChatNum(String myId, int detelType, int isScreen) {
		// Counts unread rows of all message types that match the given delete and screen flags.
		return count("num=1 and detelType=? and isScreen=?", myId, "" + detelType, "" + isScreen);
	}

	public int getChatTongzhiCount(String myId, int messageType) {
		return count("num=1 and messageType=?", myId, "" + messageType);
	}

	public int getChatQunCount(String myId, int messageType, int classId) {
		return count("num=1 and messageType=? and classId=?", myId, "" + messageType, "" + classId);
	}

	public int getSomeOneDanChatCount(String myId, String senderId, int messageType) {
		return count("num=1 and messageType=? and senderId=?", myId, "" + messageType, senderId);
	}

	/** 某条消息是否已入库 */
	public int getOneTongzhiChatCount(String myId, int messageId) {
		// Existence checks by message id: 0 means the message is not stored for this myId.
		return count("messageType=4 and messageId=?", myId, "" + messageId);
	}

	public int getOneDanChatCount(String myId, int messageId) {
		return count("messageType=5 and messageId=?", myId, "" + messageId);
	}

	public int getOneQunChatCount(String myId, int messageId) {
		// messageType>5 covers every group type in one check.
		return count("messageType>5 and messageId=?", myId, "" + messageId);
	}

	/** 未发送的通知（草稿） */
	public ChatBean getNoSendTongzhiData(String myId, int messageType, int sendType) {
		ArrayList<ChatBean> list = query("messageType=? and sendType=?", "time desc", myId, "" + messageType, "" + sendType);
		// Returns the newest matching row, or null when there is none.
		return list.size() > 0 ? list.get(0) : null;
	}

	public ArrayList<ChatBean> getSomeOneTongzhiChatData(String myId, int sendType) {
		return query("messageType=4 and sendType=?", "time desc", myId, "" + sendType);
	}

	/** 分页取聊天记录：time 之前（time 为 -1 时取最新）的第 start 条起 count 条，按时间正序 */
	public ArrayList<ChatBean> getSomeOneDanChatData(String myId, String senderId, int messageType, long time, int start, int count) {
		// A time above 0 adds time<time, so a page ends before that anchor; 0 or -1 adds no bound.
		// time, start and count are concatenated into the SQL as numbers. Example: start 0 and
		// count 20 give the 20 newest rows before the anchor.
		ArrayList<ChatBean> list = query("messageType=? and senderId=?" + (time > 0 ? " and time<" + time : ""),
				"time desc limit " + start + "," + count, myId, "" + messageType, senderId);
		// Reversing turns the newest-first page into oldest-first order.
		Collections.reverse(list);
		return list;
	}

	public ArrayList<ChatBean> getSomeOneQunChatData(String myId, int classId, int messageType, long time, int start, int count) {
		ArrayList<ChatBean> list = query("messageType=? and classId=?" + (time > 0 ? " and time<" + time : ""),
				"time desc limit " + start + "," + count, myId, "" + messageType, "" + classId);
		Collections.reverse(list);
		return list;
	}

	/** 未读的聊天记录 */
	public ArrayList<ChatBean> getSomeOneDanChatDataWeiDu(String myId, String senderId, int messageType) {
		// Ordered by ascending time, so unread messages come oldest first.
		return query("num=1 and messageType=? and senderId=?", "time", myId, "" + messageType, senderId);
	}

	public ArrayList<ChatBean> getSomeOneQunChatDataWeiDu(String myId, int classId, int messageType) {
		return query("num=1 and messageType=? and classId=?", "time", myId, "" + messageType, "" + classId);
	}

	/** 标为已读 */
	public void updateDanChat(String myId, String senderId) {
		// Marks every message from this sender read, not just one.
		update("num=0", "messageType=5 and senderId=?", myId, senderId);
	}

	public void updateQunChat(String myId, int messageType, int classId) {
		update("num=0", "messageType=? and classId=?", myId, "" + messageType, "" + classId);
	}

	public void updateTongzhiChat(String myId, int messageType) {
		update("num=0", "messageType=?", myId, "" + messageType);
	}

	public void updateOneDanChat(String myId, int messageId) {
		update("num=0", "messageType=5 and messageId=?", myId, "" + messageId);
	}

	public void updateOneQunChat(String myId, int messageId) {
		update("num=0", "messageType>5 and messageId=?", myId, "" + messageId);
	}

	public void updateOneTongzhiChat(String myId, int messageId) {
		update("num=0", "messageType=4 and messageId=?", myId, "" + messageId);
	}

	/** 群屏蔽状态 */
	public void updateQunChatIsScreen(String myId, int messageType, int classId, int isScreen) {
		// isScreen is concatenated into the SET text, while the WHERE values are still bound.
		update("isScreen=" + isScreen, "messageType=? and classId=?", myId, "" + messageType, "" + classId);
	}

	/** 还在发送中的消息改为发送失败 */
	public void updateDanChatSendOn2Fail(String myId, String senderId) {
		// Only rows still at sendType 1 change; rows already at 0 or -1 keep their state.
		update("sendType=-1", "sendType=1 and messageType=5 and senderId=?", myId, senderId);
	}

	public void updateQunChatSendOn2Fail(String myId, int messageType, int classId) {
		update("sendType=-1", "sendType=1 and messageType=? and classId=?", myId, "" + messageType, "" + classId);
	}

	/** 会话从列表中删除/恢复 */
	public void setOneDanChatDelete(String myId, String senderId) {
		// detelType hides the conversation from getChatPersonData without removing any rows; the
		// NoDelete variants bring it back.
		update("detelType=1", "messageType=5 and senderId=?", myId, senderId);
	}

	public void setOneDanChatNoDelete(String myId, String senderId) {
		update("detelType=0", "messageType=5 and senderId=?", myId, senderId);
	}

	public void setQunChatsDelete(String myId, int messageType, int classId) {
		update("detelType=1", "messageType=? and classId=?", myId, "" + messageType, "" + classId);
	}

	public void setQunChatsNoDelete(String myId, int messageType, int classId) {
		update("detelType=0", "messageType=? and classId=?", myId, "" + messageType, "" + classId);
	}

	public void setTongzhiChatsDelete(String myId, int messageType) {
		update("detelType=1", "messageType=?", myId, "" + messageType);
	}

	public void setTongzhiChatsNoDelete(String myId, int messageType) {
		update("detelType=0", "messageType=?", myId, "" + messageType);
	}

	/** 删除一条消息 */
	public void deleteTongzhiOneChatData(String myId, int messageId) {
		delete("messageType=4 and messageId=?", myId, "" + messageId);
	}

	/**
	 * The row is matched by sender, sendType and exact time rather than by messageId.
	 */
	public void deleteDanOneSendTypeChatData(String myId, String senderId, int sendType, long time) {
		delete("messageType=5 and senderId=? and sendType=? and time=?", myId, senderId, "" + sendType, "" + time);
	}

	/**
	 * Unlike the one-to-one variant, messageType is a parameter, so this can target any group
	 * type.
	 */
	public void deleteQunOneSendTypeChatData(String myId, String senderId, int sendType, long time, int messageType, int classId) {
		delete("senderId=? and sendType=? and time=? and messageType=? and classId=?", myId, senderId, "" + sendType, "" + time,
				"" + messageType, "" + classId);
	}

	public void closeDB() {
		// Setting db to null makes the next open() create a fresh handle.
		if (db != null) {
			db.close();
			db = null;
		}
	}
}

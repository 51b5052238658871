/*
 * Locates the backup file for restore at the same fixed path that DataStream2VMSG writes to,
 * returning it when it exists and null otherwise. The caller parses its records.
 */
package com.aldavio.BackupRestore;

import android.util.Log;

import java.io.File;

public class VMSG2DataStream {
	private final String TAG = "BackupRestore";
	private final String VMSG_FILE = "//sdcard//ct_backup//sms.vmg";
	private final String VMSG_FILEPATH = "//sdcard//ct_backup";
	private final String VMSG_FILENAME = "sms.vmg";
	private final String DATASTREAM_BREAK = "\r\n\n"; //停止接收标识符
	private final String VMSG_BREAK = "^";
	
	private final String BEGIN_VMSG = "BEGIN:VMSG";
	private final String END_VMSG = "END:VMSG";
	private final String VMSG_VER = "VERSION:1.1";
	private final String VCARD_VER = "VERSION:2.1";
	private final String BEGIN_VCARD = "BEGIN:VCARD";
	private final String END_VCARD = "END:VCARD";
	private final String BEGIN_VENV = "BEGIN:VENV";
	private final String END_VENV = "END:VENV";
	private final String BEGIN_VBODY = "BEGIN:VBODY";
	private final String END_VBODY = "END:VBODY";
	
	private final String PRE_MSG_STATUS = "X-MASSAGE-STATUS:"; //短消息状态
	private final String PRE_MSG_TYPE = "X-MASSAGE-TYPE:"; //短消息文件夹类型
	private final String PRE_MSG_TEL = "TEL:"; //电话号码
	private final String PRE_MSG_DATE = "Date:"; //短消息时间
	private final String PRE_MSG_BODY = ""; //短消息内容

	private int msgBoxType;
	private int msgStatus;
	private String msgTel;
	private String msgDate;
	private String msgBody;
	
	/**
	 * This class has only four folder labels; restore parsing in BackupRestore uses that class's
	 * own seven-label list instead.
	 */
	public static final String MSGTYPE[] = { "INBOX", "OUTBOX", "SENT", "DRAFT" };
	public static final String STATUS[] = { "READ", "UNREAD" };
			
	public VMSG2DataStream(){
		msgBoxType = 0;
		msgStatus = 0;
		msgTel = "";
		msgDate = "";
		msgBody = "";
	}

	/**
	 * A null result makes writeSMS stop without touching any messages. The file is only checked
	 * for existence here, not opened.
	 */
	public File VMSGFile2DataStream() {
		File file =new File(VMSG_FILE);
    	if (!file.exists()) //保存VMSG文件是否存在
    	{
			Log.v(TAG, "There is no "+VMSG_FILENAME+" file!");
    		file = null;
    	} 	
		return file;
	}

}

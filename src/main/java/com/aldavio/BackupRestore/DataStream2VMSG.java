/*
 * Turns one SMS's fields into the text blocks of a VMSG backup record and prepares the backup file
 * they go into. The caller first gets the file from DataStream2VMSGFile. Then, for each message,
 * it appends the outputs of the type, status, VCARD, VENV and SUBID formatters between its own
 * BEGIN:VMSG and END:VMSG lines. Every block ends with a newline.
 */
package com.aldavio.BackupRestore;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DataStream2VMSG {
	
	private final String TAG = "BackupRestore";
	private final String VMSG_FILE = "//sdcard//ct_backup//sms.vmg";
	private final String VMSG_FILEPATH = "//sdcard//ct_backup";
	private final String VMSG_FILENAME = "sms.vmg";
	private final String DATASTREAM_BREAK = "\r\n\n"; //停止接收标识符
	private final String VMSG_BREAK = "^";
	private final String CRLF = "\n";
	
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
	private final String SUBID_VER = "VERSION:2.1";
	private final String BEGIN_SUBID = "BEGIN:SUBID";
	private final String END_SUBID = "END:SUBID";
	
	private final String PRE_MSG_STATUS = "X-MASSAGE-STATUS:"; //短消息状态
	private final String PRE_MSG_TYPE = "X-MASSAGE-TYPE:"; //短消息文件夹类型
	private final String PRE_MSG_TEL = "TEL:"; //电话号码
	private final String PRE_MSG_DATE = "Date:"; //短消息时间
	private final String PRE_MSG_BODY = ""; //短消息内容
	private final String PRE_MSG_SUBID = "SUBID:"; //短消息SUBID

	private int msgBoxType = 0;
	private int msgStatus = 0;
	private String msgTel = "";
	private String msgDate = "";
	private String msgBody = "";
	
	public static final String MSGTYPE[] = { "INBOX", "OUTBOX", "SENT", "DRAFT", "SENDING", "UNSENT", "QUEUED" };
	/**
	 * The index is the read column value: 0 writes UNREAD and 1 writes READ, and restore maps
	 * those labels back to 0 and 1.
	 */
	public static final String STATUS[] = { "UNREAD", "READ" };
	
	/**
	 * boxType indexes MSGTYPE directly, so it must be 0 to 6; for example, 2 gives
	 * "X-MASSAGE-TYPE:SENT" followed by a newline.
	 */
	public String VMSGFileSetMSGTYPE(int boxType) {
		// deal with PRE_MSG_TYPE
		return PRE_MSG_TYPE + MSGTYPE[boxType] + CRLF;
	}
	
	public String VMSGFileSetSTATUS(int status) {
		
		//deal with PRE_MSG_STATUS
		return PRE_MSG_STATUS + STATUS[status] + CRLF;
	}
	
	/**
	 * Wraps the address in a block of four lines: BEGIN:VCARD, VERSION:2.1, TEL:<address>,
	 * END:VCARD.
	 */
	public String VMSGFileSetVCARD(String msgTel) {
		
		//deal with PRE_MSG_TEL 
		String tempMsg = PRE_MSG_TEL + msgTel + CRLF;
		tempMsg = BEGIN_VCARD + CRLF + VCARD_VER + CRLF + tempMsg + END_VCARD + CRLF;
		return tempMsg;
	}

	/**
	 * Builds the same four-line shape as the VCARD block, with SUBID:<value> as its only field.
	 */
	public String VMSGFileSetSubId(String subid) {
		
		//deal with PRE_MSG_SUBID 
		String tempMsg = PRE_MSG_SUBID + subid + CRLF;
		tempMsg = BEGIN_SUBID + CRLF + SUBID_VER + CRLF + tempMsg + END_SUBID + CRLF;
		return tempMsg;
	}

	/**
	 * For example, date 12345 and body hi give BEGIN:VENV, BEGIN:VBODY, Date:12345, hi, END:VBODY
	 * and END:VENV, one per line. A body that contains newlines spans several lines, and restore
	 * joins them again.
	 */
	public String VMSGFileSetVENV(String date ,String body) {
		//deal with PRE_MSG_DATE
		String tempMsg = PRE_MSG_DATE + date + CRLF;
		//deal with PRE_MSG_BODY
		tempMsg = tempMsg + PRE_MSG_BODY + body + CRLF;
		return BEGIN_VENV+CRLF + BEGIN_VBODY + CRLF+tempMsg+END_VBODY+CRLF + END_VENV+CRLF;
	}
	
	/**
	 * Returns a new empty file at the fixed path. It deletes an existing file first so no earlier
	 * backup remains, and it reuses an existing folder. It returns null when the old file cannot
	 * be deleted, the folder cannot be created, or createNewFile fails.
	 */
	public File DataStream2VMSGFile() throws IOException{
		boolean bRet;
		//检查保存文件
		File file =new File(VMSG_FILE);
		File folder =new File(VMSG_FILEPATH);
    	if (file.exists()) //保存VMSG文件是否存在
    	{
    		bRet = file.delete(); // 删除文件
    		if (!bRet) 
    		{
    			Log.v(TAG, "Delete File VMSG_FILE fail!");
    			return null;
    		}
    	} 
    	else 
    	{
    		if (!folder.exists())
    		{
    			bRet = folder.mkdirs();
    			if (!bRet)
    			{
    			Log.v(TAG, "Create File VMSG_FILEPATH fail!");
    			return null;
    			}
    		}
    	}		// 如果不存在则创建新文件
    	try
    	{
    		bRet = file.createNewFile();
    		if (!bRet) {
    			Log.v(TAG, "Create File VMSG_FILE fail!");
    			file = null;
    		}
    	}catch (IOException e) 
    	{
    		e.printStackTrace();
    		file = null;
    	}			
		return file;
	}
}

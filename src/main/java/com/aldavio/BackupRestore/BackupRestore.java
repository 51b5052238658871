/*
 * Gives the user two checkbox preferences: one backs up the phone's SMS messages to a VMSG text
 * file on external storage, and the other restores messages from that file. Backup asks
 * DataStream2VMSG to create an empty file and to format each message. It writes inbox, outbox and
 * sent rows first, then the rows whose type is 5 or 6. Restore asks VMSG2DataStream to locate the
 * file, parses every record, deletes all existing messages and inserts the parsed ones. Each job
 * runs on its own thread behind a progress dialog and ends by posting a code to the UI handler,
 * which closes the dialog, unchecks both boxes and re-enables the screen.
 */
package com.aldavio.BackupRestore;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BackupRestore extends PreferenceActivity implements DialogInterface.OnCancelListener{
	Context mContext;

	private CheckBoxPreference mSmsBackup;
	private CheckBoxPreference mSmsRestore;

    /**
     * Used when parsing a record's status line on restore: a label equal to STATUS[1] ("UNREAD")
     * is restored as read=0 and anything else as read=1, which matches DataStream2VMSG writing
     * read=0 as UNREAD and read=1 as READ.
     */
    public static final String STATUS[] = { "READ", "UNREAD" };
    /**
     * Restore maps each folder label back to its array index, so a message written with type 5 as
     * "UNSENT" comes back with type 5; a label not in this list leaves the type at 0.
     */
    public static final String MSGTYPE[] = { "INBOX", "OUTBOX", "SENT", "DRAFT", "SENDING","UNSENT", "QUEUED" };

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

    /**
     * These prefixes must match the ones DataStream2VMSG writes, because GetMsgItems recognizes
     * each record line by calling startsWith on them.
     */
    private final String PRE_MSG_STATUS = "X-MASSAGE-STATUS:"; //短消息状态
    private final String PRE_MSG_TYPE = "X-MASSAGE-TYPE:"; //短消息文件夹类型
    private final String PRE_MSG_TEL = "TEL:"; //电话号码
    private final String PRE_MSG_DATE = "Date:"; //短消息时间
    private final String PRE_MSG_BODY = ""; //短消息内容
    private final String PRE_MSG_SUBID = "SUBID:"; //短消息SUBID
	/**
	 * Holds whichever job thread was started last; backup and restore share this one field.
	 */
	Thread mbackupThread;
	/**
	 * Created on the UI thread in onCreate, so the worker threads only post codes through it, and
	 * all dialog and preference changes run on the UI thread.
	 */
	private Handler handler = null;
	private Message msg = null;
	/**
	 * Reset at the start of each backup, set by any failed record write or close, and read once at
	 * the end to choose code 3 over code 1.
	 */
	private boolean mWriteFailed = false;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.backup_settings);
        mSmsBackup = (CheckBoxPreference) findPreference("smsbackup");
        mSmsRestore = (CheckBoxPreference) findPreference("smsrestore");
        mContext  = this;
		// Codes: 1 means the backup finished, 3 means the backup failed, 2 means the restore
		// finished. Unchecking both boxes lets a later click on the same box start another run.
		handler = new Handler() { // 处理线程数据的返回
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					// Cases 3 and 1 share the same cleanup and differ only in the toast text;
					// removeDialog discards the dialog, so the next showDialog builds it again
					// through onCreateDialog.
					case 3:
					case 1:
						removeDialog(100);
						Toast.makeText(mContext, getString(msg.what == 1 ? R.string.backup_over_attention : R.string.backup_fail_attention), Toast.LENGTH_LONG).show();
						mSmsBackup.setChecked(false);
						mSmsRestore.setChecked(false);
						getPreferenceScreen().setEnabled(true);
						break;
					case 2:
						removeDialog(200);
						Toast.makeText(mContext, getString(R.string.restore_over_attention), Toast.LENGTH_LONG).show();
						mSmsBackup.setChecked(false);
						mSmsRestore.setChecked(false);
						getPreferenceScreen().setEnabled(true);
						break;
					}
					super.handleMessage(msg);
				}
			};
    }

    protected void onPause() {
        super.onPause();
    }
    
	/**
	 * Ids 100 (backup) and 200 (restore) both get an indeterminate progress dialog that cannot be
	 * cancelled, so only the handler's removeDialog closes it; other ids go to the superclass. The
	 * first switch creates the dialog and the second sets its text.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressdialog = null;
		
		switch (id) {
		case 100:
		case 200:
			dialog = progressdialog = new ProgressDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		switch (id) {
			case 100:
				progressdialog.setMessage(getString(R.string.backuping));
				progressdialog.setCancelable(false);
				progressdialog.setIndeterminate(true);
				break;
			case 200:
				progressdialog.setMessage(getString(R.string.restoring));
				progressdialog.setCancelable(false);	
				progressdialog.setIndeterminate(true);			
				break;
			}
		
		return dialog;
	}

	/**
	 * Runs each time dialog 100 or 200 is shown and disables the whole preference screen, so no
	 * second job can start while one runs; the handler enables it again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 100:
		case 200:
			getPreferenceScreen().setEnabled(false);
		default:
			break;
		}
	}
	
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Reports full when the free bytes on external storage (block size times available blocks) are
	 * under 2048*1024 = 2,097,152. For example, 500 free blocks of 4096 bytes give 2,048,000, so
	 * the backup is refused.
	 */
	private boolean isSDCardFull()  
	{  
	File file = Environment.getExternalStorageDirectory();  
	StatFs stat = new StatFs(file.getPath());  
	long blockSize = stat.getBlockSize();  
	long availableBlocks = stat.getAvailableBlocks();  
	return blockSize * availableBlocks<2048*1024;  
	}   

	/**
	 * A job starts only on a click that leaves its box checked, and every path that refuses to
	 * start unchecks the box again. A click on any preference other than mSmsBackup takes the
	 * restore branch.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		File file;
		if (preference == mSmsBackup) {
			if(mSmsBackup.isChecked()){
				//判断sd卡存储空间是否有2M以上
				file =new File("//sdcard");
				// Backup needs the /sdcard directory to exist and the storage state to be mounted;
				// otherwise the box is unchecked and a no-card toast is shown.
				if(!file.exists() || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					mSmsBackup.setChecked(false);
					Log.d("TAG", "There is no sd card");
					Toast.makeText(this, getString(R.string.no_card_attention), Toast.LENGTH_LONG).show();
				}
				else
				{
					if(isSDCardFull()){
						mSmsBackup.setChecked(false);
						Toast.makeText(this, getString(R.string.sd_full), Toast.LENGTH_LONG).show();
					}
					else{
						// The dialog is shown before the thread starts; the thread's final handler
						// message is what removes it.
						showDialog(100);
						
						mbackupThread = new Thread(){
							public void run(){
								File file = null;
								FileWriter fileWriter = null;
								BufferedWriter bufferedWriter = null;
								DataStream2VMSG VMSG = new DataStream2VMSG();
								
								try
								{
									// DataStream2VMSGFile deletes any earlier backup and returns a
									// new empty file. A null result or an IOException leaves the
									// writers null, and the thread then reports code 3.
									file = VMSG.DataStream2VMSGFile(); 
									if (file != null) {
										fileWriter = new FileWriter(file);
										bufferedWriter = new BufferedWriter(fileWriter);
									}
								} catch (IOException e){
									e.printStackTrace();
								}
								if(file != null && fileWriter != null && bufferedWriter != null)
								{
									mWriteFailed = false;
									// Records are written in a fixed order: inbox, outbox, sent,
									// then the rows of type 5 or 6. A failed write of one record
									// sets mWriteFailed, but the remaining records are still
									// written.
									readSMS("content://sms/inbox",bufferedWriter,VMSG);
									readSMS("content://sms/outbox",bufferedWriter,VMSG);
									readSMS("content://sms/sent",bufferedWriter,VMSG);
									readFailedSMS(bufferedWriter, VMSG);
						            // Closing flushes the BufferedWriter, so a failure here also
						            // counts as a failed backup.
						            try {
						            	bufferedWriter.close();
						            } catch (IOException e) {
						                    e.printStackTrace();
						                    mWriteFailed = true;
						             }
						           Message msg=handler.obtainMessage(mWriteFailed ? 3 : 1);
							       handler.sendMessage(msg);
								}
								else{
									 Message msg=handler.obtainMessage(3);
								     handler.sendMessage(msg);
								}
							}
						};
						mbackupThread.start();
					}
				}
			}
		}else{
			if(mSmsRestore.isChecked()){
				// Restore reads the same fixed path that DataStream2VMSG writes to. Only the
				// mounted state is checked before the code tests whether the file exists.
				file =new File("//sdcard//ct_backup//sms.vmg");
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					mSmsRestore.setChecked(false);
					Log.d("TAG", "There is no sd card");
					Toast.makeText(this, getString(R.string.no_card_attention), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Restore starts only when the backup file exists; otherwise the box is
					// unchecked, a no-backup toast is shown and the phone's messages are left
					// untouched.
					if(file.exists()){
						showDialog(200);
						mbackupThread = new Thread(){
							public void run(){
								// writeSMS finishes before the broadcast is sent, so receivers of
								// com.android.mms.BACKUP_RESTORE see the messages already
								// rewritten. Code 2 is sent whatever writeSMS returns.
								writeSMS();
						        Intent sms_intent = new Intent();
						        sms_intent.setAction("com.android.mms.BACKUP_RESTORE");
						        mContext.sendBroadcast(sms_intent);
						        Log.e("TAG","intent send broadcast Write sms to phone");
						        Message msg=handler.obtainMessage(2);
							    handler.sendMessage(msg);
							}
						};
						mbackupThread.start();
					}
					else
					{
						mSmsRestore.setChecked(false);
						Toast.makeText(this, getString(R.string.no_backup_file), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		public String readFailedSMS(BufferedWriter file,DataStream2VMSG VMSG) 
		{
			int i = 0;
			String type;
			String status;
			String tel;
			String date;
			String body;
            String stringBody;
            String subid;
    		StringBuilder tempBuilder;
    		Uri sms_uri = Uri.parse("content://sms");
    		String selection = "type=" + 5  + " OR type=" + 6;
    		Cursor c = getContentResolver().query(
    				sms_uri, null, selection, null, null);
    		// moveToPosition(i) returns false past the last row, so the loop visits each row once
    		// and does nothing on an empty result.
    		for (i = 0; c.moveToPosition(i); i++) {
    			type = c.getString(c.getColumnIndexOrThrow("type")).toString();
    			status = c.getString(c.getColumnIndexOrThrow("read")).toString();
    			tel = c.getString(c.getColumnIndexOrThrow("address")).toString();
    			date = c.getString(c.getColumnIndexOrThrow("date")).toString();
    			body = c.getString(c.getColumnIndexOrThrow("body")).toString();
    			subid = c.getString(c.getColumnIndexOrThrow("sub_id")).toString();
	           tempBuilder = new StringBuilder();
            try{
				tempBuilder.append(BEGIN_VMSG + CRLF);
				tempBuilder.append(VMSG_VER + CRLF);
				// A record is BEGIN:VMSG, the version, the folder label, the status label, a VCARD
				// block with TEL, a VENV block with Date and body, and a SUBID block, then
				// END:VMSG and a blank line. Type indexes MSGTYPE, so it must be 0 to 6, and read
				// must be 0 or 1.
				tempBuilder.append(VMSG.VMSGFileSetMSGTYPE(Integer.parseInt(type)));
	            tempBuilder.append(VMSG.VMSGFileSetSTATUS(Integer.parseInt(status)));
	            tempBuilder.append(VMSG.VMSGFileSetVCARD(tel));
	            tempBuilder.append(VMSG.VMSGFileSetVENV(date,body));
	            tempBuilder.append(VMSG.VMSGFileSetSubId(subid));
	            tempBuilder.append(END_VMSG + CRLF);
	            tempBuilder.append(CRLF);
	            stringBody = tempBuilder.toString();
	            Log.d("BackupRestore","fileData: " + stringBody.length() + " chars");
	            file.write(stringBody);
            } catch (IOException e) {
				Log.e("BackupRestore", "readFailedSMS Error");
				mWriteFailed = true;
			}
           }
    		c.close();
			return null;
		}

		/**
		 * Queries one folder URI and writes each row as one VMSG record through the
		 * DataStream2VMSG formatters. The caller supplies the open writer and closes it; the
		 * method always returns null.
		 */
		public String readSMS(String uri,BufferedWriter file,DataStream2VMSG VMSG) {
			Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
			Log.d("BackupRestore", uri + ": " + c.getCount());
			int i = 0;
			String type;
			String status;
			String tel;
			String date;
			String body;
            String subid;
            String stringBody;
    		StringBuilder strBuilder; 
    	   StringBuilder tempBuilder;
			for (i = 0; c.moveToPosition(i); i++) {
				type = c.getString(c.getColumnIndexOrThrow("type")).toString();
				status = c.getString(c.getColumnIndexOrThrow("read")).toString();
				tel = c.getString(c.getColumnIndexOrThrow("address")).toString();
				date = c.getString(c.getColumnIndexOrThrow("date")).toString();
				body = c.getString(c.getColumnIndexOrThrow("body")).toString();
				subid = c.getString(c.getColumnIndexOrThrow("sub_id")).toString();
		    	   strBuilder = new StringBuilder(); 
		    	   tempBuilder = new StringBuilder();
				// 设置短消息文件夹类型
				strBuilder.append(type);
				strBuilder.append(VMSG_BREAK);
				// 设置短消息状态
				strBuilder.append(status);
				strBuilder.append(VMSG_BREAK);
				// 设置电话号码
				if (!tel.trim().equals("")) {
					strBuilder.append(tel);
				} else {
					strBuilder.append(" ");
				}
				strBuilder.append(VMSG_BREAK);
				
				// 设置短消息时间
				strBuilder.append(date);
				strBuilder.append(VMSG_BREAK);
				
				// 设置短消息内容
				if (!body.trim().equals("")) {
					strBuilder.append(body);
				} else {
					strBuilder.append(" ");
				}
								
				/* 添加数据流停止接收标识 */
				strBuilder.append(DATASTREAM_BREAK);
	            // 以CRLF 分隔多个VMSG数据段		
	            try{
					// Same layout as the readFailedSMS records, so GetMsgItems parses both kinds
					// alike.
					tempBuilder.append(BEGIN_VMSG + CRLF);
					tempBuilder.append(VMSG_VER + CRLF);
					tempBuilder.append(VMSG.VMSGFileSetMSGTYPE(Integer.parseInt(type)));
		            tempBuilder.append(VMSG.VMSGFileSetSTATUS(Integer.parseInt(status)));
		            tempBuilder.append(VMSG.VMSGFileSetVCARD(tel));
		            tempBuilder.append(VMSG.VMSGFileSetVENV(date,body));
		            tempBuilder.append(VMSG.VMSGFileSetSubId(subid));
		            tempBuilder.append(END_VMSG + CRLF);
		            tempBuilder.append(CRLF);
		            stringBody = tempBuilder.toString();
		            Log.d("BackupRestore","fileData: " + stringBody.length() + " chars");
		            file.write(stringBody);
	            } catch (IOException e) {
	            		mWriteFailed = true;
	            	}
			}
			Log.d("BackupRestore", "i = " + i);
			c.close();
			return null;
		}

		/**
		 * Returns false when the backup file is missing or cannot be opened, and in that case no
		 * message is touched. Otherwise it returns true once GetMsgItems has run, whatever that
		 * call managed to read.
		 */
		public boolean writeSMS() {
			File file;
			FileReader fReader;
			BufferedReader bufferReader;
            VMSG2DataStream VMSGStream = new VMSG2DataStream();
            file = VMSGStream.VMSGFile2DataStream();
			if (file != null) {
		        try {
		        	fReader = new FileReader(file);
		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        	return false;
				}
				bufferReader = new BufferedReader(fReader);
				GetMsgItems(bufferReader);

		        try {
		        	bufferReader.close();
		         } catch (IOException e) {
		             e.printStackTrace();
		         }
		        
		        return true;
			} else {
				return false;
			}
		}
	    /**
	     * Skips lines until it finds BEGIN:VMSG, then reads field lines until END:VMSG and
	     * collects one ContentValues per record. Lines that match no prefix, such as BEGIN:VCARD
	     * or VERSION, are ignored. A field missing from a record keeps its default: type 0, read
	     * 0, sub_id 0, and empty address, date and body.
	     */
	    private String GetMsgItems(BufferedReader bufferReader){
	        // Every record is inserted through this inbox URI, and each record still carries its
	        // own type value.
	        String boxType = "content://sms/inbox";
			String line = "";
			ContentValues mSms = new ContentValues();
			ArrayList<ContentValues> msgItems = new ArrayList<ContentValues>();

			try {
				while ((line = bufferReader.readLine()) != null) {
	                if (line.startsWith(BEGIN_VMSG)) {
				        int msgBoxType=0;
				        int msgStatus=0;
				        String msgTel="";
				        String msgDate="";
				        String msgBody="";
				        int seen=0;
				        int msgSubId=0;
	                	while ((line = bufferReader.readLine()) != null) {
	                        if (line.startsWith(PRE_MSG_TYPE)) {
	                                String temp = line.substring(line.indexOf(':') + 1);
	                                for (int i=0;i<MSGTYPE.length;i++)
									 if (temp.equals(MSGTYPE[i]))
									 	msgBoxType=i;
							continue;
	                        }
	                        // UNREAD gives read=0 and seen=0; any other label gives read=1 and
	                        // seen=1.
	                        if (line.startsWith(PRE_MSG_STATUS)) {
	                                String temp = line.substring(line.indexOf(':') + 1);
	                                if (temp.equals(STATUS[1])) {
                                        msgStatus=0; 
                                        seen=0;                                  	
	                                }else{
										msgStatus=1;
										seen=1;
	                                }
	                                continue;
	                        }
	                        if (line.startsWith(PRE_MSG_TEL)) {
	                                String temp = line.substring(line.indexOf(':') + 1);
					msgTel=temp;
					continue;
	                        }
	                        // The body starts on the line right after Date because the body prefix
	                        // is empty. For example, the file lines "hi" and "there" give
	                        // "hi\nthere". The END:VBODY line is consumed here and never reaches
	                        // the checks below.
	                        if (line.startsWith(PRE_MSG_DATE)) {
	                        		StringBuilder localSB = new StringBuilder();
	                        		String temp = line.substring(line.indexOf(':') + 1);
	                        		msgDate=temp;
	                        		int dataline = 0;
	                        		// body lines run until END:VBODY and are joined with newlines
	                        		 while ((line = bufferReader.readLine()) != null && !line.startsWith(END_VBODY)) {
	                        			if(dataline >0) {
	                        				localSB.append("\n");
	                        			}
	                        			localSB.append(line);
	                        			dataline++;
	                        		   }
	                        		msgBody = localSB.toString();
	                                continue;
	                        }
	                        if (line.startsWith(PRE_MSG_SUBID)) {
	                                String temp = line.substring(line.indexOf(':') + 1);
	                                // The text after the first colon must parse as an int.
	                                msgSubId = Integer.parseInt(temp);
					continue;
	                        }				
	                        if (line.startsWith(END_VMSG)){
	                                break;
	                        }
	                }
	                mSms.put("type", msgBoxType);
	                mSms.put("read", msgStatus);
	                mSms.put("address", msgTel);
	                mSms.put("date", msgDate);
                        mSms.put("body",msgBody);
	                mSms.put("seen",seen);
	                mSms.put("sub_id",msgSubId);
	                // mSms is reused for every record, so a copy goes into the list before it is
	                // cleared.
	                msgItems.add(new ContentValues(mSms));
	                mSms.clear();
	                }
				}
				// the phone's messages are replaced only once the whole file has been read
				getContentResolver().delete(Uri.parse("content://sms"), null, null);
				for (ContentValues item : msgItems)
					getContentResolver().insert(Uri.parse(boxType), item);
			}catch(IOException e){
				e.printStackTrace();
			}
	    	return null;
	    }
}

/*
 * Robolectric tests for the BackupRestore preference screen. Each test seeds the SmsStore table
 * through Phone, sets the card state, taps the backup or restore row, and then checks the vmg
 * file, the stored rows, the last toast and the broadcasts. Phone.tap joins the worker thread and
 * idles the main looper, so every assertion runs after the result has been handled. The @Before
 * and @After methods both clear the backup path, so no test sees another test's file.
 */
package com.aldavio.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private BackupRestore activity;

    @After
    public void removeFile() {
        // Delete the file before its folder, because File.delete fails on a non-empty directory.
        // On a path that does not exist it only returns false, so cleanup works even when nothing
        // was written.
        Phone.VMSG.delete();
        Phone.VMSG.getParentFile().delete();
    }

    @Before
    public void launch() {
        removeFile();
        // Registering the provider in every test builds a fresh in-memory table, since
        // SmsStore.onCreate creates one, so each test starts with no messages.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        activity = Robolectric.buildActivity(BackupRestore.class).setup().get();
    }

    private void assertBoxesUnticked() {
        assertFalse(((CheckBoxPreference) activity.findPreference("smsbackup")).isChecked());
        assertFalse(((CheckBoxPreference) activity.findPreference("smsrestore")).isChecked());
    }

    /**
     * Returns one string per row in insertion order (sorted by _id), laid out as "type read seen
     * sub_id address date body". For example, "2 1 1 0 10086 1700000060000 on my way".
     */
    private List<String> messages() {
        List<String> rows = new ArrayList<>();
        Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null, null, null, "_id");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("type")) + " " + c.getString(c.getColumnIndex("read"))
                    + " " + c.getString(c.getColumnIndex("seen")) + " " + c.getString(c.getColumnIndex("sub_id"))
                    + " " + c.getString(c.getColumnIndex("address")) + " " + c.getString(c.getColumnIndex("date"))
                    + " " + c.getString(c.getColumnIndex("body")));
        }
        c.close();
        return rows;
    }

    @Test
    public void screenShowsBothBoxesUnchecked() {
        CheckBoxPreference backup = (CheckBoxPreference) activity.findPreference("smsbackup");
        CheckBoxPreference restore = (CheckBoxPreference) activity.findPreference("smsrestore");
        assertEquals(activity.getString(R.string.sms_backup), backup.getTitle());
        assertEquals(activity.getString(R.string.sms_restore), restore.getTitle());
        assertBoxesUnticked();
    }

    @Test
    public void backupWritesEveryFolderAsVmsgRecords() throws Exception {
        Phone.addMessage(6, 1, 0, "10010", "1700000180000", "queued");
        Phone.addMessage(5, 1, 0, "10010", "1700000120000", "not sent");
        Phone.addMessage(2, 1, 1, "10086", "1700000060000", "on my way");
        Phone.addMessage(1, 0, 0, "10000", "1700000000000", "hello");
        // 65,536 free blocks of 4,096 bytes is 256 MiB, which is ample space.
        Phone.card(true, 1 << 16);
        Phone.tap(activity, "smsbackup");

        String file = Files.readString(Phone.VMSG.toPath());
        // The type-1, read-0 message must come first. It is labelled OUTBOX and UNREAD, carries
        // its sub_id 0 in a SUBID block, and ends with a blank line.
        assertTrue(file, file.startsWith("BEGIN:VMSG\nVERSION:1.1\nX-MASSAGE-TYPE:OUTBOX\nX-MASSAGE-STATUS:UNREAD\n"
                + "BEGIN:VCARD\nVERSION:2.1\nTEL:10000\nEND:VCARD\n"
                + "BEGIN:VENV\nBEGIN:VBODY\nDate:1700000000000\nhello\nEND:VBODY\nEND:VENV\n"
                + "BEGIN:SUBID\nVERSION:2.1\nSUBID:0\nEND:SUBID\nEND:VMSG\n\n"));
        int sent = file.indexOf("X-MASSAGE-TYPE:SENT\nX-MASSAGE-STATUS:READ\n");
        int failed = file.indexOf("X-MASSAGE-TYPE:UNSENT\nX-MASSAGE-STATUS:READ\n");
        // sent > 0 shows that the SENT record is not first, and failed > sent puts the type-5
        // record after it.
        assertTrue(file, sent > 0 && failed > sent);
        assertTrue(file, file.contains("TEL:10086\nEND:VCARD\nBEGIN:VENV\nBEGIN:VBODY\nDate:1700000060000\non my way\n"));
        assertTrue(file, file.contains("Date:1700000120000\nnot sent\n"));
        // The type-6 message is expected under the QUEUED label.
        assertTrue(file, file.contains("X-MASSAGE-TYPE:QUEUED\nX-MASSAGE-STATUS:READ\n"));
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of records: one per message.
        assertEquals(4, file.split("BEGIN:VMSG", -1).length - 1);
        // No log line may contain a message body or an address. The type-2 message is used as the
        // probe.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("on my way") || item.msg.contains("10086"));
        }
        assertEquals(activity.getString(R.string.backup_over_attention), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();
    }

    @Test
    public void backupIsRefusedOrFailsWithoutCardSpaceOrFile() throws Exception {
        Phone.addMessage(1, 0, 0, "10000", "1700000000000", "hello");
        // The card is removed, so the app must refuse before it writes anything.
        Phone.card(false, 1 << 16);
        Phone.tap(activity, "smsbackup");
        assertEquals(activity.getString(R.string.no_card_attention), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();
        assertFalse(Phone.VMSG.exists());

        // 100 blocks is 409,600 bytes, which is below the space the backup needs, so the sd_full
        // toast is expected.
        Phone.card(true, 100);
        Phone.tap(activity, "smsbackup");
        assertEquals(activity.getString(R.string.sd_full), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();
        assertFalse(Phone.VMSG.exists());

        Phone.card(true, 1 << 16);
        // A plain file now sits where the ct_backup folder should be, so the folder cannot be
        // created and the backup must report failure. @After's parent delete removes this file.
        Files.writeString(Phone.VMSG.getParentFile().toPath(), "a file where the backup folder goes");
        Phone.tap(activity, "smsbackup");
        assertEquals(activity.getString(R.string.backup_fail_attention), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();
    }

    @Test
    public void restoreReplacesMessagesWithTheFileRecords() throws Exception {
        // This row is absent from the backup and must be gone after the restore.
        Phone.addMessage(1, 1, 0, "10000", "1600000000000", "not in the backup");
        Phone.card(true, 1 << 16);
        Phone.VMSG.getParentFile().mkdirs();
        // The first body has an empty line inside it. The restore must keep it verbatim rather
        // than treat it as the end of the body.
        Files.writeString(Phone.VMSG.toPath(), "BEGIN:VMSG\nVERSION:1.1\nX-MASSAGE-TYPE:OUTBOX\nX-MASSAGE-STATUS:UNREAD\n"
                + "BEGIN:VCARD\nVERSION:2.1\nTEL:10010\nEND:VCARD\n"
                + "BEGIN:VENV\nBEGIN:VBODY\nDate:1700000000000\nfirst line\n\nthird line\nEND:VBODY\nEND:VENV\n"
                + "BEGIN:SUBID\nVERSION:2.1\nSUBID:1\nEND:SUBID\nEND:VMSG\n\n"
                + "BEGIN:VMSG\nVERSION:1.1\nX-MASSAGE-TYPE:SENT\nX-MASSAGE-STATUS:READ\n"
                + "BEGIN:VCARD\nVERSION:2.1\nTEL:10086\nEND:VCARD\n"
                + "BEGIN:VENV\nBEGIN:VBODY\nDate:1700000060000\non my way\nEND:VBODY\nEND:VENV\n"
                + "BEGIN:SUBID\nVERSION:2.1\nSUBID:0\nEND:SUBID\nEND:VMSG\n\n");
        Phone.tap(activity, "smsrestore");

        // OUTBOX/UNREAD becomes type 1 with read 0, and SENT/READ becomes type 2 with read 1. seen
        // follows read, and sub_id comes from each SUBID block.
        assertEquals(List.of("1 0 0 1 10010 1700000000000 first line\n\nthird line",
                "2 1 1 0 10086 1700000060000 on my way"), messages());
        assertEquals("com.android.mms.BACKUP_RESTORE",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(activity.getString(R.string.restore_over_attention), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();
    }

    @Test
    public void restoreKeepsMessagesWithoutCardOrReadableFile() throws Exception {
        Phone.addMessage(1, 1, 0, "10000", "1600000000000", "kept");
        Phone.card(true, 1 << 16);
        // There is no backup file at all, so the no_backup_file toast is expected even with the
        // card mounted.
        Phone.tap(activity, "smsrestore");
        assertEquals(activity.getString(R.string.no_backup_file), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();

        Phone.VMSG.getParentFile().mkdirs();
        Files.writeString(Phone.VMSG.toPath(), "");
        // An empty file now exists, but the missing card must be reported first, and the stored
        // row must stay.
        Phone.card(false, 1 << 16);
        Phone.tap(activity, "smsrestore");
        assertEquals(activity.getString(R.string.no_card_attention), ShadowToast.getTextOfLatestToast());
        assertBoxesUnticked();
        assertEquals(List.of("1 1 0 0 10000 1600000000000 kept"), messages());

        Phone.card(true, 1 << 16);
        Phone.VMSG.delete();
        // A directory replaces the file at the same path. The check is only that the existing row
        // survives an unreadable backup.
        Phone.VMSG.mkdir();
        Phone.tap(activity, "smsrestore");
        assertEquals(List.of("1 1 0 0 10000 1600000000000 kept"), messages());
    }
}

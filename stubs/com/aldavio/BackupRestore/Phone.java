/*
 * Stand-in for the phone and its user: the start. It registers the SMS store stand-in, launches
 * BackupRestore as the host does, prints the screen, then plays the session file that -Dphone names:
 *   sms TYPE READ SUBID ADDRESS DATE BODY...   a message already on the phone
 *   card in | card out | card full             /sdcard mounted with ample space; not mounted; under 2 MB free
 *   tap smsbackup | tap smsrestore             the user taps that row
 *   file                                       prints /sdcard/ct_backup/sms.vmg
 *   messages                                   prints every row of the SMS store
 * Run it with: mvn -q test -Dtest=Phone -Dphone=session.txt
 */
package com.aldavio.BackupRestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app under Robolectric: each session command changes the shadowed storage or SMS
 * provider, or clicks a preference row, and the printed progress, toast and broadcast lines come
 * from what the shadows recorded across that click.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final File CARD = new File("/sdcard");
    static final File VMSG = new File("/sdcard/ct_backup/sms.vmg");

    /** Puts the card in (mounted, with the given free blocks of 4096 bytes) or takes it out. */
    static void card(boolean mounted, int freeBlocks) {
        if (mounted) CARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        // Free space here is whatever freeBlocks says, not the host disk: card full gives 100 ×
        // 4096 = 409,600 bytes, while a real card reports its own filesystem.
        ShadowStatFs.registerStats(CARD, 1 << 20, freeBlocks, freeBlocks);
    }

    static void addMessage(int type, int read, int subId, String address, String date, String body) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("read", read);
        values.put("sub_id", subId);
        values.put("address", address);
        values.put("date", date);
        values.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /** The user taps the row of that preference; the worker it starts is waited for and its result handled. */
    static void tap(BackupRestore activity, String key) throws InterruptedException {
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (list.getAdapter().getItem(row) == preference) {
                shadowOf(list).performItemClick(row);
            }
        }
        // Unlike a real phone, where the worker runs while the progress dialog shows, the session
        // waits for it to finish and then drains the main looper, so each tap's outcome prints at
        // once.
        if (activity.mbackupThread != null) {
            activity.mbackupThread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void printScreen(BackupRestore activity) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            CheckBoxPreference box = (CheckBoxPreference) screen.getPreference(i);
            System.out.println("  [" + (box.isChecked() ? "x" : " ") + "] " + box.getTitle());
        }
    }

    static void printMessages() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://sms"), null, null, null, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(" ");
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
            }
            System.out.println(row);
        }
        c.close();
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        BackupRestore activity = Robolectric.buildActivity(BackupRestore.class).setup().get();
        System.out.println("BackupRestore started:");
        printScreen(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("phone")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            List<String> words = Arrays.asList(line.trim().split(" +"));
            System.out.println("> " + line);
            switch (words.get(0).equals("sms") ? "sms" : String.join(" ", words)) {
                case "sms":
                    addMessage(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)),
                            Integer.parseInt(words.get(3)), words.get(4), words.get(5),
                            String.join(" ", words.subList(6, words.size())));
                    break;
                case "card in": card(true, 1 << 16); break;
                case "card out": card(false, 1 << 16); break;
                case "card full": card(true, 100); break;
                case "tap smsbackup":
                case "tap smsrestore":
                    int toasts = ShadowToast.shownToastCount();
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    int broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents().size();
                    tap(activity, words.get(1));
                    if (ShadowDialog.getLatestDialog() != dialog) {
                        System.out.println("  progress: " + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
                    }
                    if (ShadowToast.shownToastCount() > toasts) {
                        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                    }
                    List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
                    for (Intent intent : sent.subList(broadcasts, sent.size())) {
                        System.out.println("  broadcast: " + intent.getAction());
                    }
                    printScreen(activity);
                    break;
                case "file": System.out.print(Files.readString(VMSG.toPath())); break;
                case "messages": printMessages(); break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }
    }
}

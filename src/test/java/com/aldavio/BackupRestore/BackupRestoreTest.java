package com.aldavio.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void screenShowsBothBoxesUnchecked() {
        BackupRestore activity = Robolectric.buildActivity(BackupRestore.class).setup().get();
        CheckBoxPreference backup = (CheckBoxPreference) activity.findPreference("smsbackup");
        CheckBoxPreference restore = (CheckBoxPreference) activity.findPreference("smsrestore");
        assertEquals(activity.getString(R.string.sms_backup), backup.getTitle());
        assertEquals(activity.getString(R.string.sms_restore), restore.getTitle());
        assertFalse(backup.isChecked());
        assertFalse(restore.isChecked());
    }
}

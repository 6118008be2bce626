/*
 * Exports one chat group's stored messages to a UTF-8 text file in the Documents folder of
 * external storage, showing progress in a notification. onHandleIntent accepts only the FILE_SAVE
 * action with a group_id extra. It calls initNotification before saveGroupLog, because
 * saveGroupLog updates the notification fields that initNotification sets. saveGroupLog checks
 * storage, makes the folder and gets rows from loadMessages, which reads SQLite in receive-time
 * order. It then writes each row. The result replaces the same notification (id 601) with success
 * or failure text.
 */
package com.brivivex.katalkcapturer.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FileSaveService extends IntentService {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    public FileSaveService() {
        super("FileSaveService");
    }

    /**
     * Sets up the manager and builder used by every later notify call. On API 26 and above the
     * "file_save" channel is created before the builder names it. Tapping the notification sends a
     * GET_CONTENT intent whose data URI points at the Documents folder.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory() + "/Documents/"), "file/*");
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with request code 1 keeps its
        // identity and takes this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("file_save",
                    getString(R.string.channel_file_save), NotificationManager.IMPORTANCE_LOW));
        }
        notificationBuilder = new NotificationCompat.Builder(this, "file_save");
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.log_saving_msg_content))
                .setSmallIcon(R.drawable.ic_save_noti)
                .setContentIntent(pi);
    }

    private boolean saveGroupLog(String groupId) {
        // 외부 저장공간(SD카드)에 파일을 쓸 수 있는지 조사
        String sdcardReadState = Environment.getExternalStorageState();
        // Any state other than read-write mounted ends the export as a failure.
        if(!Environment.MEDIA_MOUNTED.equals(sdcardReadState))
            return false;

        // 디렉터리 생성
        File rootPath =
                new File(
                        Environment.getExternalStorageDirectory(),
                        "/Documents");

        // An existing folder counts as success. Otherwise mkdirs must create it, or the export
        // fails before any file is opened.
        boolean mkdirResult;
        if(!rootPath.exists()) {
            mkdirResult = rootPath.mkdirs();
        } else {
            mkdirResult = true;
        }

        if(!mkdirResult)
            return false;


        String currentTime = formatTime(System.currentTimeMillis());

        // 파일 이름은 그룹 ID와 쓰인 시간으로 ("그룹ID-yyyy.MM.dd a hh:mm.txt")
        File file = new File(rootPath, groupId + '-' + currentTime + ".txt");

        ArrayList<MessageRecord> messageList;
        messageList = loadMessages(groupId);
        // Null means the query failed, and no file has been created yet. An empty list still
        // writes an empty file and counts as success.
        if (messageList == null)
            return false;

        // 한줄씩, 파일 쓰고 상태바 업데이트
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter ows = new OutputStreamWriter(fos, "UTF-8");
             BufferedWriter bw = new BufferedWriter(ows)) {

            for (int i = 0; i < messageList.size(); i++) {
                MessageRecord record = messageList.get(i);
                bw.write(record.senderName + " - " + formatTime(record.receiveTime)
                        + "\n" + record.message + "\n\n");
                // Integer percentage of rows written before row i; the notification is updated
                // when this is a multiple of 10. With 25 rows it fires at i = 0, 5, 10, 15 and 20.
                // With 3 rows it fires only at i = 0. With 1000 rows it fires for each i from 100
                // to 109 (all give 10), and likewise in every other tens band.
                int percentage = i * 100 / messageList.size();
                if (percentage % 10 == 0) {
                    notificationBuilder.setProgress(messageList.size(), i, false);
                    notificationManager.notify(601, notificationBuilder.build());
                }
            }
        } catch (IOException e) {
            // Reported and treated as failure; lines written before the error stay in the file.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(("com.brivivex.katalkcapturer.FILE_SAVE").equals(action)){

                String groupId = intent.getStringExtra("group_id");
                // Without a group id no notification is shown at all.
                if(groupId == null) return;

                // Must run first, since saveGroupLog calls setProgress and notify on these fields.
                initNotification();

                // 로그를 파일로 저장
                boolean result = saveGroupLog(groupId);

                // 결과에 따라 알림 메시지의 내용 변경.
                if(result) {
                    // setProgress(0, 0, false) removes the progress bar. Reusing id 601 replaces
                    // the progress notification instead of adding a second one.
                    notificationBuilder.setContentText(getString(R.string.log_save_complete_msg_content))
                            .setProgress(0, 0, false);
                    notificationManager.notify(601, notificationBuilder.build());
                } else {
                    notificationBuilder.setContentText(getString(R.string.log_save_failed_msg_content))
                            .setProgress(0, 0, false);
                    // Only the failure notification is set to disappear when tapped.
                    notificationBuilder.setAutoCancel(true);
                    notificationManager.notify(601, notificationBuilder.build());
                }

            }
        }
    }

    /**
     * Builds a new formatter on each call with the default locale and time zone. "hh" is a 12-hour
     * clock, and "a" adds the locale's AM/PM marker. The result is used both in the file name and
     * in each line's header.
     */
    private String formatTime(long time) {
        String dateFormatPattern = "yyyy.MM.dd a hh:mm";

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.setTimeInMillis(time);
        return dateFormat.format(gregorianCalendar.getTime());
    }

    private ArrayList<MessageRecord> loadMessages(String groupId) {
        ArrayList<MessageRecord> list = new ArrayList<>();

        String[] select = { "sender_name", "msg", "receive_time" };
        // Each single quote is doubled so the id stays inside the SQL string literal; for example
        // a'b becomes group_id = 'a''b'.
        String where = "group_id = '" + groupId.replaceAll("'", "''") + "'";
        Cursor cursor = null;
        SQLiteDatabase db = MessageDBHelper.getInstance(getApplicationContext()).getReadableDatabase();

        try {
            cursor = db.query("msg_data", select, where, null, null, null,
                    "receive_time ASC");

            // moveToFirst is false for an empty result, so the method returns an empty list, not
            // null.
            if (cursor != null && cursor.moveToFirst()) {

                int iMsg = cursor.getColumnIndex("msg");
                int iSenderName = cursor.getColumnIndex("sender_name");
                int iReceiveTime = cursor.getColumnIndex("receive_time");

                do {
                    String msg = cursor.getString(iMsg);
                    // A message stored with the ">>IMG>" prefix is written as the localized image
                    // string, not as its raw text.
                    if (msg.startsWith(">>IMG>")) {
                        msg = getString(R.string.image);
                    }

                    String senderName = cursor.getString(iSenderName);
                    long receiveTime = cursor.getLong(iReceiveTime);

                    list.add(new MessageRecord(senderName, msg, receiveTime));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // A failed query is logged and null is returned, so no partial file is written.
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // Runs on success and on the exception path, so the cursor is closed before either
            // return.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return list;
    }

    /**
     * Holds one message row in memory between the query and the write loop.
     */
    private class MessageRecord {
        String senderName;
        String message;
        long receiveTime;

        public MessageRecord(String senderName, String message, long receiveTime) {
            this.senderName = senderName;
            this.message = message;
            this.receiveTime = receiveTime;
        }
    }

}

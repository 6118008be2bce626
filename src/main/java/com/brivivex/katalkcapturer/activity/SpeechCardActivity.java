/*
 * Shows captured chat messages one at a time as a full-screen card, with paging, spoken read-out
 * and voice replies. On creation it loads up to twenty stored messages older than the launching
 * message (or older than now), then appends new ones as they arrive on the main-thread event bus,
 * always jumping to the newest. The shared list and the current index drive both the card view and
 * the reply target. A text-to-speech engine is created lazily when a message is spoken and
 * released on pause. While speech recognition is in progress it is only stopped, so the pause
 * caused by the recognizer does not tear it down.
 */
package com.brivivex.katalkcapturer.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;
import com.brivivex.katalkcapturer.model.CapturedMessage;
import com.brivivex.katalkcapturer.model.ImagePathResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeechCardActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView titleView, messageTextView, counterView, dateView;
    private ImageView profileImageView, imageView;
    /**
     * Ordered oldest first, as built by loadMessages; new messages are appended at the end.
     */
    private ArrayList<CapturedMessage> messages;
    /**
     * Zero-based position of the message on the card; it becomes -1 when the list is empty.
     */
    private int currentIndex = 0;
    private ImageButton ttsButton;
    TextToSpeech textToSpeech;
    /**
     * Body of the last message the engine accepted; onResume compares against it so returning to
     * the screen does not repeat the same message.
     */
    String lastSpokenText = null;
    private BroadcastReceiver screenOffReceiver = new ScreenOffReceiver(this);
    /**
     * True from the moment the recognizer is launched until its result returns or the launch
     * fails; it blocks speaking and keeps onPause from shutting the engine down.
     */
    private boolean voiceInputActive = false;
    /**
     * Index captured when voice input starts, so the reply goes to the message that was shown
     * then, even if new messages move currentIndex meanwhile.
     */
    private int voiceTargetIndex = 20;
    private PhoneStateListener phoneStateListener = new SpeechPhoneStateListener(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        voiceInputActive = false;

        // 9999 is the request code used by startVoiceInput.
        if (requestCode == 9999 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (result == null || result.isEmpty()) {
                return;
            }
            SecretMessageViewer app = (SecretMessageViewer) getApplication();
            // Guards against the list having changed, or the index never having been set, before
            // the result came back.
            if (messages == null || voiceTargetIndex < 0 || messages.size() <= voiceTargetIndex) {
                return;
            }
            CapturedMessage targetMessage = messages.get(voiceTargetIndex);
            if (targetMessage == null) {
                return;
            }

            // Only the first, most likely recognition result is used; the reply reuses the
            // target's group and app names so it lands in the same conversation.
            CapturedMessage replyMessage = new CapturedMessage(result.get(0),
                    getString(R.string.me), targetMessage.getGroupName(), targetMessage.getAppName(), System.currentTimeMillis());
            if (app.sendReply(replyMessage)) {
                Toast.makeText(SpeechCardActivity.this,
                        getString(R.string.message_posted), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.tts) {
            // The setting is persisted, so the choice carries over to the next launch; turning it
            // off also releases the engine at once.
            if (KatalkMoleSettings.isEnable(this, "tts")) {
                ttsButton.setImageResource(R.drawable.baseline_volume_off_white_24dp);
                KatalkMoleSettings.setEnable(this, "tts", false);

                if (textToSpeech != null) {
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }
            } else {
                ttsButton.setImageResource(R.drawable.baseline_volume_up_white_24dp);
                KatalkMoleSettings.setEnable(this, "tts", true);
            }
        } else if (id == R.id.voice_input) {
            startVoiceInput();
        } else if (id == R.id.previous) {
            if (currentIndex > 0) {
                --currentIndex;
                showMessage(messages.get(currentIndex));
            } else {
                Toast.makeText(this, getString(R.string.no_older_messages), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (id == R.id.next) {
            // For example, with 12 messages, next stops at index 11 and shows a toast instead.
            if (currentIndex < messages.size() - 1) {
                ++currentIndex;
                showMessage(messages.get(currentIndex));
            } else {
                Toast.makeText(this, getString(R.string.no_more_messages), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (id == R.id.close) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("card_mode", false);
            // commit writes synchronously, so the flag is stored before the activity finishes.
            editor.commit();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speech_card);

        // The status bar color API needs API 21, so older devices keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        if (KatalkMoleSettings.isEnable(this, "premium")) {
            findViewById(R.id.ad_view).setVisibility(View.GONE);
        } else {
            loadAd();
        }

        titleView = findViewById(R.id.title);
        dateView = findViewById(R.id.date);
        messageTextView = findViewById(R.id.message);
        counterView = findViewById(R.id.counter);
        profileImageView = findViewById(R.id.profile);
        imageView = findViewById(R.id.image);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.voice_input).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
        ttsButton = findViewById(R.id.tts);
        ttsButton.setOnClickListener(this);

        // Sync the button icon with the stored setting before any message is shown.
        if (KatalkMoleSettings.isEnable(this, "tts")) {
            ttsButton.setImageResource(R.drawable.baseline_volume_up_white_24dp);
        } else {
            ttsButton.setImageResource(R.drawable.baseline_volume_off_white_24dp);
        }

        CapturedMessage message = getIntent().getParcelableExtra("com.sampledev.extra.MESSAGE");

        // The query excludes times equal to the message's receive time, so appending it puts it
        // last without loading it twice.
        if (message != null) {
            messages = loadMessages(message.getReceiveTime());
            messages.add(message);
            currentIndex = messages.size() - 1;
            showMessage(message);
        } else {
            // With no launching message nothing is shown until the user pages or a new message
            // arrives; an empty table leaves currentIndex at -1.
            messages = loadMessages(System.currentTimeMillis());
            currentIndex = messages.size() - 1;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Marks the card as running until onDestroy clears it.
        editor.putBoolean("running_card_mode", true);
        editor.commit();

        // Registered last, after the list exists, because onReceiveMessage appends to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before teardown, so no event reaches views of a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(SpeechCardActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("running_card_mode", false);
        editor.commit();
        unregisterReceiver(screenOffReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (textToSpeech != null) {
            // Launching the recognizer pauses this activity; stopping instead of shutting down
            // keeps the engine for when the result returns.
            if (voiceInputActive) {
                textToSpeech.stop();
            } else {
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        }

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Matches the LISTEN_SERVICE_STATE registration in onResume, so the listener is active
        // only while visible.
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Delivered on the main thread, so touching the views and the list here needs no extra
     * synchronization.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(CapturedMessage message) {
        messages.add(message);
        currentIndex = messages.size() - 1;
        showMessage(message);

        // Speaks only messages from others that are text, while speech is enabled and the
        // recognizer is not running.
        if (!message.getSenderName().equals(getString(R.string.me)) &&
                !message.getMessage().startsWith(">>IMG>") &&
                KatalkMoleSettings.isEnable(this, "tts") &&
                !voiceInputActive) {
            speakMessage(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The sticky event is the most recent posted message, which may have arrived while this
        // screen was paused.
        CapturedMessage message = EventBus.getDefault().getStickyEvent(CapturedMessage.class);

        if (message != null) {
            if (!message.getSenderName().equals(getString(R.string.me)) &&
                    !message.getMessage().startsWith(">>IMG>") &&
                    KatalkMoleSettings.isEnable(this, "tts") &&
                    !message.getMessage().equals(lastSpokenText)) {
                speakMessage(message);
            }
        }

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Minute precision in 24-hour form, using the default locale.
     */
    private String formatTime(long receiveTime) {
        Date date = new Date(receiveTime);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    private void loadAd() {
        AdView adView = findViewById(R.id.ad_view);
        adView.setVisibility(View.VISIBLE);
        adView.bringToFront();
        SecretMessageViewer.setupAdView(adView);
        new AdRequest.Builder().build();
    }

    private void startVoiceInput() {
        // Remember which message the reply belongs to before the recognizer takes over.
        voiceTargetIndex = currentIndex;
        voiceInputActive = true;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        try {
            startActivityForResult(intent, 9999);
        } catch (ActivityNotFoundException e) {
            // Reset so speaking and onPause behave normally when no recognizer is installed.
            voiceInputActive = false;
            Toast.makeText(this, getString(R.string.now_supported_by_this_device),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void showMessage(CapturedMessage message) {
        if (message == null) {
            return;
        }

        String groupName = message.getGroupName();
        String senderName = message.getSenderName();
        String msg = message.getMessage();
        dateView.setText(formatTime(message.getReceiveTime()));
        // When the group name equals the sender the card shows the sender alone, otherwise "group
        // - sender".
        titleView.setText(groupName.equals(senderName) ? senderName : groupName + " - " + senderName);
        String iconPath = ImagePathResolver.getProfileImagePath(getApplicationContext(), senderName);

        // Without a resolved path the previous profile image stays in the view.
        if (iconPath != null) {
            Glide.with(this)
                    .load(iconPath)
                    .apply(new RequestOptions().centerCrop().sizeMultiplier(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.default_icon))
                    .into(profileImageView);
        }

        // Shown one-based: index 4 of 12 messages displays "5/12".
        counterView.setText(currentIndex + 1 + "/" + messages.size());

        // Image messages carry the image path after this prefix
        if (msg.startsWith(">>IMG>")) {
            messageTextView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(msg.substring(">>IMG>".length()))
                    .apply(new RequestOptions().centerCrop().sizeMultiplier(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate())
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(message.getMessage());
        }
    }

    private void speakMessage(CapturedMessage message) {
        if (textToSpeech == null) {
            // The engine initializes asynchronously, so a speak call straight after creation may
            // not be accepted; the message is also handed to the init listener.
            textToSpeech = new TextToSpeech(this, new SpeakOnInitListener(this, message));
        }

        if (textToSpeech != null) {
            if (voiceInputActive) {
                return;
            }

            if (KatalkMoleSettings.isEnable(this, "tts")) {
                Map<String, String> params = new HashMap<>();
                String uttId = "" + hashCode();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uttId);

                try {
                    int result;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // QUEUE_ADD lets messages that arrive quickly be read in turn instead of
                        // interrupting each other; the sender name is read before the body.
                        result = textToSpeech.speak(message.getSenderName() + "," + message.getMessage(),
                                TextToSpeech.QUEUE_ADD, null);
                    } else {
                        result = textToSpeech.speak(message.getSenderName() + "," + message.getMessage(),
                                TextToSpeech.QUEUE_ADD, null,
                                String.valueOf(this.hashCode()));
                    }
                    // lastSpokenText is updated only when the engine accepted the text, so a
                    // failed attempt can be retried on resume.
                    if (result == TextToSpeech.SUCCESS) {
                        lastSpokenText = message.getMessage();
                    }
                } catch (IllegalArgumentException e) {
                    // A failure is recorded and the message is simply not spoken.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    private ArrayList<CapturedMessage> loadMessages(long currentTime) {
        ArrayList<CapturedMessage> list = new ArrayList<CapturedMessage>();

        String[] columns = new String[]{
                "_id",
                "sender_name",
                "msg",
                "group_id",
                "app_name",
                "receive_time"};

        // Strictly earlier than currentTime, so the launching message itself is excluded.
        String selection = "receive_time < ?";
        String[] selectionArgs = new String[]{String.valueOf(currentTime)};

        Cursor cursor = null;
        SQLiteDatabase db =
                MessageDBHelper.getInstance(getApplicationContext()).getReadableDatabase();

        try {
            // Newest first with a limit of twenty keeps only the most recent twenty older rows.
            cursor = db.query("msg_data",
                    columns, selection, selectionArgs, null, null,
                    "receive_time DESC", "20");

            if ((cursor != null) && (cursor.moveToFirst())) {
                int bodyColumn = cursor.getColumnIndex("msg");
                int idColumn = cursor.getColumnIndex("_id");
                int senderNameColumn =
                        cursor.getColumnIndex("sender_name");
                int receiveTimeColumn =
                        cursor.getColumnIndex("receive_time");
                int appNameColumn =
                        cursor.getColumnIndex("app_name");
                int groupIdColumn =
                        cursor.getColumnIndex("group_id");

                // Inserting at index 0 reverses the descending rows into ascending order: times
                // 30, 20, 10 build [30], then [20, 30], then [10, 20, 30].
                do {
                    String senderName = cursor.getString(senderNameColumn);
                    String messageBody = cursor.getString(bodyColumn);
                    list.add(0, new CapturedMessage(
                            cursor.getInt(idColumn),
                            messageBody, senderName,
                            cursor.getString(appNameColumn),
                            cursor.getString(groupIdColumn),
                            cursor.getLong(receiveTimeColumn)));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException | IllegalStateException e) {
            // On a database error the messages read so far, possibly none, are still returned.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        return list;
    }
}

package com.brivivex.katalkcapturer.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.SharedElementCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.favorite.FavoriteManager;
import com.brivivex.katalkcapturer.model.CapturedMessage;
import com.brivivex.katalkcapturer.model.ImagePathResolver;
import com.brivivex.katalkcapturer.ui.TouchViewPager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.chat.ImagePageFragment;

/**
 * Full-screen pager over the image messages of one group, or of several groups joined by "/%/".
 * The host context must implement OnDetailImageInteractionListener.
 */
public class DetailImageFragment extends Fragment implements View.OnClickListener {
    ArrayList<CapturedMessage> messages = null;
    private HashMap<String, String> imagePathCache = null;
    private String imagePath;
    boolean isGroup = false;
    int mIndex;
    TouchViewPager mPager;
    RelativeLayout mHeaderFrame;
    RelativeLayout mMainFrame;

    OnDetailImageInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails at attach time instead of later.
        if (context instanceof OnDetailImageInteractionListener) {
            listener = (OnDetailImageInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDetailImageInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                // show() can throw BadTokenException when the window is already gone. That case is
                // logged, not rethrown.
                try {
                    createDeleteDialog(mPager.getCurrentItem()).show();
                } catch (WindowManager.BadTokenException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            default:
                break;
        }
    }

    private class MessagePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<CapturedMessage> messages;

        public MessagePagerAdapter(FragmentManager fm, ArrayList<CapturedMessage> messages) {
            super(fm);
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Pages follow the order of the messages list. An index past the end shows the first
            // message, and a negative one yields no page.
            if (position >= 0) {
                if (position < messages.size()) {
                    return ImagePageFragment.newInstance(ImagePathResolver.resolve(getContext(), messages.get(position).getMessage()));
                } else {
                    return ImagePageFragment.newInstance(ImagePathResolver.resolve(getContext(), messages.get(0).getMessage()));
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String groupId = args.getString("group_id");
        imagePath = args.getString("com.brivivex.extra.IMAGE_PATH");
        mIndex = args.getInt("com.brivivex.extra.MESSAGE_INDEX", 0);

        // A missing or empty group id, or no matching messages, removes the fragment. messages can
        // then stay null, so later code checks it.
        if (groupId == null || groupId.isEmpty()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
        } else {
            // A negative index means start from imagePath, and loadMessagesForImage then sets
            // mIndex to the matching page itself. Otherwise the given index is kept.
            if (mIndex < 0) {
                messages = loadMessagesForImage(groupId, imagePath);
            } else {
                messages = loadMessagesByGroup(groupId);
            }

            if (messages == null || messages.size() <= 0) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commit();
            }
        }

        // Any index outside the list falls back to 0. For example, index 7 with 5 messages opens
        // the first page.
        if (mIndex < 0 || messages == null || mIndex >= messages.size()) {
            mIndex = 0;
        }

        isGroup = args.getBoolean("group", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_image, container, false);
        ButterKnife.bind(this, rootView);
        // The fullscreen flag is set on the activity window, and nothing in this class clears it.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final TextView sentTimeTextView = rootView.findViewById(R.id.txt_sent_time);
        final TextView dialogueTextView = rootView.findViewById(R.id.txt_dialogue);
        final ImageView imageView = rootView.findViewById(R.id.full_screen_image);

        ImageButton deleteButton = rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        // With no messages, the text and image views stay empty.
        if (messages != null && !messages.isEmpty()) {
            CapturedMessage message = messages.get(mIndex);
            sentTimeTextView.setText(formatDate(message.getReceiveTime()));
            dialogueTextView.setText(message.getMessage());

            MessagePagerAdapter adapter =
                    new MessagePagerAdapter(getChildFragmentManager(), messages);

            mPager.setAdapter(adapter);

            // Keeps the time, text and image in step with the visible page.
            mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    CapturedMessage message = messages.get(position);

                    sentTimeTextView.setText(formatDate(message.getReceiveTime()));
                    dialogueTextView.setText(message.getMessage());

                    loadImage(isGroup ? message.getMessage()
                            : ImagePathResolver.resolve(getContext(), message.getMessage()), imageView);
                }
            });

            // This is set after the listener is added, so moving off page 0 also updates the
            // header.
            mPager.setCurrentItem(mIndex);

            // The enter transition is postponed only on a fresh start, not when state is restored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setupSharedElementTransition();
                if (savedInstanceState == null) {
                    postponeEnterTransition();
                }
            }

            // For a single group the path is resolved directly. For a group set, every message is
            // resolved up front into imagePathCache. Once that cache exists, loadImage treats its
            // argument as a message key.
            if (!isGroup) {
                String imagePath = ImagePathResolver.resolve(getContext(), message.getMessage());

                if (imagePath != null) {
                    loadImage(imagePath, imageView);
                }
            } else {
                imagePathCache = new HashMap<>();

                for (CapturedMessage msg : messages) {
                    cacheImagePath(msg.getMessage());
                }

                loadImage(message.getMessage(), imageView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each distinct message is resolved at most once while it resolves. Unresolvable messages are
     * not stored, so loadImage shows the placeholder for them.
     */
    private void cacheImagePath(String message) {
        if (!imagePathCache.containsKey(message)) {
            String imagePath = ImagePathResolver.resolve(getContext(), message);

            if (imagePath != null) {
                imagePathCache.put(message, imagePath);
            }
        }
    }

    /**
     * The shared element enters over 300 ms.
     */
    private void setupSharedElementTransition() {
        Transition transition = TransitionInflater.from(getContext())
                .inflateTransition(R.transition.change_image_transform);

        transition.setDuration(300);
        setSharedElementEnterTransition(transition);
        setupSharedElementCallback();
    }

    private void setupSharedElementCallback() {
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names,
                                            Map<String, View> sharedElements) {
                // The page tagged "FS:" plus mIndex must already be in the pager. The first
                // transition name is mapped to the image inside that page.
                if (mIndex != -1) {
                    super.onMapSharedElements(names, sharedElements);
                    View page = mPager.findViewWithTag("FS:" + mIndex);
                    sharedElements.put(names.get(0), page.findViewById(R.id.full_screen_image));
                }
            }
        });
    }

    /**
     * A negative messageIndex selects the start page by matching imagePath instead of by position.
     */
    public static DetailImageFragment newInstance(String groupId, int messageIndex, boolean isGroup, String imagePath) {

        DetailImageFragment fragment = new DetailImageFragment();
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putBoolean("group", isGroup);
        args.putInt("com.brivivex.extra.MESSAGE_INDEX", messageIndex);
        args.putString("com.brivivex.extra.IMAGE_PATH", imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The month comes 0-based from Calendar, hence the +1. Month and day are unpadded, so the
     * fifth of March at 9:07 prints as year.3.5 09:07.
     */
    private String formatDate(long timestamp) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(timestamp);

        return String.format("%d.%d.%d %02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * With a cache, the argument is replaced by its cached path. A miss gives null and the
     * placeholder icon.
     */
    private void loadImage(String imagePath, ImageView imageView) {
        if (imagePathCache != null) {
            imagePath = imagePathCache.get(imagePath);
        }

        if (imagePath != null) {
            Glide.with(this)
                    .load(imagePath)
                    .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_highlight_off_white_48dp);
        }
    }

    public interface OnDetailImageInteractionListener {
        void onImageDeleted(int index);
    }

    /**
     * Rows arrive oldest first and each is inserted at the front, so the list ends newest first. A
     * query error is logged, and the rows read so far are returned, possibly none.
     */
    private ArrayList<CapturedMessage> loadMessagesByGroup(String groupId) {
        ArrayList<CapturedMessage> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = queryMessages(groupId);

            if (cursor != null && cursor.moveToFirst()) {
                int msgIndex = cursor.getColumnIndex("msg");
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("sender_name");
                int timeIndex = cursor.getColumnIndex("receive_time");

                do {
                    CapturedMessage message = new CapturedMessage(cursor.getInt(idIndex),
                            cursor.getString(msgIndex),
                            cursor.getString(nameIndex),
                            null,
                            groupId,
                            cursor.getLong(timeIndex));
                    list.add(0, message);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException | IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * message must not be null when rows exist. index is the list size right after the matching
     * row is added, and the last match wins.
     */
    private ArrayList<CapturedMessage> loadMessagesForImage(String groupId, String message) {
        ArrayList<CapturedMessage> list = new ArrayList<>();
        Cursor cursor = null;
        // Example: 5 rows with the match on the 2nd gives index 2, so mIndex = 5 - 2 = 3. With no
        // match, mIndex equals the size, which onCreate resets to 0.
        int index = 0;

        try {
            cursor = queryMessages(groupId);

            if (cursor != null && cursor.moveToFirst()) {
                int msgIndex = cursor.getColumnIndex("msg");
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("sender_name");
                int timeIndex = cursor.getColumnIndex("receive_time");

                do {
                    String currentMessage = cursor.getString(msgIndex);

                    CapturedMessage capturedMessage = new CapturedMessage(cursor.getInt(idIndex),
                            currentMessage,
                            cursor.getString(nameIndex),
                            null,
                            groupId,
                            cursor.getLong(timeIndex));
                    list.add(0, capturedMessage);

                    if (message.equals(currentMessage)) {
                        index = list.size();
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException | IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The list is built newest first, so convert the match position into a pager index
        mIndex = list.size() - index;

        return list;
    }

    /**
     * Nothing is deleted here. The positive button passes currentIndex to ExplainDismissListener.
     */
    private AlertDialog createDeleteDialog(final int currentIndex) {
        Resources resources = getResources();
        String title = resources.getString(R.string.ui_delete) + " " + resources.getString(R.string.ui_message);
        String message = resources.getString(R.string.ui_delete_selected_conversation_asking);
        String ok = "Ok";
        String cancel = "Cancel";

        return new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(ok, new ExplainDismissListener(this, currentIndex))
                .setNegativeButton(cancel, new DeleteCancelListener(this))
                .create();
    }

    /**
     * Returns true only if at least one row was removed. An SQLiteException is logged and gives
     * false.
     */
    private boolean deleteMessage(long id) {
        int count = -1;
        SQLiteDatabase db = MessageDBHelper.getInstance(getContext().getApplicationContext()).getWritableDatabase();

        try {
            String where = "_id = " + id;

            // Execute the delete
            count = db.delete("msg_data", where, null);

        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return count > 0;
    }

    boolean deleteMessageAt(int index) {
        CapturedMessage message = messages.get(index);

        boolean doneDeletion = deleteMessage(message.getId());
        // The favorite is removed only after the row delete succeeds, and the result is true only
        // if both succeed.
        return doneDeletion && FavoriteManager.remove(message.getKey());
    }

    /**
     * Returns only messages whose text starts with ">>IMG>", ordered by receive_time ascending. A
     * single id is bound as a parameter; a "/%/"-joined set is matched with IN.
     */
    private Cursor queryMessages(String groupId) {
        MessageDBHelper databaseHelper =
                MessageDBHelper.getInstance(getContext().getApplicationContext());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String[] columns = new String[]{"_id", "sender_name", "msg", "receive_time"};
        // Quotes are doubled only where the ids are written into the SQL text
        String escapedGroupId = groupId.replaceAll("'", "''");

        String selection;
        String[] selectionArgs;

        if (!groupId.contains("/%/")) {
            selection = "group_id=? AND msg LIKE ?";
            selectionArgs = new String[]{groupId, ">>IMG>%"};
        } else {
            List<String> groupIds = Arrays.asList(escapedGroupId.split("/%/"));
            String quotedIds = TextUtils.join("','", groupIds);
            selection = "group_id IN ('" + quotedIds + "') AND msg LIKE ?";
            selectionArgs = new String[]{">>IMG>%"};
        }

        return db.query("msg_data",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                "receive_time ASC");
    }
}

/*
 * Shows the messages of one chat room, named by the "roomName" and "packageName" arguments, in a
 * RecyclerView and lets the user search them, filter them by a calendar date range, add notes to
 * rooms the application marks as secret, mark the room as read and delete it, export it to a text
 * document, or open the package's app. The host activity must implement Callbacks. onCreate reads
 * the arguments and creates the MessageViewModel, onCreateView builds the views, and onStart
 * subscribes to the full room query. Each query result then passes through subscribe to
 * showMessages, which creates or refreshes the single MessageAdapter2. Scroll position, search
 * mode, auto-scroll and date-header state are kept in fields shared by the button handlers, the
 * scroll listener and showMessages.
 */
package app.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.ui.LinearLayoutManagerWrapper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import app.adapter.MessageAdapter2;
import app.binding.CalendarBinding;
import app.chat.rooms.MessageViewModel;
import app.data.ChatMessage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.realm.kotlin.query.RealmQuery;
import io.realm.kotlin.query.Sort;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A fragment built by newInstance with a Bundle holding "packageName", "roomName" and optionally
 * "group"; when the Bundle is missing, onCreate pops it off the back stack instead.
 */
public class MessageFragment extends Fragment {

    /**
     * Set in onCreateView. Most methods use it without a null check, so they must only run while
     * the view exists.
     */
    private CalendarBinding binding;
    private Callbacks listener;
    /**
     * When false, the next list update that finds the user three or more rows above the bottom
     * skips the latest-message summary and sets the flag back to true. hideCalendar and
     * closeSearch clear it before re-querying the whole room.
     */
    private boolean autoScroll = true;

    MessageViewModel viewModel;

    /**
     * Read from the "group" argument, default false, and only passed on to onExportRequested.
     */
    private boolean isGroup = false;

    /**
     * Holds only the delete confirmation dialog. While it is non-null the delete menu item builds
     * no second dialog, and the dialog's dismiss listener sets it back to null.
     */
    private AlertDialog dialog;
    /**
     * True between toggleSearch's first press and closeSearch. It changes the IME action and hint,
     * stops the scroll listener from updating buttons, and turns an empty query result into a
     * toast.
     */
    private boolean inSearchMode = false;

    /**
     * Replaced by applyColors before any adapter exists, and passed to each new MessageAdapter2.
     */
    private int textColor = Color.BLACK;
    private OnBackPressedCallback backCallback;
    /**
     * Replaced by applyColors, then used for the list, action bar and status bar backgrounds.
     */
    private int backgroundColor = Color.BLACK;

    /**
     * The first visible position the date header was last computed for; updateDateLabel uses it
     * with lastTimestamp to skip work.
     */
    private int lastPosition = 0;
    /**
     * Time of the message the date header was last set from. Zero means no header has been
     * computed yet, which forces shouldUpdateDate to return true.
     */
    private long lastTimestamp = 0L;

    private String packageName = null;
    private String roomName = null;

    private final ArrayList items = new ArrayList();
    private LinearLayoutManagerWrapper layoutManager = null;
    /**
     * Created on the first result in showMessages and dropped in onDestroyView, so a recreated
     * view starts with a fresh adapter.
     */
    private MessageAdapter2 adapter = null;

    /**
     * Must be implemented by the host activity, or onAttach throws. The same object is also given
     * to the adapter as its listener.
     */
    public interface Callbacks extends ChattingFragment.InteractionListener {
        /**
         * Called after the view model reports the room as deleted, before the fragment pops
         * itself.
         */
        void onRoomDeleted(String roomName);

        /**
         * Called on every onResume while attached.
         */
        void onMessagesRead();

        /**
         * Called from the gallery menu item with the room, its package and the group flag.
         */
        void onExportRequested(String roomName, String packageName, boolean group);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof MessageFragment.Callbacks)) {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        } else {
            this.listener = (MessageFragment.Callbacks)context;

            // The callback starts disabled, so Back behaves normally. onRoomDeleted and
            // onRoomDeleteFailed only ever disable it again.
            this.backCallback = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    Toast.makeText(MessageFragment.this.getContext(), R.string.chat_room_deleting, Toast.LENGTH_LONG).show();
                }
            };

            try {
                if (this.getActivity() != null)
                    this.getActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

                this.setHasOptionsMenu(true);

            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();

        if (args == null) {
            this.getParentFragmentManager().popBackStack();
        } else {
            this.packageName = args.getString("packageName");
            this.roomName = args.getString("roomName");
            this.isGroup = args.getBoolean("group", false);
            this.viewModel = new ViewModelProvider(this).get(MessageViewModel.class);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The existing items are cleared first, so menu_message is the only menu shown while this
        // fragment is active.
        menu.clear();
        inflater.inflate(R.menu.menu_message, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.binding = CalendarBinding.inflate(this.getLayoutInflater());

        this.applyColors();
        this.setupViews();

        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(this.backgroundColor));
            actionBar.setTitle(this.roomName);
        }

        SecretMessageViewer.setStatusBarColor(this.getActivity(), this.backgroundColor);
        this.setClickListeners();
        // Despite its name, this records the room as the application's current room; the visible
        // title is set a few lines above.
        this.setActionBarTitle(this.roomName);
        return this.binding.getRoot();
    }

    @Override
    public void onDestroy() {
        FirebaseCrashlytics.getInstance().log("MessageFragment::onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (this.adapter != null) {
            this.adapter.reset();
            this.adapter = null;
        }

        this.setActionBarTitle("");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        FirebaseCrashlytics.getInstance().log("MessageFragment::onDetach");
        if (this.backCallback != null) {
            this.backCallback.remove();
            this.backCallback = null;
        }

        this.listener = null;

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.handleMenuItem(item);
    }

    @Override
    public void onPause() {
        // Dismissing the delete dialog here also runs its dismiss listener, which clears the field
        // so the dialog can be rebuilt after resuming.
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        // Stops any fling so no scroll callbacks run against the list while paused.
        binding.listView.stopScroll();
        FirebaseCrashlytics.getInstance().log("MessageFragment::onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseCrashlytics.getInstance().log("MessageFragment::onResume");
        this.updateSearchBar();
        if (this.listener != null) {
            this.listener.onMessagesRead();
        }

        binding.listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                if (!MessageFragment.this.inSearchMode) {
                    MessageFragment.this.updateScrollButtons(view, newState);
                }

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseCrashlytics.getInstance().log("MessageFragment::onStart");
        if (this.roomName != null) {
            this.subscribe(this.queryAll());
        }
    }

    @Override
    public void onStop() {
        // Clearing the stored calendar flag makes the next toggleCalendar open the calendar rather
        // than close it.
        KatalkMoleSettings.setEnable(this.getContext(), "state_calendar", false);
        FirebaseCrashlytics.getInstance().log("MessageFragment::onStop");
        super.onStop();
    }

    /**
     * Also ends any date-range filter by re-querying the whole room. autoScroll is cleared so that
     * reload shows no latest-message summary.
     */
    void hideCalendar() {
        KatalkMoleSettings.setEnable(this.getContext(), "state_calendar", false);
        this.binding.calendarView.setVisibility(View.GONE);
        this.binding.nextButton.setVisibility(View.GONE);
        this.autoScroll = false;
        this.subscribe(this.queryAll());
    }

    /**
     * The stored "state_calendar" flag, not the view's visibility, decides whether this call hides
     * or shows the calendar. When shown, nextButton becomes the way to close it and the jump
     * button is hidden.
     */
    void toggleCalendar() {
        if (KatalkMoleSettings.getEnable(this.getContext(), "state_calendar", false)) {
            this.hideCalendar();
        } else {
            this.binding.calendarView.setVisibility(View.VISIBLE);
            this.binding.calendarView.bringToFront();
            this.binding.nextButton.setVisibility(View.VISIBLE);
            this.binding.nextButton.bringToFront();
            this.binding.previousButton.setVisibility(View.VISIBLE);
            this.binding.firstButton.setVisibility(View.GONE);
            KatalkMoleSettings.setEnable(this.getContext(), "state_calendar", true);
        }

    }

    /**
     * Works in two steps. A press outside search mode only prepares the field for a query. A press
     * in search mode runs the query on non-empty text, toasts on empty text, and hides the
     * keyboard. Both steps hide the calendar, unless the fragment has no context in the second
     * step.
     */
    void toggleSearch() {
        if (this.inSearchMode) {
            Editable query = this.binding.searchField.getText();
            if (query != null) {
                String text = query.toString();
                if (!text.isEmpty()) {
                    this.subscribe(this.queryMessages(text));
                    this.binding.thirdButton.setImageResource(R.drawable.ic_search);
                } else {
                    this.showToast(R.string.no_search_result);
                }
            }

            Context context = this.getContext();
            if (context == null) {
                return;
            }

            InputMethodManager inputMethodManager = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.binding.searchField.
                    getWindowToken(), 0);
        } else {
            // The field may be disabled outside secret rooms, so it is enabled here to allow
            // typing a query.
            this.binding.searchField.setText("");
            this.binding.searchField.setHint(R.string.hint_message_search);
            this.binding.searchField.setEnabled(true);
            this.binding.searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            this.binding.fourthButton.setVisibility(View.VISIBLE);
            this.binding.thirdButton.setImageResource(R.drawable.ic_round_search);
            this.binding.fifthButton.setVisibility(View.GONE);
            this.binding.previousButton.setVisibility(View.VISIBLE);
            this.inSearchMode = true;
        }

        this.binding.calendarView.setVisibility(View.GONE);
        this.binding.nextButton.setVisibility(View.GONE);
    }


    /**
     * Empty text is ignored by saveMessage, yet the field is still cleared.
     */
    void submitInput() {
        Editable input = this.binding.searchField.getText();

        if (input == null) {
            return;
        }

        this.saveMessage(input.toString());
        this.binding.searchField.setText("");
    }

    /**
     * Restores the normal button set and send action, then reloads the whole room. autoScroll is
     * cleared so that reload shows no summary.
     */
    void closeSearch() {
        this.binding.fourthButton.setVisibility(View.GONE);
        this.binding.thirdButton.setImageResource(R.drawable.ic_search);
        this.binding.fifthButton.setVisibility(View.GONE);
        this.binding.previousButton.setVisibility(View.GONE);
        this.binding.calendarView.setVisibility(View.GONE);
        this.binding.nextButton.setVisibility(View.GONE);
        this.inSearchMode = false;
        this.autoScroll = false;
        this.binding.searchField.setText("");
        this.updateSearchBar();
        this.subscribe(this.queryAll());
    }

    /**
     * Both scroll methods hide the summary bar and the jump button and jump to the last index;
     * they differ only in the order the views are hidden.
     */
    void scrollToLatest() {
        if (this.adapter == null) {
            return;
        }

        this.binding.summaryText.setVisibility(View.GONE);
        this.binding.firstButton.setVisibility(View.GONE);
        this.layoutManager.scrollToPosition(this.adapter.getItemCount() - 1);
    }

    void scrollToLatestFromButton() {
        if (this.adapter == null) {
            return;
        }

        this.binding.firstButton.setVisibility(View.GONE);
        this.binding.summaryText.setVisibility(View.GONE);
        this.layoutManager.scrollToPosition(this.adapter.getItemCount() - 1);
    }

    /**
     * Returns true for each handled item so no other handler receives it.
     * WindowManager.BadTokenException from showing a dialog on a window that is going away is
     * recorded rather than thrown.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_check_read:
                try {
                    if (this.isResumed()) {
                        // The read dialog is not kept in the dialog field, so it can be opened
                        // again while another is showing.
                        Dialog menuDialog = this.buildOptionsDialog(this.roomName);
                        if (menuDialog == null) {
                            this.showToast(R.string.alert_read_failed);
                        } else {
                            menuDialog.show();
                        }
                    }
                } catch (WindowManager.BadTokenException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                return true;
            case R.id.action_delete:
                try {
                    if (this.isResumed() && this.dialog == null) {
                        this.dialog = this.buildDeleteDialog(this.roomName);
                        if (this.dialog == null) {
                            this.showToast(R.string.dialog_unavailable);
                        } else {
                            this.dialog.show();
                        }
                    }
                } catch (WindowManager.BadTokenException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                return true;
            case R.id.action_gallery:
                // listener is used without a null check, so this item needs the fragment to be
                // attached.
                this.listener.onExportRequested(this.roomName, this.packageName, this.isGroup);
                return true;
            case R.id.action_open_app:
                this.openPackageApp();
                return true;
            case R.id.action_save:
                this.launchExportPicker();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * CalendarDay months start at 1 and Calendar months at 0, so month 3 becomes Calendar.MONTH 2.
     * Milliseconds keep the current time's value. onRangeSelected passes the end date through
     * endOfDay to set them to 999.
     */
    private Date toDate(CalendarDay calendarDay, boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, calendarDay.getYear());
        calendar.set(Calendar.MONTH, calendarDay.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendarDay.getDay());
        if (isStart) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        }

        return calendar.getTime();
    }

    /**
     * False when detached or when the application is not a SecretMessageViewer; otherwise the
     * application decides.
     */
    private boolean isSecretRoom(String room) {
        Activity activity = this.getActivity();
        if (activity == null) {
            return false;
        }

        Application application = activity.getApplication();
        boolean result;
        if (application instanceof SecretMessageViewer) {
            result = ((SecretMessageViewer) application).isSecretRoom(room);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns null when detached, and handleMenuItem then shows a failure toast. OK asks the view
     * model to mark the room as read. On success it opens the delete dialog, reusing the one in
     * the field if present. A false result or an error shows a toast.
     */
    private AlertDialog buildOptionsDialog(String roomName) {
        if (this.getActivity() == null) {
            return null;
        }

        return new AlertDialog.Builder(this.getActivity(),
                R.style.AppTheme_Dialog).
                setTitle(roomName + " " + this.getString(R.string.check_read_title)).
                setMessage(R.string.check_read_message).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageFragment.this.viewModel.markRoomAsRead(MessageFragment.this.roomName,
                                MessageFragment.this.packageName,
                                new Function1<Boolean, Unit>() {
                                    @Override
                                    public Unit invoke(Boolean result) {
                                        if (!result) {
                                            MessageFragment.this.showToast(R.string.alert_read_failed);
                                            return null;

                                        }

                                        try {
                                            if (MessageFragment.this.isResumed()) {
                                                if (MessageFragment.this.dialog == null) {
                                                    MessageFragment.this.dialog = MessageFragment.this
                                                            .buildDeleteDialog(MessageFragment.this.roomName);
                                                    if (MessageFragment.this.dialog == null) {
                                                        MessageFragment.this.showToast(R.string.dialog_unavailable);
                                                    }
                                                }

                                                MessageFragment.this.dialog.show();
                                            }
                                        } catch (WindowManager.BadTokenException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }

                                        return null;
                                    }
                                }, new Function1<Throwable, Unit>() {
                                    @Override
                                    public Unit invoke(Throwable it) {
                                        MessageFragment.this.showToast(R.string.alert_read_failed);
                                        FirebaseCrashlytics.getInstance().recordException(it);
                                        return null;
                                    }
                                });
                    }
                }).
                setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)).
                create();
    }

    /**
     * Returns null when detached. OK starts the deletion. Cancel relies on the builder's default
     * dismissal. The dismiss listener clears the dialog field after either button or an outside
     * tap.
     */
    private AlertDialog buildDeleteDialog(String
                                                  roomName) {
        Activity owner = this.getActivity();
        if (owner == null) {
            return null;
        }

        return new AlertDialog.Builder(owner, R.style.AppTheme_Dialog)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.ok, (dialog, which)
                        -> onDeleteConfirmed(roomName, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) ->
                        cancelDialog(dialog, which))
                .setOnDismissListener(dialog -> this.dialog = null)
                .create();
    }

    /**
     * The view model reports back through exactly one of the two handlers, which both return Unit
     * for the Kotlin callbacks.
     */
    private void deleteRoom(String roomName) {
        this.viewModel.deleteRoom(roomName, () -> this.onRoomDeleted(),
                error -> this.onRoomDeleteFailed(error));
    }

    /**
     * In search mode the keyboard action is Search. Otherwise it is Send, and typing is allowed
     * only in secret rooms, where the text becomes a note. Every path hides the send button, which
     * afterTextChanged shows again once text is typed.
     */
    private void updateSearchBar() {
        if (this.inSearchMode) {
            binding.searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            binding.searchField.setHint(R.string.hint_message_search);
        } else {
            this.binding.searchField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            if (this.isSecretRoom(this.roomName)) {
                this.binding.searchField.setHint(R.string.memo_hint);
                this.binding.searchField.setEnabled(true);
                this.binding.fifthButton.setEnabled(true);
            } else {
                this.binding.searchField.setHint(R.string.hint_notes_only);
                this.binding.searchField.setEnabled(false);
                this.binding.fifthButton.setEnabled(false);
                this.binding.fifthButton.setImageDrawable(null);
            }
        }

        this.binding.fifthButton.setVisibility(View.GONE);
    }

    /**
     * Converts a millisecond time to a Calendar in the default time zone so day comparisons match
     * the device's local days.
     */
    private Calendar calendarOf(long time) {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Toasts are shown only while the fragment is added. onComplete runs once the callable passed
     * to Completable.fromCallable has returned. The Disposable is ignored because AutoDispose ends
     * the subscription with the lifecycle.
     */
    private CompletableObserver createObserver() {
        return new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onComplete() {
                if (MessageFragment.this.isAdded()) {
                    MessageFragment.this.showToast(R.string.save_file_success);
                }

            }

            @Override
            public void onError(Throwable e) {
                if (MessageFragment.this.isAdded()) {
                    MessageFragment.this.showToast(R.string.save_file_failed);
                }

            }
        };
    }

    /**
     * Both bounds are in milliseconds; onRangeSelected supplies start of first day and end of last
     * day.
     */
    private RealmQuery queryRange(long fromMillis, long toMillis) {
        return this.viewModel.queryMessagesByTime(this.roomName,
                this.packageName, fromMillis, toMillis);
    }

    private RealmQuery queryAll() {
        return this.viewModel.queryMessages(this.roomName, this.packageName);
    }

    /**
     * Null queries are ignored. Results arrive in ascending order and go to onMessagesLoaded;
     * errors are only recorded.
     */
    private void subscribe(RealmQuery query) {
        if (query == null) {
            return;
        }


        viewModel.observeQuery(query, Sort.ASCENDING,
                MessageFragment.this::onMessagesLoaded,
                MessageFragment::logError);
    }

    private RealmQuery queryMessages(String query) {
        return this.viewModel.
                searchMessages(this.roomName, this.packageName, query);
    }

    /**
     * Produces year.month.day, an AM/PM marker and a 12-hour time in the default locale and zone.
     * A time of 3:05 in the afternoon formats as "... PM 03:05" in an English locale. Used both in
     * export lines and in the suggested file name.
     */
    private String formatDate(long time) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd a hh:mm", Locale.getDefault());
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(time);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Does nothing while the list is hidden or has no adapter. For example, with 50 items a last
     * visible position of 49 hides the jump button, and 40 shows it. It always ends by refreshing
     * the date header.
     */
    private void updateScrollButtons(RecyclerView recyclerView, int scrollState) {
        if (recyclerView.isShown()) {
            if (adapter == null) {
                return;
            }

            // The date header is shown while the list scrolls and hidden when it is idle again.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                if (this.binding.headerText.getVisibility() == View.VISIBLE) {
                    this.binding.headerText.setVisibility(View.GONE);
                }
            } else if (this.binding.headerText.getVisibility() != View.VISIBLE){
                this.binding.headerText.setVisibility(View.VISIBLE);
            }

            // The jump-to-latest button appears while the last index is past the last visible
            // position, and is hidden once they meet.
            if (adapter.getItemCount() - 1 <= layoutManager.findLastVisibleItemPosition()) {
                if (binding.summaryText.getVisibility() == View.VISIBLE) {
                    binding.summaryText.setVisibility(View.GONE);
                }

                if (binding.firstButton.getVisibility() == View.VISIBLE) {
                    binding.firstButton.setVisibility(View.GONE);
                }
            } else {
                if (binding.firstButton.getVisibility() != View.VISIBLE) {
                    binding.firstButton.setVisibility(View.VISIBLE);
                    binding.firstButton.bringToFront();
                }
            }

            this.updateDateLabel();
        }

    }

    /**
     * Each button calls one method: nextButton closes the calendar, thirdButton toggles search,
     * fourthButton closes search, previousButton toggles the calendar, firstButton and summaryText
     * jump to the latest message, and fifthButton saves the typed note.
     */
    private void setClickListeners() {
        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCalendar();
            }
        });

        binding.thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch();
            }
        });

        binding.fourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        binding.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCalendar();
            }
        });

        binding.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToLatestFromButton();
            }
        });

        binding.summaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToLatest();
            }
        });

        binding.fifthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInput();
            }
        });
    }

    /**
     * Sets up the vertical list, the text watcher that swaps between the send and search buttons,
     * the keyboard action handler and the calendar range listener. It reads backgroundColor, so
     * applyColors must run first.
     */
    private void setupViews() {
        this.layoutManager = new LinearLayoutManagerWrapper(this.getActivity());
        this.layoutManager.setOrientation(RecyclerView.VERTICAL);
        binding.listView.setLayoutManager(layoutManager);
        binding.listView.setBackgroundColor(this.backgroundColor);
        binding.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is only offered in secret rooms, the only rooms where notes can
                // be typed outside search mode.
                if (!isSecretRoom(roomName)) {
                    return;
                }

                if (MessageFragment.this.getContext() == null) {
                    return;
                }

                if (s != null && s.length() > 0) {
                    if (!inSearchMode) {
                        binding.fifthButton.setVisibility(View.VISIBLE);
                        binding.fifthButton.
                                setBackgroundColor(ContextCompat.
                                        getColor(MessageFragment.this.getContext(), R.color.room_send_active));
                        binding.fifthButton.setImageResource(R.drawable.ic_send);
                        binding.thirdButton.setVisibility(View.GONE);
                    }
                } else {
                    binding.fifthButton.setBackgroundColor(ContextCompat.
                            getColor(MessageFragment.this.getContext(), R.color.room_send_idle));
                    binding.fifthButton.setVisibility(View.GONE);
                    binding.thirdButton.setVisibility(View.VISIBLE);
                }

            }
        });
        binding.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every path returns true so the IME action is consumed. While not resumed the
                // action is swallowed without saving or searching.
                if (!isResumed()) {
                    return true;
                }

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    saveMessage(v.getText());
                    binding.searchField.setText("");
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CharSequence query = v.getText();
                    // A search is only started when a list exists to show its results in.
                    if (query != null && adapter != null) {
                        subscribe(queryMessages(query.toString()));
                    } else {
                        showToast(R.string.no_search_result);
                    }
                }

                Context context = getContext();
                if (context == null) {
                    return true;
                }

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        binding.calendarView.setOnRangeSelectedListener((widget, dates) -> this.onRangeSelected(widget, dates));
    }

    /**
     * Left empty because AlertDialog buttons already dismiss the dialog.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
    }

    // A new date header is needed when the day changes or no header is shown yet.
    private boolean isDifferentDay(Calendar calFrom, Calendar calTo) {
        // When lastTimestamp is zero, calFrom is at the epoch, so any later message counts as a
        // different day.
        return calFrom.get(Calendar.YEAR) != calTo.get(Calendar.YEAR) ||
                calFrom.get(Calendar.DAY_OF_YEAR) != calTo.get(Calendar.DAY_OF_YEAR) ||
                binding.headerText.getText() == null || binding.headerText.getText().length() == 0;
    }

    /**
     * With the initial lastPosition of 0 and a first visible position of 0, only the lastTimestamp
     * test lets the header be computed. A position of -1, meaning none, passes only before the
     * first timestamp.
     */
    private boolean shouldUpdateDate(int position) {
        return ((position >= 0) && (position != lastPosition)) || (lastTimestamp == 0L);
    }

    /**
     * Sets the last millisecond of the same local day, so a range query includes messages up to
     * 23:59:59.999.
     */
    private Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Sets no visible title: it only tells a SecretMessageViewer application which room is
     * current, and is silently skipped when detached.
     */
    private void setActionBarTitle(String title) {
        if (this.getActivity() == null) {
            return;
        }

        Application application = this.getActivity().getApplication();
        if (application instanceof SecretMessageViewer) {
            ((SecretMessageViewer) application).setCurrentRoom(title);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    /**
     * The dialog and button arguments are unused; the room comes from the dialog's builder.
     */
    private void onDeleteConfirmed(String roomName,
                                   DialogInterface dialog,
                                   int which) {
        this.deleteRoom(roomName);
    }

    /**
     * Runs only while added. Back is re-enabled for normal use, the host is told, and the fragment
     * pops itself only when resumed and state is not saved, because popping after state is saved
     * throws IllegalStateException; any remaining IllegalStateException is recorded.
     */
    private Unit onRoomDeleted() {
        if (MessageFragment.this.isAdded()) {
            OnBackPressedCallback callback = MessageFragment.this.backCallback;
            if (callback != null) {
                callback.setEnabled(false);
            }

            MessageFragment.this.showToast(R.string.chat_room_deleted);
            Callbacks callbacks = MessageFragment.this.listener;
            if (callbacks != null) {
                callbacks.onRoomDeleted(MessageFragment.this.roomName);
            }

            if (MessageFragment.this.isResumed()) {
                try {
                    FragmentManager fragmentManager = MessageFragment.this.getParentFragmentManager();
                    if (!fragmentManager.isStateSaved()) {
                        fragmentManager.popBackStack();
                    }
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        return null;
    }

    /**
     * Re-enables normal Back handling and reports the failure; the fragment stays open.
     */
    private Unit onRoomDeleteFailed(Throwable error) {
        if (MessageFragment.this.isAdded()) {
            OnBackPressedCallback callback = MessageFragment.this.backCallback;
            if (callback != null) {
                callback.setEnabled(false);
            }

            MessageFragment.this.showToast(R.string.chat_room_delete_failed);
        }

        return null;
    }

    /**
     * Takes the first visible row, skips work when neither the position nor the state calls for
     * it, and changes the header text only when that row's message falls on a different local day
     * than the previous one. For example, moving from a message late one evening to one early the
     * next morning rewrites the header, while moving between two messages of the same day keeps
     * it.
     */
    private void updateDateLabel() {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();

        if (!shouldUpdateDate(firstVisible)) {
            return;
        }

        if (adapter == null) {
            return;
        }

        // The position is stored before the message lookup, so a row with no message is not
        // retried until the position changes.
        lastPosition = firstVisible;

        NotificationMessage message = adapter.getMessage(firstVisible);

        if (message == null) {
            return;
        }

        if (lastTimestamp == message.getTime()) {
            return;
        }


        Calendar toDate = calendarOf(message.getTime());
        Calendar fromDate = calendarOf(lastTimestamp);

        if (isDifferentDay(fromDate, toDate)) {
            Date target = toDate.getTime();
            binding.headerText.setText(new SimpleDateFormat("yyyy.MM.dd EEE",
                    Locale.getDefault()).format(target));
        }

        lastTimestamp = message.getTime();
    }

    /**
     * Ignores results after detaching. An empty search result shows a toast and keeps the current
     * list. The first result creates the adapter with the room's unread count and scrolls to the
     * bottom. Later results replace the messages and keep the view near the bottom.
     * RuntimeExceptions are recorded rather than thrown.
     */
    private void showMessages(List messages) {
        if (!isAdded() || messages == null) {
            return;
        }

        if (inSearchMode && messages.isEmpty()) {
            Toast.makeText(this.getContext(), R.string.no_search_result, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if (this.adapter == null) {
                this.adapter = new MessageAdapter2(messages,
                        this.textColor, SecretMessageViewer.getUnreadCount(this.roomName));
                this.adapter.setListener(this.listener);

                this.loadProfiles();

                this.binding.listView.setLayoutManager(this.layoutManager);
                this.binding.listView.setAdapter(this.adapter);
                this.layoutManager.scrollToPosition(this.adapter.getItemCount() - 1);
            } else {
                // Profiles are requested again on each update so senders added by new messages get
                // their profile data.
                this.loadProfiles();
                this.adapter.setMessages(messages);

                // Worked example with 10 items: latestPosition is 9, secondToLast is 8 and
                // thirdToLast is 7. A last visible position of 8 gives scrollToPosition(9). A
                // value of 7 or less takes the autoScroll branch. A value of 9 or more does neither.
                int lastVisiblePosition = this.layoutManager.findLastVisibleItemPosition();
                int latestPosition = this.adapter.getItemCount() - 1;
                int secondToLastPosition = latestPosition - 1;
                int thirdToLastPosition = latestPosition - 2;
                if (lastVisiblePosition == secondToLastPosition) {
                    this.layoutManager.scrollToPosition(latestPosition);
                } else if (lastVisiblePosition <= thirdToLastPosition) {
                    // A cleared autoScroll is used up by this one update and set back to true, so
                    // later updates show the summary again.
                    if (this.autoScroll) {
                        NotificationMessage msg = (NotificationMessage) messages.get(messages.size() - 1);
                        this.showLatestMessage(msg);
                    } else {
                        this.autoScroll = true;
                    }
                }
            }

            // The secret-room status may have changed, so the hint and input state are refreshed
            // after each result.
            this.updateSearchBar();
        } catch (RuntimeException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void onMessagesLoaded(List messages) {
        this.showMessages(messages);
    }

    /**
     * Static and returns null because it serves as a Kotlin error callback that must return Unit.
     */
    private static Unit logError(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        return null;
    }

    /**
     * Uses the first and last entries of the selected dates as the range, closes the calendar,
     * writes a short label such as "yy.M.d ~ yy.M.d" without zero padding into the field, and
     * queries from the start of the first day to the last millisecond of the last day.
     */
    private void onRangeSelected(MaterialCalendarView calendar, List dates) {
        CalendarDay start = (CalendarDay) dates.get(0);
        CalendarDay last = (CalendarDay) dates.get(dates.size() - 1);
        Date startDate = this.toDate(start, true);
        Date endDate = this.toDate(last, false);
        this.binding.calendarView.setVisibility(View.GONE);
        this.binding.nextButton.setVisibility(View.GONE);
        Locale locale = Locale.getDefault();
        SimpleDateFormat format = new SimpleDateFormat("yy.M.d", locale);
        String result = format.format(startDate) + " ~ " + format.format(endDate);
        this.binding.searchField.setText(result);
        this.subscribe(this.queryRange(startDate.getTime(), this.endOfDay(endDate).getTime()));
    }

    /**
     * Null or empty profile lists are ignored, as are results arriving after onDestroyView
     * released the adapter.
     */
    private Unit onProfilesLoaded(List profiles) {
        if (profiles != null && !profiles.isEmpty()) {
            MessageAdapter2 adapter = this.adapter;
            if (adapter == null) {
                return null;
            } else {
                adapter.updateProfiles(profiles);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it starts. The picker's result is handled by the callback below.
     */
    private final ActivityResultLauncher exportLauncher = this.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
                private Boolean exportMessagesOf(Uri uri) {
                    return MessageFragment.this.exportMessages(uri);
                }

                @Override
                public void onActivityResult(Object output) {
                    this.handleResult((ActivityResult) output);
                }

                public void handleResult(ActivityResult result) {
                    // Only RESULT_OK goes on to export. Any other code, or a result with no
                    // data or no URI, ends here without a toast.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                // The file is written off the main thread and the outcome is reported back on it.
                                Completable.fromCallable(() -> {
                                    // subscribeOn places the export on the IO scheduler, and
                                    // observeOn delivers the toast to the main thread.
                                    return exportMessagesOf(uri);
                                }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                                        .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MessageFragment.this)))
                                        .subscribe(MessageFragment.this.createObserver());
                            }
                        }
                    }
                }
            });

    /**
     * Returns false only when detached. Otherwise it returns true as soon as the view model has
     * been asked for the messages, and writing happens later in writeExport.
     */
    private boolean exportMessages(Uri uri) {
        Context context = this.getContext();
        if (context == null) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        this.viewModel.loadMessages(this.roomName, this.packageName,
                list -> this.writeExport(contentResolver, uri, list));
        return true;
    }

    /**
     * A null or empty list writes nothing and leaves the created document untouched. Each message
     * becomes "sender - date", the body, and a blank line, in UTF-8. The try-with-resources blocks
     * close the buffered writer and then the stream, which flushes the text to the document.
     */
    private Unit writeExport(ContentResolver cr, Uri uri, List messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        try (OutputStream outputStream = cr.openOutputStream(uri);
             OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                for (Object object : messages) {

                    ChatMessage msg = (ChatMessage) object;
                    String formatted = msg.getSenderName() + " - " + formatDate(msg.getTimestamp())
                            + "\n" + msg.getBody() + "\n\n";

                    bufferedWriter.write(formatted);
                }
            }
        } catch (IOException e) {
            // Remove the partially written document, and say the export failed.
            if (uri != null) cr.delete(uri, null, null);
            this.showToast(R.string.save_file_failed);
        }

        return null;
    }

    /**
     * The Bundle should carry "packageName", "roomName" and optionally "group".
     */
    public static app.chat.MessageFragment newInstance(Bundle args) {
        app.chat.MessageFragment fragment = new app.chat.MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the system document picker to create a text/plain file, suggesting the room name plus
     * the current formatted time as its title. The chosen location arrives in exportLauncher. A
     * device with no picker gets a failure toast.
     */
    private void launchExportPicker() {
        String fileName = this.roomName + "-" + this.formatDate(System.currentTimeMillis()) + ".txt";
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TITLE", fileName);

        try {
            this.exportLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            this.showToast(R.string.save_file_failed);
        }

    }

    /**
     * Null text, a detached fragment or empty text saves nothing. Otherwise the note is stored
     * through the application, sent by the string R.string.me and stamped with the current time.
     */
    private void saveMessage(CharSequence text) {
        if (text != null) {
            Activity hostActivity = this.getActivity();
            if (hostActivity != null) {
                String message = text.toString();
                if (!message.isEmpty()) {
                    SecretMessageViewer application = (SecretMessageViewer) hostActivity.getApplication();
                    NotificationMessage notificationMessage = new NotificationMessage(this.getString(
                            R.string.me), message, this.roomName, this.packageName, System.currentTimeMillis());
                    application.saveMessage(notificationMessage);
                }
            }
        }
    }

    private void applyColors() {
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        // The text color depends only on whether the stored value is in sWhiteTextColors. The
        // background uses the stored value only if it is listed in sBackgroundColors and differs from
        // the transparent default. Otherwise, or if parsing fails, it uses the fallback resource.
        String backColorFromDb = KatalkMoleSettings.getString(context, "BACKGROUND_COLOR", "#00000000");
        this.textColor = KatalkMoleSettings.sWhiteTextColors.contains(backColorFromDb) ?
                ContextCompat.getColor(context, R.color.room_text_light) :
                ContextCompat.getColor(context, R.color.room_text_dark);
        if (!"#00000000".equals(backColorFromDb) && KatalkMoleSettings.sBackgroundColors.contains(backColorFromDb)) {
            try {
                // Color.parseColor throws IllegalArgumentException for a malformed value; the
                // catch then uses the fallback resource.
                this.backgroundColor = Color.parseColor(backColorFromDb);
            } catch (Exception e) {
                this.backgroundColor = ContextCompat.getColor(context, R.color.room_background);
            }
        } else {
            this.backgroundColor = ContextCompat.getColor(context, R.color.room_background);
        }

    }

    /**
     * The bar stays visible until a jump to the latest message or the scroll listener hides it.
     */
    private void showLatestMessage(NotificationMessage message) {
        this.binding.summaryText.setVisibility(View.VISIBLE);
        Context context = this.getContext();
        this.binding.summaryText.setText(message.getDisplayText(context));
    }

    /**
     * The result is applied asynchronously through onProfilesLoaded, which tolerates a missing
     * adapter.
     */
    private void loadProfiles() {
        this.viewModel.loadUserProfiles(this.roomName, this.packageName,
                profiles -> onProfilesLoaded(profiles));
    }

    /**
     * Skipped when detached, so callbacks that arrive late can call it without checks.
     */
    private void showToast(int resId) {
        if (this.getContext() != null) {
            Toast.makeText(this.getContext(), resId, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry, which is reported with a toast. The new-task flag starts it as a separate task, and
     * start failures are recorded.
     */
    private void openPackageApp() {
        if (this.getActivity() == null) {
            return;
        }

        Intent intent = this.getActivity().getPackageManager().getLaunchIntentForPackage(this.packageName);
        if (intent == null) {
            this.showToast(R.string.unable_to_open_app);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (SecurityException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }
}

/*
 * Shows the list of captured message rooms and keeps it in step with a MessageViewModel. On each
 * start, checkServiceState reads whether this app is an enabled notification listener, may show an
 * overlay-permission dialog, sets the message-type radio group and subscribes through fetchRooms.
 * Each room list from the view model goes to onRoomsLoaded, which creates or updates the
 * RoomAdapter and may show a one-line preview of the list's first room when the user has scrolled
 * away from the top. Row actions come back through the OnRoomActionListener methods, which start
 * deletions or flag toggles in the view model and report through toasts. Navigation and
 * activity-level work go to the host through InteractionListener, and the panel and filter choices
 * are kept in the settings store between views.
 */
package app.chat;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OverlayListener;
import app.adapter.RoomAdapter;
import app.binding.SwipeListBinding;
import app.chat.rooms.MessageViewModel;
import app.notification.NotificationCapturer;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.activity.DeleteRoomActivity;
import com.brivivex.katalkcapturer.activity.HelpActivityForKitKat;
import com.brivivex.katalkcapturer.model.MessageRoom;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.settings.activity.ExplainActivity;
import com.brivivex.katalkcapturer.settings.activity.FAQactivity;
import com.brivivex.katalkcapturer.settings.activity.SettingsActivity;
import com.brivivex.katalkcapturer.ui.LinearLayoutManagerWrapper;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;

import io.realm.kotlin.query.RealmResults;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * List of captured message rooms. The host must implement InteractionListener, otherwise onAttach
 * throws. Most callbacks check listener for null because onDetach clears it while async work may still
 * report back.
 */
public class ChattingFragment extends Fragment implements RoomAdapter.OnRoomActionListener {
    /**
     * Set in onCreateView; methods that reach views through it expect onCreateView to have run
     * first.
     */
    private SwipeListBinding binding;
    private MessageViewModel viewModel;
    /**
     * Created by the first non-empty room list in onRoomsLoaded and set back to null in
     * onDestroyView; every other use checks it for null first.
     */
    private RoomAdapter roomAdapter;
    /**
     * Kept as a field because handleNewMessage, hideBanner and updateBannerVisibility query or
     * scroll it directly.
     */
    private LinearLayoutManagerWrapper layoutManager;
    private InteractionListener listener;
    /**
     * Room passed to the previous isSameRoom call, so a repeated first room does not produce a
     * second preview.
     */
    private MessageRoom lastRoom;
    /**
     * Built once by buildOverlayDialog and then reused by checkOverlayPermission and the
     * permission result callback; the field is never cleared, so one dialog instance serves the
     * fragment.
     */
    private AlertDialog overlayDialog;
    /**
     * Result of isListenerEnabled as of the last checkServiceState; onCreateOptionsMenu picks the
     * listener menu icon from it.
     */
    private boolean isServiceRunning = false;
    private OnBackPressedCallback backCallback;
    /**
     * Whether the notice panel (rightPanel) is visible; onCreateOptionsMenu also hides the menu
     * item that reopens the panel while this is true.
     */
    private boolean showNotification = true;
    /**
     * Filter passed to observeRooms. It comes from the saved radio choice when allow_all_app is
     * on, and is forced false otherwise.
     */
    private boolean messageOnly = false;
    /**
     * True from onRoomRemoved until the delete succeeds or fails; the back callback refuses to
     * leave while it is set.
     */
    private boolean isDeletingRoom = false;

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * fragment is created, as registerForActivityResult requires. Any result, including a cancel,
     * only calls the host's onDismiss.
     */
    final ActivityResultLauncher<Intent> deleteRoomLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onResult(result);
                }

                public void onResult(ActivityResult result) {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                }
            });
    /**
     * Receives the return from the system overlay screen opened by requestOverlayPermission. The
     * result code is ignored: the callback reads canDrawOverlays again, turns FLOATING_BUTTON on
     * when the permission is now granted, and otherwise shows the explanation dialog again.
     */
    final ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onResult(result);
                }

                public void onResult(ActivityResult result) {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                    if (Settings.canDrawOverlays(getActivity())) {

                        KatalkMoleSettings.setEnable(getContext(), "FLOATING_BUTTON", true);
                    } else {

                        // The dialog is built once and reused. buildOverlayDialog returns null
                        // when getActivity() is null, and then nothing more happens in this callback.
                        if (overlayDialog == null) {
                            overlayDialog = buildOverlayDialog();
                        }
                        if (overlayDialog == null) {
                            return;
                        }
                        if (isAdded()) {
                            if (!overlayDialog.isShowing()) {
                                try {
                                    overlayDialog.show();
                                    // Returning here leaves the reload to the dialog's buttons. If
                                    // isAdded() is false, the dialog is already showing or show()
                                    // throws, the code falls through to reloadMessages so the list
                                    // still loads.
                                    return;
                                } catch (WindowManager.BadTokenException e) {
                                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    }

                    reloadMessages();
                }
            });
    /**
     * Cleared by the radio listener so the room update caused by a filter change is not shown as a
     * new-message preview; handleNewMessage sets it back to true.
     */
    private boolean showNextPreview = true;

    /**
     * Returns null without an activity. The dialog is not cancelable, so it closes only through a
     * button or the dismiss in onPause. Cancel and revert reload the list directly, while the
     * grant button leaves the reload to the permission result callback.
     */
    private AlertDialog buildOverlayDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyleTheme11);
        return builder.setTitle(R.string.need_overlay_title_msg)
                .setMessage(R.string.need_overlay_body)
                .setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        requestOverlayPermission();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        reloadMessages();
                    }
                })
                .setNeutralButton(R.string.permission_revert, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Revert turns the floating button off and sets disable_floating, the flag
                        // checkOverlayPermission tests before anything else on later starts.
                        KatalkMoleSettings.setEnable(getContext(), "FLOATING_BUTTON", false);
                        KatalkMoleSettings.setEnable(getContext(), "disable_floating", true);
                        KatalkMoleSettings.setEnable(getContext(), "remove_view", true);
                        reloadMessages();
                    }
                })
                .setCancelable(false)
                .create();
    }

    /**
     * Runs from onStart() on every start. Both outcomes of checkOverlayPermission load the list. When
     * the dialog was shown, its buttons or the permission result load it again.
     */
    private void checkServiceState() {
        // Both outcomes of the overlay check end in updateMessageTypeRadio followed by fetchRooms,
        // because refreshMessages is exactly those two calls. Only the listener state changes the
        // menu icon.
        if (isListenerEnabled()) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::isListenerServiceEnabled");
            setRunningState(true);
            if (checkOverlayPermission()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::isOverlayWindowChecked");
                refreshMessages();
            } else {
                updateMessageTypeRadio();
                fetchRooms();
            }
        } else {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::setRunningIcon(false)");
            setRunningState(false);
            updateMessageTypeRadio();
            fetchRooms();
            // While the first-run flag still reads true (its default), the explanation screen is
            // skipped; onCreateView, which runs before onStart, has already opened the help screen
            // under the same flag.
            if (KatalkMoleSettings.getEnable(getContext(), "Is fisrt running", true)) {
                return;
            }
            // Reached only when the listener is off and the first-run flag is false, so every
            // start in that state opens the explanation screen.
            startActivity(new Intent(getContext(), ExplainActivity.class));
        }
    }

    /**
     * Subscribes through the view model with the current messageOnly value. Loaded lists go to
     * onRoomsLoaded and errors go only to Crashlytics through logError; the anonymous Kotlin
     * functions return null where Unit is expected.
     */
    private void fetchRooms() {
        viewModel.observeRooms(
                messageOnly,
                new Function1<RealmResults<MessageRoom>, Unit>() {

                    public Unit invoke(RealmResults<MessageRoom> rooms) {
                        onRoomsLoaded(rooms);

                        return null;
                    }
                },
                new Function1<Throwable, Unit>() {

                    public Unit invoke(Throwable throwable) {
                        return logError(throwable);
                    }
                }
        );
    }

    /**
     * The banner updates only once scrolling stops (SCROLL_STATE_IDLE) and only when the adapter
     * holds rooms. Example with 10 rooms: lastIndex is 9. If
     * lastVisible is 9, both views are hidden. If lastVisible is 6, the button is shown and raised
     * above the list.
     */
    private void updateBannerVisibility(RecyclerView recyclerView, int newState) {
        // The first-visible test uses the manager read from the RecyclerView, and the end-of-list
        // test uses the layoutManager field. Both are the wrapper attached in onCreateView, since
        // the scroll listener is added to binding.recyclerView.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        if (newState == RecyclerView.SCROLL_STATE_IDLE && roomAdapter != null && !roomAdapter.hasNoRooms()) {

            if (!recyclerView.isShown()) return;

            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            // Near the top (first visible position 0 or 1) neither the scroll-to-top button nor
            // the preview is needed, so both are hidden and the end-of-list test is skipped.
            if (firstVisible < 2) {
                binding.actionButton.setVisibility(View.GONE);
                binding.titleText.setVisibility(View.GONE);
                return;
            }

            int lastIndex = roomAdapter.getItemCount() - 1;
            int lastVisible = this.layoutManager.findLastVisibleItemPosition();

            // The list is scrolled to its end: hide the scroll-to-top button and the preview
            if (lastIndex <= lastVisible) {
                if (binding.titleText.getVisibility() == View.VISIBLE) {
                    binding.titleText.setVisibility(View.GONE);
                }
                if (binding.actionButton.getVisibility() == View.VISIBLE) {
                    binding.actionButton.setVisibility(View.GONE);
                }
            } else if (binding.actionButton.getVisibility() != View.VISIBLE) {
                binding.actionButton.setVisibility(View.VISIBLE);
                binding.actionButton.bringToFront();
            }
        }
    }

    /**
     * Saves five fixed notices through NotificationCapturer as captured notifications carrying
     * this app's package name and the current time, then opens the help screen. Every text comes
     * from string resources. The capturer is closed inside the callback passed to saveMessages
     * rather than right after the call, and without a context nothing is saved or opened.
     */
    private void showWelcomeMessages() {
        final Context context = getContext();
        if (context == null) return;

        String packageName = context.getPackageName();

        List<NotificationMessage> messages = new ArrayList<>();

        NotificationMessage android10Message = new NotificationMessage(
                getString(R.string.forAndroid10),
                getString(R.string.longlog_for_android10_or_above),
                getString(R.string.decoy_room),
                packageName,
                System.currentTimeMillis());

        NotificationMessage legacyMessage = new NotificationMessage(
                getString(R.string.forUnder),
                getString(R.string.longlog_for_android9_or_below),
                getString(R.string.onlyfor299_00),
                packageName,
                System.currentTimeMillis());

        messages.add(new NotificationMessage(
                getString(R.string.helloReal),
                getString(R.string.longlog_1),
                getString(R.string.decoy_room),
                packageName,
                System.currentTimeMillis()));

        messages.add(new NotificationMessage(
                getString(R.string.thanks_title),
                getString(R.string.longlog_2),
                getString(R.string.decoy_room),
                packageName,
                System.currentTimeMillis()));
        messages.add(new NotificationMessage(
                getString(R.string.notice_sender),
                getString(R.string.phone_warning),
                getString(R.string.notice_room),
                packageName,
                System.currentTimeMillis()));

        // The two version-specific notices are built first but added last, so they follow the
        // three general notices in the saved list.
        messages.add(android10Message);
        messages.add(legacyMessage);

        NotificationCapturer notificationCapturer = new NotificationCapturer();
        notificationCapturer.saveMessages(messages, new Function0<Unit>() {

            public Unit invoke() {
                notificationCapturer.close();
                return null;
            }
        });

        startActivity(new Intent(getContext(), HelpActivityForKitKat.class));
    }

    /**
     * Compares the room with the one from the previous call on message, room name and sender, then
     * stores the new room whatever the outcome. Example: calls with A, A, B, A return false, true,
     * false, false; the first call, with no stored room, always returns false.
     */
    private boolean isSameRoom(MessageRoom room) {
        if (lastRoom == null) {
            lastRoom = room;
            return false;
        }

        boolean result =
                lastRoom.getMessage().equals(room.getMessage()) &&
                        lastRoom.getRoomName().equals(room.getRoomName()) &&
                        lastRoom.getSenderName().equals(room.getSenderName());

        lastRoom = room;

        return result;
    }

    /**
     * True when this app's package is among the packages the system reports as enabled
     * notification listeners; false when there is no context.
     */
    private boolean isListenerEnabled() {
        final Context context = getContext();
        if (context == null) return false;

        final Set<String> listeners = androidx.core.app.NotificationManagerCompat.getEnabledListenerPackages(context);
        return listeners != null && listeners.contains(getContext().getPackageName());
    }

    private Unit onRoomDeleted() {
        showToast(R.string.delete_complete_message);
        if (roomAdapter != null) roomAdapter.notifyDataSetChanged();
        // Clearing isDeletingRoom lets the back callback finish the activity again. The error path
        // clears it too.
        isDeletingRoom = false;
        return null;
    }

    /**
     * The error itself is not recorded here, unlike fetch errors, which go to logError.
     */
    private Unit onRoomDeleteFailed(Throwable error) {
        showToast(R.string.action_failed_message);
        isDeletingRoom = false;
        return null;
    }

    /**
     * Both the scroll-to-top button and the preview text run hideBanner, which hides both views
     * and scrolls to position 0.
     */
    private void onScrollToTopClick(View view) {
        hideBanner();
    }

    private void onPreviewClick(View view) {
        hideBanner();
    }

    private void onNoticeCloseClick(View view) {
        toggleNoticePanel();
    }

    private void onNoticeClick(View view) {
        openPlayStoreLink();
    }

    /**
     * The pull gesture only redraws the existing rows through clearRoomSelection; no fetch is
     * started, and the spinner is stopped at once.
     */
    private void onRefresh() {
        clearRoomSelection();
        binding.swipeRefresh.setRefreshing(false);
    }

    private void onFilterClick(View view) {
        if (listener != null) listener.openFilter();
    }

    /**
     * The delete screen opens only when the adapter exists and holds rooms; otherwise a failure
     * toast is shown. The screen's result goes to deleteRoomLauncher.
     */
    private void onDeleteRoomClick(View view) {
        if (roomAdapter != null && !roomAdapter.hasNoRooms()) {
            Intent intent = new Intent(getContext(), DeleteRoomActivity.class);
            deleteRoomLauncher.launch(intent);
        } else
            showToast(R.string.action_failed_message);

    }

    private void onReadAllClick(View view) {
        markAllRead();
    }

    /**
     * Needs both an attached fragment and a host, because the intent is built from getContext()
     * and started through the listener.
     */
    private void onAppSettingsClick(View view) {
        if (isAdded() && listener != null) {
            listener.startActivityForIntent(new Intent(getContext(), SettingsActivity.class));
        }
    }

    /**
     * type is the room's type as read before the toggle. Type 1 gets the deletion message and any
     * other value gets the generic completion message; the whole list is redrawn after either.
     */
    private Unit onRoomFlagToggled(int type) {
        if (type == 1)
            showToast(R.string.message_deletion_complete);
        else
            showToast(R.string.action_complete_message);

        if (roomAdapter != null) roomAdapter.notifyDataSetChanged();
        return null;
    }

    /**
     * Failure of toggleRoomFlag shows a toast only; the adapter is not redrawn and the error is
     * not recorded.
     */
    private Unit onRoomFlagToggleFailed(Throwable error) {
        showToast(R.string.toast_remove_action_failed_message);
        return null;
    }

    public static ChattingFragment newInstance() {
        return new ChattingFragment();
    }

    /**
     * Shared error sink for fetchRooms: records the throwable in Crashlytics and returns null
     * where Kotlin expects Unit.
     */
    private static Unit logError(Throwable throwable) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
        return null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        // The callback is enabled from the start, so it handles every back press. While a deletion
        // started in onRoomRemoved is pending, it shows a toast instead of leaving.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Block leaving while a room deletion is still running
                if (roomAdapter != null && isDeletingRoom) {

                    Toast.makeText(getContext(), R.string.loading_message, Toast.LENGTH_LONG).show();

                } else {

                    if (listener != null) listener.finishActivity();
                }
            }
        };

        // addCallback takes this fragment as lifecycle owner, tying the callback to its lifecycle;
        // onDetach removes it explicitly as well. Runtime errors in this block are recorded rather
        // than allowed to stop the attach.
        try {
            setHasOptionsMenu(true);
            if (getActivity() != null) {
                getActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
                // Makes the host rebuild its menu so onCreateOptionsMenu runs and adds this
                // fragment's items.
                getActivity().invalidateOptionsMenu();
            }
        } catch (RuntimeException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping to this fragment keeps one MessageViewModel across configuration changes and
        // across recreated views.
        viewModel = new ViewModelProvider(this).get(MessageViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.room_menu, menu);
        // The item for showing the notification list appears only while the panel is hidden.
        // setRunningState and toggleNoticePanel invalidate the menu so this and the icon are
        // recomputed.
        menu.findItem(R.id.action_show_notification_list).setVisible(!showNotification);

        // The icon comes from isServiceRunning: the on drawable when the listener was enabled at
        // the last check, the off drawable otherwise. Without a context the icon is left as
        // inflated.
        MenuItem enableAppItem = menu.findItem(R.id.action_notification_listener_enable);
        final Context context = getContext();
        if (context == null) return;
        int iconRes = isServiceRunning
                ? R.drawable.baseline_notifications_black_24dp
                : R.drawable.baseline_notifications_off_black_24dp;
        enableAppItem.setIcon(androidx.core.content.ContextCompat.getDrawable(context, iconRes));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is inflated without the container, so its root has no parent until the
        // fragment manager adds it.
        binding = SwipeListBinding.inflate(inflater);
        // Runs on every view creation while the first-run flag reads true, its default when unset.
        if (KatalkMoleSettings.getEnable(getContext(), "Is fisrt running", true)) {

            showWelcomeMessages();
        }

        // The same wrapper is attached to the RecyclerView and kept in the field, so queries on
        // the field match what is on screen.
        layoutManager = new LinearLayoutManagerWrapper(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        binding.recyclerView.setLayoutManager(layoutManager);

        // This layout animation is replayed by markAllRead through scheduleLayoutAnimation.
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.room_recycler_view_anim);

        binding.recyclerView.setLayoutAnimation(animationController);

        // Each clickable view maps to one handler below; for example imageOne opens the delete
        // screen, backButton marks every room read and imageThree opens settings.
        binding.actionButton.setOnClickListener(this::onScrollToTopClick);
        binding.titleText.setOnClickListener(this::onPreviewClick);
        binding.closeButton.setOnClickListener(this::onNoticeCloseClick);
        binding.footerText.setOnClickListener(this::onNoticeClick);
        binding.swipeRefresh.setOnRefreshListener(this::onRefresh);
        binding.imageTwo.setOnClickListener(this::onFilterClick);
        binding.imageOne.setOnClickListener(this::onDeleteRoomClick);
        binding.backButton.setOnClickListener(this::onReadAllClick);
        binding.imageThree.setOnClickListener(this::onAppSettingsClick);

        // Restored here and written back in onPause, so the panel state survives recreation.
        showNotification = KatalkMoleSettings.getEnable(getContext(), "show_notification", true);
        binding.rightPanel.setVisibility(showNotification ? View.VISIBLE : View.GONE);
        // The footer shows a stored notice text, falling back to a built-in default when none is
        // stored.
        binding.footerText.setText(KatalkMoleSettings.getString(getContext(), "notification_message", "24.5.24 차단 누락 문제 수정"));
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::onDestroy");
        super.onDestroy();
    }

    /**
     * The adapter is released and dropped so the next non-empty load in onRoomsLoaded builds a
     * fresh one for the new view.
     */
    @Override
    public void onDestroyView() {

        if (binding.swipeRefresh != null) {
            binding.swipeRefresh.setOnRefreshListener(null);
        }
        if (roomAdapter != null) {
            roomAdapter.clearListener();
            roomAdapter = null;
        }

        super.onDestroyView();
    }

    /**
     * Clears unread state through the application object, and changes nothing unless it is a
     * SecretMessageViewer. The row animation is replayed either way.
     */
    void markAllRead() {
        if (getActivity() == null) return;
        Application application = getActivity().getApplication();
        if (application instanceof SecretMessageViewer) {
            ((SecretMessageViewer) application).clearAllUnread();
            if (roomAdapter != null) roomAdapter.notifyDataSetChanged();
        }

        binding.recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onDetach() {
        // The back callback is removed and dropped here, and onAttach creates a new one on the
        // next attach.
        listener = null;
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::onDetach");
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item counts as handled.
        if (item == null) return true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_faq) {

            if (listener != null)
                listener.startActivityForIntent(new Intent(getContext(), FAQactivity.class));

        } else if (itemId == R.id.action_show_notification_list) {

            toggleNoticePanel();

        } else if (itemId == R.id.action_app_guide) {

            if (isAdded()) {
                if (listener != null) listener.openAppGuide();
            }

        } else if (itemId == R.id.action_notification_listener_enable) {

            if (listener != null) {

                // pause_fullscreen_ad is set before leaving for the system listener settings;
                // requestOverlayPermission sets the same flag before its own system screen.
                KatalkMoleSettings.setEnable(getContext(), "pause_fullscreen_ad", true);
                // The result is not awaited; the next onStart runs checkServiceState again and
                // picks up the new listener state and menu icon.
                listener.startActivityForIntent(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

            }
        } else {

            // Items not handled above go to the default handling and return its result; every
            // handled item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns false only when the overlay permission dialog was shown.
     */
    public boolean checkOverlayPermission() {
        // disable_floating is the flag the dialog's revert button sets, so once reverted the
        // permission is never checked here.
        if (KatalkMoleSettings.isEnable(getContext(), "disable_floating")) {
            return true;
        }

        // Settings.canDrawOverlays exists from API 23; below that the overlay permission is
        // granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {

                if (overlayDialog == null) {
                    overlayDialog = buildOverlayDialog();
                }

                // isAdded means an activity is present, so the build just above cannot have
                // returned null when the dialog is used here.
                if (isAdded()) {
                    if (!overlayDialog.isShowing()) {
                        try {
                            overlayDialog.show();
                            return false;
                        } catch (WindowManager.BadTokenException e) {
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                            // The window could not take the dialog; the exception is recorded and
                            // true lets the caller load the list as if the check had passed.
                            return true;
                        }
                    }
                }
            }
        }

        // True also below Android M, when the permission is granted, when isAdded() is false, or when
        // the dialog is already showing.
        return true;
    }

    @Override
    public void onPause() {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::onPause");

        // Dismissed so the dialog does not outlive its window. The next onStart() shows it again
        // through checkServiceState if the permission is still missing.
        if (overlayDialog != null && overlayDialog.isShowing()) {
            overlayDialog.dismiss();
        }

        KatalkMoleSettings.setEnable(getContext(), "show_notification", showNotification);
        binding.recyclerView.stopScroll();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::onResume");

        // A new scroll listener is added each time onResume runs.
        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Every scroll-state change goes to updateBannerVisibility, which acts only on the
                // idle state.
                updateBannerVisibility(recyclerView, newState);
            }
        });
    }

    @Override
    public void onRoomOpen(Bundle args) {
        // Row taps go to the host with the adapter's arguments passed through as given.
        if (listener != null) listener.showRoom(args);
    }

    @Override
    public void onStart() {
        super.onStart();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::onStart");
        // Running on every start re-reads the listener and overlay state, for example after the
        // user returns from a system settings screen.
        checkServiceState();
    }

    @Override
    public void onStop() {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::onStop");
        super.onStop();
    }


    /**
     * The flag is set before the asynchronous delete starts, so a back press in between is
     * blocked. The room is identified to the view model by its name only.
     */
    @Override
    public void onRoomRemoved(MessageRoom room) {
        isDeletingRoom = true;
        final String roomName = room.getRoomName();
        viewModel.deleteRoom(
                roomName,
                new Function0<Unit>() {

                    public Unit invoke() {
                        onRoomDeleted();
                        return null;
                    }
                },
                new Function1<Throwable, Unit>() {

                    public Unit invoke(Throwable throwable) {
                        onRoomDeleteFailed(throwable);
                        return null;
                    }
                }
        );
    }

    public void checkRoomMessages(String roomName) {
        if (roomAdapter == null) return;
        final int itemCount = roomAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            MessageRoom currentRoom = roomAdapter.getRoom(i);
            if (currentRoom == null) {
                continue;
            }
            if (roomName.equals(currentRoom.getRoomName())) {
                continue;
            }
            return;
        }
    }

    @Override
    public void onRoomRead(MessageRoom room) {
        // The type is read before toggleRoomFlag runs, so onRoomFlagToggled chooses its toast from
        // the value the room had when the action started.
        final int type = room.getType();
        viewModel.toggleRoomFlag(
                room,
                new Function0<Unit>() {

                    public Unit invoke() {
                        onRoomFlagToggled(type);
                        return null;
                    }
                },
                new Function1<Throwable, Unit>() {

                    public Unit invoke(Throwable throwable) {
                        onRoomFlagToggleFailed(throwable);
                        return null;
                    }
                }
        );
    }


    /**
     * Ignored when isAdded() is false. A null list leaves the adapter and screen unchanged, and an
     * empty one empties an existing adapter. The first non-empty list creates the adapter. Later
     * lists update it and pass their first room to handleNewMessage.
     */
    private void onRoomsLoaded(RealmResults<MessageRoom> rooms) {
        if (!isAdded()) return;

        if (rooms == null || rooms.isEmpty()) {
            if (rooms != null && roomAdapter != null) roomAdapter.updateRooms(rooms);
            return;
        }

        final RoomAdapter localAdapter = roomAdapter;
        if (localAdapter == null) {
            // The first non-empty list creates the adapter and sets this fragment as its row
            // listener; no preview is considered for that list.
            roomAdapter = new RoomAdapter(rooms);
            roomAdapter.setListener(this);
            binding.recyclerView.setAdapter(roomAdapter);
        } else {
            localAdapter.updateRooms(rooms);

            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ChattingFragment::mNewMessageBusJob.accept");
            try {
                // Only later lists can trigger a preview, using their first room. Reading the
                // Realm results can throw these exceptions, and they are recorded instead of
                // ending the update.
                handleNewMessage(rooms.get(0));
            } catch (IllegalStateException | ConcurrentModificationException e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Keeps the filter radio group drawn above the list after the adapter is created or
        // updated.
        binding.radioGroup.bringToFront();
    }


    /**
     * A preview appears only when the first completely visible position is not 0 and the scroll-to-top button is visible. After the
     * user switches the filter, showNextPreview is false. The next update then only resets it and
     * shows nothing, because that update comes from the filter change rather than a new message.
     */
    public void handleNewMessage(MessageRoom room) {
        if (isSameRoom(room)) return;

        // Example: the user has scrolled so row 5 is the first fully visible row and the
        // scroll-to-top button is showing; a changed first room is previewed unless a filter
        // change just cleared showNextPreview.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() != 0
                && binding.actionButton.getVisibility() == View.VISIBLE) {
            if (showNextPreview) {
                showRoomMessage(room);
            } else {
                showNextPreview = true;
            }
        }
    }

    /**
     * Opens the notice page with ACTION_VIEW; when no app handles it, or the start is refused, the
     * exception is recorded instead of crashing.
     */
    void openPlayStoreLink() {
        try {
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.notices.example/notification-messageapp")
            );
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Only redraws the rows; nothing is fetched again.
     */
    void clearRoomSelection() {
        if (roomAdapter != null) roomAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the system overlay screen for this package through overlayPermissionLauncher, whose
     * callback either enables the floating button or shows the dialog again. If launching throws,
     * the exception is recorded and nothing else happens, so that path does not reload the list.
     */
    public void requestOverlayPermission() {
        final Uri packageUri = Uri.parse("package:com.brivivex.katalkcapturer");
        final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", packageUri);
        try {

            KatalkMoleSettings.setEnable(getContext(), "pause_fullscreen_ad", true);
            overlayPermissionLauncher.launch(intent);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    void hideBanner() {
        binding.actionButton.setVisibility(View.GONE);
        binding.titleText.setVisibility(View.GONE);

        layoutManager.scrollToPosition(0);
    }

    /**
     * Flips the panel from its current on-screen visibility rather than from showNotification,
     * then sets the field to match.
     */
    void toggleNoticePanel() {
        if (binding.rightPanel.getVisibility() == View.VISIBLE) {
            binding.rightPanel.setVisibility(View.GONE);
            showNotification = false;
        } else {
            binding.rightPanel.setVisibility(View.VISIBLE);
            showNotification = true;
        }

        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * The radio group is read first so fetchRooms subscribes with the current messageOnly value.
     */
    private void refreshMessages() {
        updateMessageTypeRadio();
        fetchRooms();
    }

    private void updateMessageTypeRadio() {
        // With allow_all_app on (its default), the saved radio choice, defaulting to message-only,
        // sets the filter and the group is shown.
        if (KatalkMoleSettings.getEnable(getContext(), "allow_all_app", true)) {
            messageOnly = KatalkMoleSettings.getEnable(getContext(), "all_app_type_message", true);

            binding.radioGroup.setVisibility(View.VISIBLE);
            // The saved choice is restored before the listener is attached, so restoring it on a
            // fresh view does not rewrite the preference, clear showNextPreview or start a fetch.
            if (messageOnly) {
                binding.secondRadio.setChecked(true);
            } else {
                binding.firstRadio.setChecked(true);
            }
            // Setting a listener replaces any earlier one. Each user change clears
            // showNextPreview, saves the choice and fetches again with the new filter.
            binding.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    showNextPreview = false;
                    messageOnly = checkedId == R.id.second_radio;
                    KatalkMoleSettings.setEnable(getContext(), "all_app_type_message", messageOnly);
                    loadRooms();
                }
            });

        } else {
            binding.radioGroup.setVisibility(View.GONE);
            // With allow_all_app off the group is hidden and messageOnly is forced false before
            // the fetch.
            messageOnly = false;
        }
    }

    private void reloadMessages() {
        refreshMessages();
    }

    private void loadRooms() {
        fetchRooms();
    }

    /**
     * contains is a substring test on the slash-joined package list, so a package passes when its
     * name appears anywhere in that string. The check applies only when message-only mode is on
     * and both saved settings still read true.
     */
    private void showRoomMessage(MessageRoom room) {
        // In message-only mode, previews are shown only for the listed messenger apps
        if (messageOnly
                && KatalkMoleSettings.getEnable(getContext(), "allow_all_app", true)
                && KatalkMoleSettings.getEnable(getContext(), "all_app_type_message", true)
                && !"com.kakao.talk/jp.naver.line.android/kr.co.vcnc.android.couple/com.instagram.android/com.whatsapp/com.nhn.android.band/com.facebook.katana/com.facebook.orca/com.viber.voip/org.telegram.messenger/com.tencent.mobileqq/com.tencent.mobileqqi/com.tencent.mm/com.discord/com.twitter.android"
                .contains(room.getPackageName())) {

            return;
        }

        // The preview text is the sender name and the room's display message, joined by " : ".
        binding.titleText.setVisibility(View.VISIBLE);
        binding.titleText.setText(room.getSenderName() + " : " + room.getDisplayMessage(getContext()));
    }

    /**
     * Called only from checkServiceState, once per start, with the listener state just read.
     */
    private void setRunningState(boolean isRunning) {
        isServiceRunning = isRunning;
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * Skips the toast when detached, because the async delete and toggle callbacks can call this
     * after onDetach.
     */
    private void showToast(int message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callbacks the host activity provides; onAttach rejects any context that does not implement
     * them. The fragment leaves opening the guide and filter, showing rooms, starting screens and
     * finishing the activity to these methods.
     */
    public interface InteractionListener extends OverlayListener {

        void openAppGuide();

        void openFilter();

        void finishActivity();

        void showRoom(Bundle args);

        void startActivityForIntent(Intent intent);

        void onImageClicked(View view, String imagePath, String roomName, String packageName, int index, boolean group);
    }
}

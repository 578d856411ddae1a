/*
 * Runs an administrator screen for a local door: it lists, filters, creates, edits and archives
 * members, and it manages their phone credentials and pairing codes. Every network call runs on
 * one background thread, and results come back to the main thread through a Handler. Two counters
 * stamp each request: generation for page-level work and detailGeneration for the detail sheet. A
 * result is applied only while its stamp still matches, so onStop, a newer request or a closed
 * sheet makes late results drop silently. Member changes go through mutationOwnership, so only one
 * runs at a time, and a failed role save may first inspect the door's certificate rotation phase
 * and retry once.
 */
package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapplication.databinding.ActivityDoorUserManagementBinding;
import com.example.myapplication.databinding.ItemDoorUserBinding;
import com.example.myapplication.databinding.ItemDoorUserDeviceBinding;
import com.example.myapplication.databinding.SheetDoorUserDetailBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoorUserManagementActivity extends AppCompatActivity {

    /**
     * Result extra set to true, together with RESULT_OK, when the screen closes because this phone
     * lost administrator access.
     */
    public static final String EXTRA_ADMIN_ACCESS_LOST = "admin_access_lost";

    /**
     * One thread runs every door call in submission order, so a refresh queued behind a mutation
     * sees its effect; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-archived members from the last list response. Only the main thread changes this list,
     * and it feeds filtering, findUser and currentMemberIds.
     */
    private final List<JSONObject> users = new ArrayList<>();
    /**
     * A row click opens the detail sheet for that member's JSON object.
     */
    private final UserAdapter adapter = new UserAdapter(this::showUserDetail);
    /**
     * Guards member changes: begin hands out an id, and a zero id means another change is still
     * running; owns and finish compare against that id.
     */
    private final MemberMutationOwnership mutationOwnership = new MemberMutationOwnership();

    private ActivityDoorUserManagementBinding binding;
    private DoorUserManagementClient client;
    /**
     * Page-level request stamp, raised by each authenticate, refresh or mutation and by onStop and
     * onDestroy; isCurrent compares posted results against it.
     */
    private long generation;

    /**
     * The four detail fields are only meaningful while a sheet is open; the dismiss listener sets
     * all of them back to null.
     */
    private SheetDoorUserDetailBinding detailBinding;
    private JSONObject detailUser;
    private JSONObject detailPairingCode;
    private DoorPairingInvitation detailPairingInvitation;

    /**
     * Reset to ALL in onCreate by checking the all-users button, which fires the filter listener.
     */
    private UserFilter currentFilter = UserFilter.ALL;
    /**
     * Separate stamp for detail loads, so a late device or pairing response cannot land in a sheet
     * opened since or already closed.
     */
    private long detailGeneration;
    private Runnable pairingCountdown;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting correctly if the wall clock is
     * changed during a countdown.
     */
    private long pairingExpiresAtElapsedMs;
    private BottomSheetDialog detailDialog;
    /**
     * Form values saved before leaving for certificate rotation; the next successful
     * authentication restores them once.
     */
    private PendingTlsRoleDraft pendingTlsRoleDraft;
    /**
     * True only when every entry of the last list response carried a boolean attendanceOfficer
     * field; it controls whether that role is shown and sent.
     */
    private boolean attendanceOfficerSupported;
    private boolean userManagementStarted;
    /**
     * Set when onStart finds a mutation still running, so finishMemberMutation re-authenticates
     * once that mutation ends.
     */
    private boolean reauthenticateAfterMutation;
    /**
     * Held from onStart to onStop and closed in onStop; onStart only acquires a new one when none
     * is held.
     */
    private AutoDoorUnlockService.InteractiveBlePauseLease blePauseLease;
    private RefuDialogs.Handle tlsRecoveryConfirmation;
    /**
     * Mutation id held by the open certificate confirmation dialog, so onStop can release that
     * mutation when it dismisses the dialog.
     */
    private long tlsConfirmationMutationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityDoorUserManagementBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.getRoot());

        binding.listDoorUsers.setLayoutManager(new LinearLayoutManager(this));
        binding.listDoorUsers.setAdapter(adapter);
        binding.btnUserManagementBack.setOnClickListener(v -> finish());
        binding.btnRefreshUsers.setOnClickListener(v -> loadUsers());
        binding.btnAddUser.setOnClickListener(v -> showUserDetail(null));
        // Every keystroke in the search box re-runs the filter over the cached list, without a
        // network call.
        binding.inputUserSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderUsers();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        binding.userFilterGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // A single-selection toggle group reports both the button losing its check and the one
            // gaining it, so only the gaining event updates the filter.
            if (!isChecked) {
                return;
            }
            // Any checked id other than the enabled and disabled buttons maps to ALL.
            currentFilter = checkedId == R.id.filterEnabledUsers
                    ? UserFilter.ENABLED
                    : checkedId == R.id.filterDisabledUsers ? UserFilter.DISABLED : UserFilter.ALL;
            renderUsers();
        });
        // Checking the default button runs the listener above once; renderUsers then shows the
        // empty state for the still-empty list.
        binding.userFilterGroup.check(R.id.filterAllUsers);
        // Actions stay disabled until the authentication that onStart triggers succeeds.
        setActionsEnabled(false);
        binding.btnRefreshUsers.setEnabled(false);
        setPageState("正在验证管理员权限…", true, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        userManagementStarted = true;
        // The null check keeps a second lease from being taken when onStart runs without a
        // matching onStop having cleared the old one.
        if (blePauseLease == null) {
            blePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(this, "user_management_screen");
        }
        // While a mutation started before the last stop is still in flight, authentication waits
        // and finishMemberMutation starts it later; authenticating now would raise generation and
        // drop that mutation's result.
        if (mutationOwnership.active()) {
            reauthenticateAfterMutation = true;
            setActionsEnabled(false);
            binding.btnRefreshUsers.setEnabled(false);
            setPageState("正在等待此前成员操作完成…", true, false);
        } else {
            reauthenticateAfterMutation = false;
            authenticateAndLoad();
        }
    }

    @Override
    protected void onStop() {
        // Cleared first, so a mutation released below by cancelPendingTlsConfirmation does not
        // start a new authentication while stopped.
        userManagementStarted = false;
        // Raising both stamps makes every in-flight page and detail result a no-op when it is
        // posted.
        generation++;
        detailGeneration++;
        // Dismisses a waiting certificate confirmation and releases the mutation it held; without
        // this the ownership would stay taken.
        cancelPendingTlsConfirmation();
        clearPairingCountdown();
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        if (blePauseLease != null) {
            blePauseLease.close();
            blePauseLease = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        generation++;
        detailGeneration++;
        clearPairingCountdown();
        // shutdownNow interrupts the running task and drops queued ones; any result already posted
        // is ignored because isCurrent also checks isDestroyed.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void authenticateAndLoad() {
        // The stamp is taken before the task is queued, so a later request or onStop makes every
        // post from this task stale.
        long requestGeneration = ++generation;
        setActionsEnabled(false);
        binding.btnRefreshUsers.setEnabled(false);
        setPageState("正在连接已保存的门禁地址…", true, false);
        executor.execute(() -> {
            try {
                // The cancellation supplier reports true as soon as this request's stamp is no
                // longer current, so authorization can stop early.
                DoorAppAdminClient.Session session = DoorAppAdminClient.authorizeExplicit(this,
                        () -> !isCurrent(requestGeneration),
                        new DoorAppAdminClient.AuthorizationProgress() {
                            @Override
                            public void onConnectingSavedEndpoint() {
                                // The progress callbacks run on the executor thread, so they post
                                // to the main thread and show their text only while this request
                                // is still current.
                                postAuthorizationProgress(requestGeneration, "正在连接已保存的门禁地址…");
                            }

                            @Override
                            public void onRecoveringPinnedEndpoint() {
                                postAuthorizationProgress(requestGeneration, "正在通过原证书安全查找门禁…");
                            }

                            @Override
                            public void onReauthorizing() {
                                postAuthorizationProgress(requestGeneration, "已确认门禁地址，正在重新建立管理员会话…");
                            }
                        });
                // The fresh client is kept local until the main thread has confirmed the request
                // is still current; only then is it published to the field.
                DoorUserManagementClient freshClient = new DoorUserManagementClient(session);
                JSONArray response = freshClient.users();
                main.post(() -> {
                    if (!isCurrent(requestGeneration)) {
                        return;
                    }
                    client = freshClient;
                    replaceUsers(response);
                    setActionsEnabled(true);
                    setPageState("管理员会话已建立，仅保存在本次 App 进程中。", false, false);
                    // The draft is restored after the list has been replaced, so findUser looks up
                    // the member in the fresh data.
                    restorePendingTlsRoleDraft();
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (!isCurrent(requestGeneration)) {
                        return;
                    }
                    // A session or role failure closes the screen with the access-lost result
                    // instead of showing an error.
                    if (isAdministratorAccessFailure(exception)) {
                        finishForAdministratorAccessLoss();
                        return;
                    }
                    client = null;
                    setActionsEnabled(false);
                    // With client cleared, the refresh button acts as a retry: loadUsers finds no
                    // client and calls authenticateAndLoad.
                    binding.btnRefreshUsers.setEnabled(true);
                    binding.textUserManagementEmpty.setVisibility(View.GONE);
                    setPageState("无法打开用户管理：" + userManagementError(exception), false, true);
                });
            }
        });
    }

    private void postAuthorizationProgress(long requestGeneration, String text) {
        main.post(() -> {
            if (isCurrent(requestGeneration)) {
                setPageState(text, true, false);
            }
        });
    }

    private void loadUsers() {
        // The client is copied to a local, so the background task keeps using this instance even
        // if the field is cleared meanwhile.
        DoorUserManagementClient activeClient = client;
        if (activeClient == null) {
            authenticateAndLoad();
            return;
        }
        long requestGeneration = ++generation;
        binding.btnRefreshUsers.setEnabled(false);
        setPageState("正在刷新成员列表…", true, false);
        executor.execute(() -> {
            try {
                JSONArray response = activeClient.users();
                main.post(() -> {
                    if (!isCurrent(requestGeneration)) {
                        return;
                    }
                    replaceUsers(response);
                    binding.btnRefreshUsers.setEnabled(true);
                    setPageState("成员列表已更新。", false, false);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (!isCurrent(requestGeneration)) {
                        return;
                    }
                    if (isAdministratorAccessFailure(exception)) {
                        finishForAdministratorAccessLoss();
                        return;
                    }
                    // Failures that call for endpoint recovery or a new session drop the client
                    // and rerun full authentication instead of reporting an error.
                    if (shouldReauthorizeAfterRefreshFailure(exception)) {
                        client = null;
                        authenticateAndLoad();
                        return;
                    }
                    binding.btnRefreshUsers.setEnabled(true);
                    setPageState("刷新失败：" + userManagementError(exception), false, true);
                });
            }
        });
    }

    private void replaceUsers(JSONArray response) {
        // Support is judged on the raw response, archived entries included, before any of them are
        // filtered out.
        attendanceOfficerSupported = supportsAttendanceOfficer(response);
        users.clear();
        for (int index = 0; index < response.length(); index++) {
            JSONObject user = response.optJSONObject(index);
            // Entries that are not objects, and entries marked archived, never reach the list, so
            // no row, lookup or reconciliation sees them.
            if (user != null && !user.optBoolean("archived", false)) {
                users.add(user);
            }
        }
        renderUsers();
    }

    private void renderUsers() {
        // The guard covers calls before binding exists, such as a search watcher event during
        // setup.
        if (binding == null) {
            return;
        }
        // The query is trimmed and lower-cased with the root locale, so matching does not depend
        // on the device language.
        String query = binding.inputUserSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject user : users) {
            if (DoorUserManagementPresentation.matchesUser(user, query, currentFilter.name())) {
                visible.add(user);
            }
        }
        adapter.submit(visible, attendanceOfficerSupported);
        // The empty text tells two cases apart; for example, with three members and a query that
        // matches none, the no-match message is shown rather than the add-member prompt.
        binding.textUserManagementEmpty.setText(users.isEmpty()
                ? "还没有门禁成员，可点击右上角 + 添加" : "暂无匹配成员");
        binding.textUserManagementEmpty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showUserDetail(JSONObject user) {
        // Until a session exists, row clicks and the add button do nothing.
        if (client == null) {
            return;
        }
        // Raising the stamp drops any detail load still running for a previously opened sheet.
        detailGeneration++;
        detailUser = user;
        detailPairingCode = null;
        clearPairingCountdown();
        detailDialog = new BottomSheetDialog(this);
        // Touches outside the sheet do not dismiss it, so a half-filled form is not lost by
        // accident.
        detailDialog.setCanceledOnTouchOutside(false);
        detailBinding = SheetDoorUserDetailBinding.inflate(getLayoutInflater());
        detailDialog.setContentView(detailBinding.getRoot());
        detailDialog.setOnShowListener(dialog -> expandDetailSheet());
        // The dismiss listener is the single place where detail state is cleared; raising the
        // stamp makes later detail posts fail isCurrentDetail.
        detailDialog.setOnDismissListener(dialog -> {
            detailGeneration++;
            clearPairingCountdown();
            detailDialog = null;
            detailBinding = null;
            detailUser = null;
            detailPairingCode = null;
            detailPairingInvitation = null;
        });
        bindDetail(user);
        detailDialog.show();
        // A new member has no id yet, so there are no devices or pairing state to load.
        if (user != null) {
            loadDetailData();
        }
    }

    private void expandDetailSheet() {
        if (detailDialog == null) {
            return;
        }
        // The Material bottom sheet container is looked up by its library id; if it is missing,
        // the sheet keeps its default behaviour.
        FrameLayout sheet = detailDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        sheet.setBackgroundColor(Color.TRANSPARENT);
        // Full height plus disabled dragging, hiding and the collapsed state keeps the sheet fully
        // open, so dragging cannot collapse or hide it.
        sheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        sheet.requestLayout();
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
        behavior.setDraggable(false);
        behavior.setHideable(false);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void bindDetail(JSONObject user) {
        boolean existing = user != null;
        detailBinding.textDetailTitle.setText(existing ? user.optString("name", "成员详情") : "新增成员");
        detailBinding.textDetailSubtitle.setText(existing
                ? user.optString("id", "") : "创建后可生成六位配对码");
        detailBinding.inputDetailName.setText(existing ? user.optString("name") : "");
        detailBinding.inputDetailEmployeeNo.setText(existing ? user.optString("employeeNo") : "");
        detailBinding.inputDetailDepartment.setText(existing ? user.optString("department") : "");
        detailBinding.inputPairingDeviceLabel.setText("手机");
        // A new member starts enabled; an existing one defaults to enabled when the field is
        // absent.
        detailBinding.switchDetailEnabled.setChecked(!existing || user.optBoolean("enabled", true));
        detailBinding.switchDetailAdministrator.setChecked(existing && user.optBoolean("administrator", false));
        boolean administrator = existing && user.optBoolean("administrator", false);
        // The two roles exclude each other, so an administrator always shows the attendance switch
        // unchecked.
        detailBinding.switchDetailAttendanceOfficer.setChecked(existing
                && !administrator && user.optBoolean("attendanceOfficer", false));
        detailBinding.switchDetailAttendanceOfficer.setVisibility(
                attendanceOfficerSupported ? View.VISIBLE : View.GONE);
        detailBinding.textAttendanceOfficerHint.setVisibility(
                attendanceOfficerSupported ? View.VISIBLE : View.GONE);
        // The administrator switch stays disabled until renderDevices has checked the member's
        // phones.
        detailBinding.switchDetailAdministrator.setEnabled(false);
        detailBinding.textAdministratorHint.setText(existing
                ? "正在读取手机凭据…" : "请先保存成员并完成至少一台手机绑定后，再授予管理员权限。");
        detailBinding.btnArchiveUser.setVisibility(existing ? View.VISIBLE : View.GONE);
        // Pairing needs a member id, so a new member's pairing button is disabled until the member
        // is created.
        detailBinding.btnGeneratePairingCode.setEnabled(existing);
        detailBinding.btnGeneratePairingCode.setText(existing ? "生成配对码" : "保存成员后可生成配对码");
        detailBinding.btnCancelPairingCode.setVisibility(View.GONE);
        clearPairingInvitation();
        detailBinding.textPairingCodeValue.setText("——— ———");
        detailBinding.textPairingCodeState.setText(existing
                ? "正在读取邀请码状态…" : "保存成员后可生成邀请码");
        detailBinding.textNoDevices.setVisibility(View.VISIBLE);
        detailBinding.detailDeviceList.removeAllViews();
        detailBinding.textDetailStatus.setText(existing
                ? "正在读取成员详情…" : "填写成员资料后保存。管理员权限需要已有有效手机。");
        // The listeners are attached again on every bind because bindDetail runs again on the same
        // sheet after a member is created or saved.
        detailBinding.btnCloseUserDetail.setOnClickListener(v -> detailDialog.dismiss());
        detailBinding.btnSaveUserDetail.setOnClickListener(v -> saveDetail());
        detailBinding.btnArchiveUser.setOnClickListener(v -> confirmArchive());
        detailBinding.btnGeneratePairingCode.setOnClickListener(v -> generatePairingCode());
        detailBinding.btnCopyPairingInvitation.setOnClickListener(v -> copyPairingInvitation());
        detailBinding.btnCancelPairingCode.setOnClickListener(v -> confirmCancelPairingCode());
    }

    private void loadDetailData() {
        DoorUserManagementClient activeClient = client;
        // Nothing loads without an existing member, a session and an open sheet.
        if (detailUser == null || activeClient == null || detailBinding == null) {
            return;
        }
        String memberId = detailUser.optString("id", "");
        long requestGeneration = ++detailGeneration;
        detailBinding.textDetailStatus.setText("正在读取手机与邀请码…");
        executor.execute(() -> {
            try {
                // Both calls run in sequence; if either throws, neither result is rendered. The
                // pairing state comes back for the door as a whole, and renderPairingCode checks
                // whether it belongs to this member.
                JSONArray devices = activeClient.devices(memberId);
                JSONObject pairing = activeClient.currentPairingCode();
                main.post(() -> {
                    // Besides the stamp, the member id must still match the one shown, so a
                    // reopened sheet for another member ignores this response.
                    if (!isCurrentDetail(requestGeneration, memberId)) {
                        return;
                    }
                    renderDevices(devices);
                    detailPairingCode = pairing;
                    renderPairingCode(pairing);
                    detailBinding.textDetailStatus.setText("成员资料已加载。");
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (!isCurrentDetail(requestGeneration, memberId)) {
                        return;
                    }
                    if (isAdministratorAccessFailure(exception)) {
                        finishForAdministratorAccessLoss();
                        return;
                    }
                    detailBinding.textDetailStatus.setText("读取详情失败："
                            + userManagementError(exception));
                });
            }
        });
    }

    private void renderDevices(JSONArray devices) {
        detailBinding.detailDeviceList.removeAllViews();
        boolean hasActiveDevice = false;
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device == null) {
                continue;
            }
            boolean enabled = device.optBoolean("enabled", false);
            boolean pending = device.optBoolean("pending", false);
            // A phone counts as active only when it is enabled and not pending; for example, an
            // enabled device still pending does not unlock the administrator switch.
            hasActiveDevice |= enabled && !pending;
            ItemDoorUserDeviceBinding row = ItemDoorUserDeviceBinding.inflate(LayoutInflater.from(this),
                    detailBinding.detailDeviceList, false);
            String credentialId = device.optString("credentialId");
            row.textDeviceLabel.setText(device.optString("label", "手机"));
            row.textDeviceMetadata.setText((pending ? "待完成" : enabled ? "已启用" : "已停用")
                    + " · " + DoorUserManagementPresentation.shortCredentialId(credentialId));
            // Each row captures its own label and credential id for the revoke confirmation.
            row.btnRevokeDevice.setOnClickListener(v -> confirmRevokeDevice(
                    device.optString("label", "这台手机"), credentialId));
            detailBinding.detailDeviceList.addView(row.getRoot());
        }
        detailBinding.textNoDevices.setVisibility(devices.length() == 0 ? View.VISIBLE : View.GONE);
        boolean currentAdministrator = detailUser != null && detailUser.optBoolean("administrator", false);
        // An existing administrator keeps the switch usable even without an active phone, so the
        // role can still be removed; a non-administrator with no active phone cannot be promoted.
        detailBinding.switchDetailAdministrator.setEnabled(hasActiveDevice || currentAdministrator);
        detailBinding.textAdministratorHint.setText(hasActiveDevice
                ? "管理员角色立即作用于该成员的已启用手机。"
                : "管理员需至少拥有一台已启用手机。");
    }

    private void renderPairingCode(JSONObject pairing) {
        // The countdown and invitation are cleared first, so a state change (for example, from
        // active to expired) leaves no old QR code or timer behind.
        clearPairingCountdown();
        clearPairingInvitation();
        String state = pairing.optString("state", "none");
        String pairingMemberId = pairing.optString("memberId", "");
        // The door reports one current code, which may belong to another member; this flag chooses
        // between the member's own states and the occupied state.
        boolean belongsToDetail = detailUser != null
                && detailUser.optString("id", "").equals(pairingMemberId);
        // Branch order matters: locked, exchanged and expired states that belong to another member
        // fall through to the final no-code branch, and only an active code from another member is
        // shown as occupied.
        if ("active".equals(state) && belongsToDetail) {
            String code = pairing.optString("code", "");
            detailBinding.textPairingCodeValue.setText(
                    DoorUserManagementPresentation.formatPairingCode(code));
            detailBinding.btnGeneratePairingCode.setText("重新生成配对码");
            detailBinding.btnCancelPairingCode.setVisibility(View.VISIBLE);
            renderPairingInvitation(pairing);
            // Missing expiry or attempt counts default to zero, which makes the countdown reload
            // the detail on its first tick.
            showPairingCountdown(pairing.optInt("expiresInSeconds", 0),
                    pairing.optInt("attemptsRemaining", 0));
        } else if ("locked".equals(state) && belongsToDetail) {
            detailBinding.textPairingCodeValue.setText("已锁定");
            detailBinding.textPairingCodeState.setText("连续错误三次，当前邀请码已作废；约 "
                    + pairing.optInt("lockedForSeconds", 0) + " 秒后显示过期状态。 ");
            detailBinding.btnGeneratePairingCode.setText("生成新配对码");
            detailBinding.btnCancelPairingCode.setVisibility(View.VISIBLE);
        } else if ("exchanged".equals(state) && belongsToDetail) {
            detailBinding.textPairingCodeValue.setText("绑定中");
            detailBinding.textPairingCodeState.setText("新手机正在完成绑定；完成、取消或超时前不能创建另一项绑定。 ");
            detailBinding.btnGeneratePairingCode.setText("等待绑定完成");
            // While a new phone finishes binding for this member, generating is blocked; the check
            // at the end keeps this disabled state.
            detailBinding.btnGeneratePairingCode.setEnabled(false);
            detailBinding.btnCancelPairingCode.setVisibility(View.VISIBLE);
        } else if ("active".equals(state)) {
            detailBinding.textPairingCodeValue.setText("已占用");
            detailBinding.textPairingCodeState.setText("当前邀请码属于另一位成员。生成新码会立即替代它。 ");
            detailBinding.btnGeneratePairingCode.setText("替代并生成新码");
            detailBinding.btnCancelPairingCode.setVisibility(View.GONE);
        } else if ("expired".equals(state) && belongsToDetail) {
            detailBinding.textPairingCodeValue.setText("已过期");
            detailBinding.textPairingCodeState.setText("当前邀请码已失效。 ");
            detailBinding.btnGeneratePairingCode.setText("生成新配对码");
            detailBinding.btnCancelPairingCode.setVisibility(View.GONE);
        } else {
            detailBinding.textPairingCodeValue.setText("——— ———");
            detailBinding.textPairingCodeState.setText("暂无活动邀请码。 ");
            detailBinding.btnGeneratePairingCode.setText("生成配对码");
            detailBinding.btnCancelPairingCode.setVisibility(View.GONE);
        }
        // Every other state re-enables generation for an existing member, undoing the disabled
        // state left by an earlier exchanged render.
        if (!("exchanged".equals(state) && belongsToDetail)) {
            detailBinding.btnGeneratePairingCode.setEnabled(detailUser != null);
        }
    }

    private void renderPairingInvitation(JSONObject pairing) {
        try {
            // The invitation is stored only after parsing and QR encoding both succeed, so the
            // copy button is never offered without a valid invitation.
            DoorPairingInvitation invitation = DoorPairingInvitation.fromPairingCodeResponse(pairing);
            BarcodeEncoder encoder = new BarcodeEncoder();
            // The QR bitmap is 720 by 720 pixels.
            Bitmap qrCode = encoder.encodeBitmap(invitation.encode(), BarcodeFormat.QR_CODE, 720, 720);
            detailBinding.imagePairingInvitationQr.setImageBitmap(qrCode);
            detailPairingInvitation = invitation;
            detailBinding.imagePairingInvitationQr.setVisibility(View.VISIBLE);
            detailBinding.btnCopyPairingInvitation.setVisibility(View.VISIBLE);
            detailBinding.textPairingInvitationState.setText(
                    "扫码或复制邀请后，新手机可在同一 Wi-Fi 下固定证书完成绑定。");
            detailBinding.textPairingInvitationState.setVisibility(View.VISIBLE);
        } catch (WriterException exception) {
            detailBinding.textPairingInvitationState.setText("无法生成绑定邀请二维码，请重新生成配对码。");
            detailBinding.textPairingInvitationState.setVisibility(View.VISIBLE);
        } catch (IllegalArgumentException exception) {
            detailBinding.textPairingInvitationState.setText(
                    "当前门禁尚未提供局域网绑定邀请；新手机仍需近距离 BLE 发现。");
            detailBinding.textPairingInvitationState.setVisibility(View.VISIBLE);
        }
    }

    private void clearPairingInvitation() {
        // The field is cleared even when no sheet is bound, so a copy cannot reuse an invitation
        // from a closed sheet.
        detailPairingInvitation = null;
        if (detailBinding == null) {
            return;
        }
        detailBinding.imagePairingInvitationQr.setImageDrawable(null);
        detailBinding.imagePairingInvitationQr.setVisibility(View.GONE);
        detailBinding.textPairingInvitationState.setText("");
        detailBinding.textPairingInvitationState.setVisibility(View.GONE);
        detailBinding.btnCopyPairingInvitation.setVisibility(View.GONE);
    }

    private void copyPairingInvitation() {
        DoorPairingInvitation invitation = detailPairingInvitation;
        if (invitation == null || detailBinding == null) {
            return;
        }
        // getSystemService can return null, and in that case a status message is shown instead of
        // copying.
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            detailBinding.textPairingInvitationState.setText("当前设备无法访问剪贴板。");
            detailBinding.textPairingInvitationState.setVisibility(View.VISIBLE);
            return;
        }
        // The clipboard gets the same encoded text that the QR code carries.
        clipboard.setPrimaryClip(ClipData.newPlainText(
                "REFU pairing invitation", invitation.encode()));
        detailBinding.textPairingInvitationState.setText(
                "绑定邀请已复制；它会随当前六位码一起过期或失效。");
        detailBinding.textPairingInvitationState.setVisibility(View.VISIBLE);
    }

    private void showPairingCountdown(int seconds, int attemptsRemaining) {
        // Negative durations clamp to zero; for example, an expiresInSeconds of 90 sets the
        // deadline 90000 ms after now.
        pairingExpiresAtElapsedMs = SystemClock.elapsedRealtime() + Math.max(0, seconds) * 1000L;
        pairingCountdown = new Runnable() {
            @Override
            public void run() {
                // Each tick stops by itself once the sheet closes or the stored pairing state is
                // no longer active, even without clearPairingCountdown.
                if (detailBinding == null || detailUser == null || detailPairingCode == null
                        || !"active".equals(detailPairingCode.optString("state"))) {
                    return;
                }
                long remaining = Math.max(0L, pairingExpiresAtElapsedMs - SystemClock.elapsedRealtime());
                // The seconds round up: 1500 ms left shows 2, 1 ms shows 1, and 0 shows 0. The
                // attempts figure is the one captured when the countdown started.
                detailBinding.textPairingCodeState.setText("剩余 " + ((remaining + 999L) / 1000L)
                        + " 秒，错误还可尝试 " + attemptsRemaining + " 次");
                // The runnable reposts itself once a second; at zero it reloads from the door to
                // learn the state that follows expiry.
                if (remaining > 0L) {
                    main.postDelayed(this, 1000L);
                } else {
                    loadDetailData();
                }
            }
        };
        // The first tick runs at once, so the text appears without waiting a second.
        pairingCountdown.run();
    }

    private void clearPairingCountdown() {
        if (pairingCountdown != null) {
            // Removing the pending callback stops the chain; clearing the fields makes the next
            // countdown start from a fresh deadline.
            main.removeCallbacks(pairingCountdown);
        }
        pairingCountdown = null;
        pairingExpiresAtElapsedMs = 0L;
    }

    private void saveDetail() {
        if (detailBinding == null || client == null) {
            return;
        }
        String name = detailBinding.inputDetailName.getText().toString().trim();
        // An empty name after trimming blocks the save and puts the error on the name field.
        if (name.isEmpty()) {
            detailBinding.inputDetailName.setError("请填写姓名");
            detailBinding.inputDetailName.requestFocus();
            return;
        }
        String employeeNo = detailBinding.inputDetailEmployeeNo.getText().toString().trim();
        String department = detailBinding.inputDetailDepartment.getText().toString().trim();
        boolean enabled = detailBinding.switchDetailEnabled.isChecked();
        boolean administrator = detailBinding.switchDetailAdministrator.isChecked();
        // Administrators never carry the attendance role in the request, whatever the hidden
        // switch holds.
        boolean attendanceOfficer = !administrator && detailBinding.switchDetailAttendanceOfficer.isChecked();
        String memberId = detailUser == null ? "" : detailUser.optString("id");
        // A lowered role covers an existing administrator who is demoted or disabled; such a save
        // first asks for confirmation.
        boolean reducingAdminAccess = detailUser != null
                && detailUser.optBoolean("administrator", false)
                && (!administrator || !enabled);
        // Only an existing non-administrator made an enabled administrator gets the success text
        // about confirming certificates on their own phone.
        boolean promotingAdministrator = detailUser != null
                && !detailUser.optBoolean("administrator", false)
                && administrator
                && enabled;
        // When the change removes this phone's own administrator role, the mutation ends the
        // screen with the access-lost result instead of refreshing.
        boolean endsCurrentAdministratorAccess =
                DoorAccountRolePresentation.selfMemberLosesAdministratorAccess(
                        activeMemberId(), memberId, administrator, enabled);
        JSONObject request;
        try {
            request = new JSONObject()
                    .put("name", name)
                    .put("employeeNo", employeeNo)
                    .put("department", department)
                    .put("enabled", enabled)
                    .put("administrator", administrator);
            putAttendanceOfficerIfSupported(request, attendanceOfficerSupported,
                    administrator, attendanceOfficer);
            // The id is sent only for existing members; its absence makes the upsert a create.
            if (!memberId.isEmpty()) {
                request.put("id", memberId);
            }
        } catch (Exception exception) {
            setPageState("无法准备成员资料，请重新填写后重试。", false, true);
            return;
        }
        DoorUserManagementClient activeClient = client;
        // New members take a separate path, because a create whose reply is lost has to be
        // reconciled against the member list.
        if (detailUser == null) {
            createMember(activeClient, request);
            return;
        }
        // Only this existing-member save allows the certificate rotation recovery path; the other
        // mutations pass false.
        Runnable save = () -> runMutation("正在保存成员资料…",
                () -> activeClient.upsert(request), promotingAdministrator
                        ? "管理员身份已启用。若存在待确认的门禁证书，请让该管理员在自己的手机上确认。"
                        : "成员资料已保存。", false, false, endsCurrentAdministratorAccess, true);
        if (reducingAdminAccess) {
            confirmDangerous("确认降低管理员权限",
                    "该操作会关闭此成员的管理员能力。系统会阻止最后一位有效管理员被停用或降级。",
                    "确认保存", save);
        } else {
            save.run();
        }
    }

    private void createMember(DoorUserManagementClient activeClient, JSONObject request) {
        if (activeClient == null) {
            return;
        }
        // A zero id means another member change is running, so this create is dropped.
        long mutationId = mutationOwnership.begin();
        if (mutationId == 0L) {
            return;
        }
        // The ids known before the create let reconciliation pick out a member that appeared only
        // after it.
        Set<String> idsBeforeCreate = currentMemberIds();
        long requestGeneration = ++generation;
        // Raising the detail stamp drops any in-flight detail load, since the sheet is rebound
        // after the create.
        detailGeneration++;
        setPageState("正在创建成员资料…", true, false);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText("正在创建成员资料…");
            detailBinding.btnSaveUserDetail.setEnabled(false);
            detailBinding.btnGeneratePairingCode.setEnabled(false);
        }
        executor.execute(() -> {
            try {
                JSONObject response = activeClient.upsert(request);
                // The created id comes from the create reply, and the list is then fetched again
                // so the new member can be looked up.
                String createdMemberId = DoorPinnedEndpointRecoveryPolicy.createdMemberId(response);
                JSONArray refreshed = activeClient.users();
                main.post(() -> finishCreatedMember(mutationId, requestGeneration, refreshed, createdMemberId,
                        "成员已创建，现在可以生成配对码。"));
            } catch (Exception exception) {
                // Failures that cannot happen after the door accepted the request are reported
                // directly; the rest are checked against a fresh list.
                if (!shouldReconcileCreateOutcome(exception)) {
                    main.post(() -> showCreateFailure(mutationId, requestGeneration, exception));
                    return;
                }
                try {
                    JSONArray refreshed = activeClient.users();
                    main.post(() -> reconcileCreatedMemberOutcome(
                            mutationId, requestGeneration, refreshed, idsBeforeCreate, request));
                } catch (Exception refreshException) {
                    // If even the list cannot be read, the outcome stays unknown and saving stays
                    // disabled, so the same member is not created twice.
                    main.post(() -> showUnconfirmedCreateOutcome(
                            mutationId, requestGeneration,
                            "创建结果尚未确认，请勿重复提交，刷新成员列表后确认。"));
                }
            }
        });
    }

    private void finishCreatedMember(long mutationId, long requestGeneration, JSONArray refreshed,
                                     String createdMemberId, String success) {
        // Ownership is released before the stamp check, so a stale result still frees the next
        // mutation.
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        replaceUsers(refreshed);
        JSONObject created = findUser(createdMemberId);
        // A reply id that is not in the fresh list is treated as an unconfirmed outcome, not as
        // success.
        if (created == null) {
            showUnconfirmedCreateOutcome(mutationId, requestGeneration,
                    "成员可能已经创建，但成员列表未确认；请刷新成员列表后检查。");
            return;
        }
        setPageState(success, false, false);
        // The sheet adopts the created member and is rebound, which shows the archive and pairing
        // controls for it.
        detailUser = created;
        if (detailBinding != null) {
            bindDetail(created);
            loadDetailData();
        }
    }

    private void reconcileCreatedMemberOutcome(long mutationId, long requestGeneration,
                                               JSONArray refreshed, Set<String> idsBeforeCreate,
                                               JSONObject submittedProfile) {
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        replaceUsers(refreshed);
        // Candidates are members not in the earlier id set whose profile matches what was
        // submitted.
        List<JSONObject> matches = DoorUserManagementPresentation.matchingNewMembers(
                users, idsBeforeCreate, submittedProfile);
        // Only exactly one match counts as the created member; zero or several leave the outcome
        // for the user to check in the list.
        if (matches.size() == 1) {
            finishCreatedMember(mutationId, requestGeneration, refreshed,
                    matches.get(0).optString("id", ""), "成员已创建，现在可以生成配对码。");
            return;
        }
        showUnconfirmedCreateOutcome(mutationId, requestGeneration, matches.isEmpty()
                ? "创建结果尚未确认，请刷新成员列表后检查。"
                : "发现多个相同资料成员，请在列表中确认。");
    }

    private void showCreateFailure(long mutationId, long requestGeneration, Exception exception) {
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        if (isAdministratorAccessFailure(exception)) {
            finishForAdministratorAccessLoss();
            return;
        }
        String message = "门禁拒绝创建成员：" + userManagementError(exception);
        setPageState(message, false, true);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(message);
            // The door rejected the request outright, so saving is allowed again.
            detailBinding.btnSaveUserDetail.setEnabled(true);
        }
    }

    private void showUnconfirmedCreateOutcome(long mutationId, long requestGeneration, String message) {
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        setPageState(message, false, true);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(message);
            // Do not submit a second mutation until the unknown outcome is resolved.
            detailBinding.btnSaveUserDetail.setEnabled(false);
        }
    }

    private Set<String> currentMemberIds() {
        Set<String> ids = new HashSet<>();
        for (JSONObject user : users) {
            if (user != null) {
                // Ids are upper-cased, so the comparison inside matchingNewMembers does not depend
                // on letter case.
                ids.add(user.optString("id", "").toUpperCase(Locale.ROOT));
            }
        }
        return ids;
    }

    /**
     * Decides whether a failed create might still have been applied by the door, in which case the
     * list must be checked before reporting.
     */
    static boolean shouldReconcileCreateOutcome(Exception exception) {
        String code = DoorLocalNetworkPolicy.failureCode(exception);
        // These failures may happen after the door already accepted the create request.
        if ("USER_CREATE_RESPONSE_INVALID".equals(code)
                || "LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(code)
                || "LOCAL_HTTPS_RESPONSE_INVALID".equals(code)) {
            return true;
        }
        // Other exception types fail the create outright; among request failures, only the two
        // transport kinds listed below count as a possibly applied create.
        if (!(exception instanceof DoorLocalHttpsClient.RequestFailure)) {
            return false;
        }
        DoorLocalHttpsClient.RequestFailure.Kind kind =
                ((DoorLocalHttpsClient.RequestFailure) exception).kind;
        return kind == DoorLocalHttpsClient.RequestFailure.Kind.ENDPOINT_TRANSPORT
                || kind == DoorLocalHttpsClient.RequestFailure.Kind.RESPONSE_TRANSPORT;
    }

    private void generatePairingCode() {
        if (detailUser == null || client == null || detailBinding == null) {
            return;
        }
        String memberId = detailUser.optString("id");
        String label = detailBinding.inputPairingDeviceLabel.getText().toString().trim();
        // A blank label falls back to the default phone label.
        if (label.isEmpty()) {
            label = "手机";
        }
        String requestedLabel = label;
        DoorUserManagementClient activeClient = client;
        Runnable generate = () -> runMutation("正在生成配对码…",
                () -> activeClient.createPairingCode(memberId, requestedLabel), "配对码已生成。", false, false, false, false);
        // When the door's active code belongs to another member, generating replaces it, so the
        // user confirms first.
        if (detailPairingCode != null && "active".equals(detailPairingCode.optString("state"))
                && !memberId.equals(detailPairingCode.optString("memberId"))) {
            confirmDangerous("替代当前邀请码",
                    "当前邀请码属于另一位成员。生成新码会立即作废旧码。",
                    "替代并生成", generate);
        } else {
            generate.run();
        }
    }

    private void confirmCancelPairingCode() {
        if (detailPairingCode == null || detailUser == null) {
            return;
        }
        DoorUserManagementClient activeClient = client;
        if (activeClient == null) {
            return;
        }
        confirmDangerous("取消邀请码",
                "新手机将不能继续使用当前邀请码完成绑定。",
                "取消邀请码", () -> runMutation("正在取消邀请码…", () -> {
                    activeClient.cancelPairingCode();
                    return null;
                }, "邀请码已取消。", false, false, false, false));
    }

    private void confirmRevokeDevice(String label, String credentialId) {
        DoorUserManagementClient activeClient = client;
        if (activeClient == null) {
            return;
        }
        confirmDangerous("撤销手机凭据",
                "撤销后“" + label + "”将立即失去开门权限。",
                "撤销手机", () -> runMutation("正在撤销手机…", () -> {
                            activeClient.revokeDevice(credentialId);
                            return null;
                        }, "手机凭据已撤销。", false, false,
                        DoorAccountRolePresentation.currentCredentialRevoked(
                                activeCredentialId(), credentialId),
                        false));
    }

    private void confirmArchive() {
        if (detailUser == null) {
            return;
        }
        DoorUserManagementClient activeClient = client;
        if (activeClient == null) {
            return;
        }
        String name = detailUser.optString("name", "该成员");
        String memberId = detailUser.optString("id");
        confirmDangerous("归档成员",
                "归档“" + name + "”会撤销其所有手机凭据；历史门禁和考勤记录仍会保留。",
                "归档成员", () -> runMutation("正在归档成员…", () -> {
                    activeClient.archive(memberId);
                    // Archiving passes dismissDetail, so the sheet closes after the refreshed list
                    // is shown.
                    return null;
                }, "成员已归档。", true, false,
                DoorAccountRolePresentation.currentMemberArchived(
                        activeMemberId(), memberId),
                false));
    }

    private void runMutation(String progress, ThrowingAction action, String success,
                             boolean dismissDetail, boolean adoptCreatedUser,
                             boolean endsCurrentAdministratorAccess, boolean allowTlsRoleRecovery) {
        // The client is captured once; retries inside the recovery path keep using this same
        // instance.
        DoorUserManagementClient activeClient = client;
        if (activeClient == null) {
            return;
        }
        // Each mutation holds ownership from here until one of the finishing paths calls
        // finishMemberMutation.
        long mutationId = mutationOwnership.begin();
        if (mutationId == 0L) {
            return;
        }
        // A new page stamp drops any refresh still running, and the detail stamp drops any detail
        // load.
        long requestGeneration = ++generation;
        detailGeneration++;
        // The member id is captured now, so the sheet can be reloaded for the same member after
        // the list is refreshed.
        String detailMemberId = detailUser == null ? "" : detailUser.optString("id", "");
        setPageState(progress, true, false);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(progress);
            detailBinding.btnSaveUserDetail.setEnabled(false);
            detailBinding.btnGeneratePairingCode.setEnabled(false);
        }
        // Each recovery object is tied to one mutation, and its flags survive the retry.
        TlsRoleMutationRecovery recovery = allowTlsRoleRecovery
                ? new TlsRoleMutationRecovery() : null;
        executor.execute(() -> executeMutation(mutationId, requestGeneration, activeClient, action,
                success, dismissDetail, adoptCreatedUser, endsCurrentAdministratorAccess,
                detailMemberId, recovery));
    }

    private void executeMutation(long mutationId, long requestGeneration,
                                 DoorUserManagementClient activeClient, ThrowingAction action,
                                 String success, boolean dismissDetail, boolean adoptCreatedUser,
                                 boolean endsCurrentAdministratorAccess, String detailMemberId,
                                 @Nullable TlsRoleMutationRecovery recovery) {
        // Set once the action returns; a later failure, such as a failed refresh, then never
        // enters certificate recovery.
        boolean mutationAccepted = false;
        try {
            JSONObject mutationResponse = action.run();
            mutationAccepted = true;
            String createdMemberId = adoptCreatedUser
                    ? DoorPinnedEndpointRecoveryPolicy.createdMemberId(mutationResponse) : "";
            // After removing this phone's own access, the session can no longer list members, so
            // the refresh is skipped and the screen closes.
            if (endsCurrentAdministratorAccess) {
                main.post(() -> {
                    finishMemberMutation(mutationId);
                    if (isCurrent(requestGeneration)) {
                        finishForAdministratorAccessLoss();
                    }
                });
                return;
            }
            JSONArray refreshed = activeClient.users();
            main.post(() -> finishMutation(mutationId, requestGeneration, refreshed, success,
                    dismissDetail, adoptCreatedUser, detailMemberId, createdMemberId));
        } catch (Exception exception) {
            // Recovery is inspected only when the action itself failed, the path allows it, and
            // the policy accepts the failure code and retry state; after the single retry,
            // failures take the normal path.
            if (!mutationAccepted && recovery != null
                    && TlsRoleMutationRecoveryPolicy.shouldInspect(
                    DoorLocalNetworkPolicy.failureCode(exception),
                    true, recovery.retryUsed)) {
                main.post(() -> showTlsRecoveryProgress(mutationId, requestGeneration,
                        "正在核对门禁证书状态…"));
                // This already runs on the executor thread, so the inspection is called directly
                // instead of queued.
                inspectTlsRoleMutationRecovery(mutationId, requestGeneration, activeClient, action,
                        success, dismissDetail, adoptCreatedUser, endsCurrentAdministratorAccess,
                        detailMemberId, recovery);
                return;
            }
            main.post(() -> showMutationFailure(mutationId, requestGeneration, exception, recovery));
        }
    }

    private void finishMutation(long mutationId, long requestGeneration, JSONArray refreshed,
                                String success, boolean dismissDetail, boolean adoptCreatedUser,
                                String detailMemberId, String createdMemberId) {
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        replaceUsers(refreshed);
        setPageState(success, false, false);
        // Dismissing the sheet runs its listener, which clears the detail state, so nothing is
        // reloaded.
        if (dismissDetail && detailDialog != null) {
            detailDialog.dismiss();
            return;
        }
        // A created member's id comes from the reply; otherwise the id captured when the mutation
        // started is used. findUser may return null if the member left the list.
        String resolvedMemberId = adoptCreatedUser ? createdMemberId : detailMemberId;
        if (!resolvedMemberId.isEmpty()) {
            detailUser = findUser(resolvedMemberId);
            if (detailUser != null && detailBinding != null) {
                bindDetail(detailUser);
                loadDetailData();
            }
        }
    }

    private void showMutationFailure(long mutationId, long requestGeneration, Exception exception,
                                     @Nullable TlsRoleMutationRecovery recovery) {
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        if (isAdministratorAccessFailure(exception)) {
            finishForAdministratorAccessLoss();
            return;
        }
        // The prefix tells the user that the certificate candidate was already removed but the
        // member save still failed.
        String prefix = recovery != null && recovery.candidateCleared
                ? "候选证书已清除，但成员资料尚未保存："
                : "操作被拒绝：";
        String message = prefix + userManagementError(exception);
        setPageState(message, false, true);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(message);
        }
        if (detailBinding != null) {
            detailBinding.btnSaveUserDetail.setEnabled(true);
            // Pairing is re-enabled only when a member is open.
            detailBinding.btnGeneratePairingCode.setEnabled(detailUser != null);
        }
    }

    private void showTlsRecoveryProgress(long mutationId, long requestGeneration, String message) {
        // Progress is shown only while the request is current and the mutation still holds
        // ownership, so a released mutation cannot overwrite newer status.
        if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
            return;
        }
        setPageState(message, true, false);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(message);
        }
    }

    private void inspectTlsRoleMutationRecovery(long mutationId, long requestGeneration,
                                                DoorUserManagementClient activeClient,
                                                ThrowingAction action, String success,
                                                boolean dismissDetail, boolean adoptCreatedUser,
                                                boolean endsCurrentAdministratorAccess,
                                                String detailMemberId,
                                                TlsRoleMutationRecovery recovery) {
        // Runs on the executor; a stale request only releases ownership, and that release is
        // posted to the main thread.
        if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
            main.post(() -> finishMemberMutation(mutationId));
            return;
        }
        try {
            DoorTlsRotationClient.Status status = DoorTlsRotationClient.inspect(this);
            main.post(() -> resolveTlsRoleMutationRecovery(mutationId, requestGeneration,
                    activeClient, action, success, dismissDetail, adoptCreatedUser,
                    endsCurrentAdministratorAccess, detailMemberId, recovery, status));
        } catch (Exception exception) {
            main.post(() -> finishTlsRecovery(mutationId, requestGeneration,
                    "无法核对门禁证书状态，成员资料尚未保存："
                            + userManagementError(exception)));
        }
    }

    private void resolveTlsRoleMutationRecovery(long mutationId, long requestGeneration,
                                                DoorUserManagementClient activeClient,
                                                ThrowingAction action, String success,
                                                boolean dismissDetail, boolean adoptCreatedUser,
                                                boolean endsCurrentAdministratorAccess,
                                                String detailMemberId,
                                                TlsRoleMutationRecovery recovery,
                                                DoorTlsRotationClient.Status status) {
        if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
            finishMemberMutation(mutationId);
            return;
        }
        // The policy maps the door's rotation phase to one of four handling paths; any other value
        // ends with instructions to rotate manually.
        switch (TlsRoleMutationRecoveryPolicy.actionForPhase(status.phase)) {
            case RETRY_ONCE:
                // Marking the retry as used before re-running means a second failure is not
                // inspected again.
                recovery.retryUsed = true;
                showTlsRecoveryProgress(mutationId, requestGeneration,
                        "证书状态已核对，正在仅重试一次成员保存…");
                executor.execute(() -> executeMutation(mutationId, requestGeneration, activeClient,
                        action, success, dismissDetail, adoptCreatedUser,
                        endsCurrentAdministratorAccess, detailMemberId, recovery));
                break;
            case CONFIRM_CLEAR_ROLLED_BACK:
                confirmClearRolledBackCandidate(mutationId, requestGeneration, activeClient,
                        action, success, dismissDetail, adoptCreatedUser,
                        endsCurrentAdministratorAccess, detailMemberId, recovery);
                break;
            case WAIT_FOR_RESTART:
                // The poll loop runs on the executor and keeps holding ownership until the phase
                // changes or the budget runs out.
                pollActivatingTlsStatus(mutationId, requestGeneration, activeClient, action,
                        success, dismissDetail, adoptCreatedUser,
                        endsCurrentAdministratorAccess, detailMemberId, recovery);
                break;
            case OPEN_ROTATION_GUIDANCE:
                finishTlsRecovery(mutationId, requestGeneration,
                        "候选证书已启动，成员资料尚未保存。请先处理证书轮换，再重新保存成员资料。",
                        "处理证书轮换", this::openTlsRotationGuidance);
                break;
            default:
                finishTlsRecovery(mutationId, requestGeneration,
                        "门禁返回了无法恢复的证书状态，成员资料尚未保存。"
                                + "请返回“本地门禁绑定”后点击“安全轮换门禁证书”。");
                break;
        }
    }

    void confirmClearRolledBackCandidate(long mutationId, long requestGeneration,
                                                 DoorUserManagementClient activeClient,
                                                 ThrowingAction action, String success,
                                                 boolean dismissDetail, boolean adoptCreatedUser,
                                                 boolean endsCurrentAdministratorAccess,
                                                 String detailMemberId,
                                                 TlsRoleMutationRecovery recovery) {
        showTlsRecoveryProgress(mutationId, requestGeneration, "候选证书已回滚，等待你的选择…");
        // The id is kept with the handle, so onStop can release this mutation if the dialog is
        // still open.
        tlsConfirmationMutationId = mutationId;
        RefuDialogs.Handle handle = RefuDialogs.showDangerConfirmation(this,
                "候选证书已回滚",
                "门禁已恢复原正式证书，当前成员资料尚未保存。清除未采用的候选后，App 只会重新保存一次。",
                "清除候选并继续保存",
                () -> {
                    // Each callback releases the handle first, so a later onStop does not release
                    // the same mutation again.
                    releaseTlsConfirmationHandle();
                    clearRolledBackCandidate(mutationId, requestGeneration, activeClient,
                            action, success, dismissDetail, adoptCreatedUser,
                            endsCurrentAdministratorAccess, detailMemberId, recovery);
                },
                "暂不处理",
                () -> {
                    releaseTlsConfirmationHandle();
                    finishTlsRecovery(mutationId, requestGeneration,
                            "候选证书尚未清除，成员资料尚未保存。");
                },
                () -> {
                    releaseTlsConfirmationHandle();
                    finishTlsRecovery(mutationId, requestGeneration,
                            "已取消处理候选证书，成员资料尚未保存。");
                });
        tlsRecoveryConfirmation = handle;
        // If the dialog could not be shown, nothing would ever answer it, so the mutation is
        // released at once.
        if (!handle.isShowing()) {
            releaseTlsConfirmationHandle();
            finishTlsRecovery(mutationId, requestGeneration,
                    "无法显示证书处理确认，成员资料尚未保存。");
        }
    }

    private void releaseTlsConfirmationHandle() {
        tlsRecoveryConfirmation = null;
        tlsConfirmationMutationId = 0L;
    }

    private void cancelPendingTlsConfirmation() {
        RefuDialogs.Handle confirmation = tlsRecoveryConfirmation;
        long mutationId = tlsConfirmationMutationId;
        // The fields are cleared before dismissing, so they are already empty whatever the
        // dialog's own callbacks do.
        releaseTlsConfirmationHandle();
        if (confirmation == null) {
            return;
        }
        confirmation.dismiss();
        finishMemberMutation(mutationId);
    }

    private void clearRolledBackCandidate(long mutationId, long requestGeneration,
                                          DoorUserManagementClient activeClient,
                                          ThrowingAction action, String success,
                                          boolean dismissDetail, boolean adoptCreatedUser,
                                          boolean endsCurrentAdministratorAccess,
                                          String detailMemberId,
                                          TlsRoleMutationRecovery recovery) {
        // Runs on the main thread after the user confirms; the checks are repeated because the
        // user may answer after a stop.
        if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
            finishMemberMutation(mutationId);
            return;
        }
        showTlsRecoveryProgress(mutationId, requestGeneration, "正在清除未采用的候选证书…");
        executor.execute(() -> {
            try {
                // After cancelling, the phase is read again; only an idle phase counts as the
                // candidate having been removed.
                DoorTlsRotationClient.cancel(this);
                if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
                    main.post(() -> finishMemberMutation(mutationId));
                    return;
                }
                DoorTlsRotationClient.Status verified = DoorTlsRotationClient.inspect(this);
                if (!"idle".equals(verified.phase)) {
                    main.post(() -> finishTlsRecovery(mutationId, requestGeneration,
                            "候选证书未确认清除，成员资料尚未保存。"
                                    + "请在“安全轮换门禁证书”中继续处理。"));
                    return;
                }
                // Both flags are set here: the failure message can then say the candidate was
                // cleared, and no further inspection happens after this retry.
                recovery.candidateCleared = true;
                recovery.retryUsed = true;
                // Ownership is checked again on the main thread before the one retry is queued.
                main.post(() -> {
                    if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
                        finishMemberMutation(mutationId);
                        return;
                    }
                    showTlsRecoveryProgress(mutationId, requestGeneration,
                            "候选证书已清除，正在仅重试一次成员保存…");
                    executor.execute(() -> executeMutation(mutationId, requestGeneration, activeClient,
                            action, success, dismissDetail, adoptCreatedUser,
                            endsCurrentAdministratorAccess, detailMemberId, recovery));
                });
            } catch (Exception exception) {
                main.post(() -> finishTlsRecovery(mutationId, requestGeneration,
                        "候选证书尚未清除，成员资料尚未保存："
                                + userManagementError(exception)));
            }
        });
    }

    private void pollActivatingTlsStatus(long mutationId, long requestGeneration,
                                         DoorUserManagementClient activeClient,
                                         ThrowingAction action, String success,
                                         boolean dismissDetail, boolean adoptCreatedUser,
                                         boolean endsCurrentAdministratorAccess,
                                         String detailMemberId,
                                         TlsRoleMutationRecovery recovery) {
        executor.execute(() -> {
            // Each attempt checks ownership before and after its sleep; the sleep blocks the
            // single executor, so other queued door calls wait behind the poll.
            for (int attempt = 0; attempt < TlsRoleMutationRecoveryPolicy.activatingPollBudget(); attempt++) {
                if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
                    main.post(() -> finishMemberMutation(mutationId));
                    return;
                }
                int currentAttempt = attempt + 1;
                // The progress text shows the attempt number out of the budget; with a budget of
                // 5, for example, the third pass shows 3/5.
                main.post(() -> showTlsRecoveryProgress(mutationId, requestGeneration,
                        "门禁正在重启以切换证书，正在第 " + currentAttempt + "/"
                                + TlsRoleMutationRecoveryPolicy.activatingPollBudget() + " 次核对…"));
                SystemClock.sleep(TlsRoleMutationRecoveryPolicy.activatingDelayMillis(attempt));
                if (!isCurrent(requestGeneration) || !mutationOwnership.owns(mutationId)) {
                    main.post(() -> finishMemberMutation(mutationId));
                    return;
                }
                try {
                    DoorTlsRotationClient.Status status = DoorTlsRotationClient.inspect(this);
                    // Any phase other than activating goes back through the phase resolution,
                    // which may retry, ask for confirmation or stop.
                    if (!"activating".equals(status.phase)) {
                        main.post(() -> resolveTlsRoleMutationRecovery(mutationId, requestGeneration,
                                activeClient, action, success, dismissDetail, adoptCreatedUser,
                                endsCurrentAdministratorAccess, detailMemberId, recovery, status));
                        return;
                    }
                } catch (Exception exception) {
                    main.post(() -> finishTlsRecovery(mutationId, requestGeneration,
                            "无法核对门禁证书状态，成员资料尚未保存："
                                    + userManagementError(exception)));
                    return;
                }
            }
            // The timeout is reached only when every attempt still reported the activating phase.
            main.post(() -> showActivatingTlsTimeout(mutationId, requestGeneration,
                    activeClient, action, success, dismissDetail, adoptCreatedUser,
                    endsCurrentAdministratorAccess, detailMemberId, recovery));
        });
    }

    private void showActivatingTlsTimeout(long mutationId, long requestGeneration,
                                          DoorUserManagementClient activeClient,
                                          ThrowingAction action, String success,
                                          boolean dismissDetail, boolean adoptCreatedUser,
                                          boolean endsCurrentAdministratorAccess,
                                          String detailMemberId,
                                          TlsRoleMutationRecovery recovery) {
        // Ownership is released before the dialog, so the page is usable while the message is
        // open.
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        String message = "门禁仍在重启或切换证书，成员资料尚未保存。"
                + "可稍后重新检查，或在“本地门禁绑定”中处理安全轮换。";
        setPageState(message, false, true);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(message);
            detailBinding.btnSaveUserDetail.setEnabled(true);
        }
        RefuDialogs.showMessage(this, "证书切换尚未稳定", message, "重新检查", () -> {
            if (!isCurrent(requestGeneration)) {
                return;
            }
            // A recheck takes new ownership and reuses the recovery object, so a retry already
            // used still counts.
            long retryMutationId = mutationOwnership.begin();
            if (retryMutationId == 0L) {
                return;
            }
            showTlsRecoveryProgress(retryMutationId, requestGeneration, "正在重新核对门禁证书状态…");
            executor.execute(() -> inspectTlsRoleMutationRecovery(
                    retryMutationId, requestGeneration, activeClient, action, success,
                    dismissDetail, adoptCreatedUser, endsCurrentAdministratorAccess,
                    detailMemberId, recovery));
        }, "暂不处理", null);
    }

    private void finishTlsRecovery(long mutationId, long requestGeneration, String message) {
        finishTlsRecovery(mutationId, requestGeneration, message, "知道了", null);
    }

    private void finishTlsRecovery(long mutationId, long requestGeneration, String message,
                                   String actionLabel, @Nullable Runnable onAction) {
        // Every recovery ending releases ownership and re-enables saving, so the user can save
        // again by hand.
        finishMemberMutation(mutationId);
        if (!isCurrent(requestGeneration)) {
            return;
        }
        setPageState(message, false, true);
        if (detailBinding != null) {
            detailBinding.textDetailStatus.setText(message);
            detailBinding.btnSaveUserDetail.setEnabled(true);
        }
        RefuDialogs.showMessage(this, "成员资料尚未保存", message, actionLabel, onAction);
    }

    private void openTlsRotationGuidance() {
        if (detailBinding != null && detailUser != null) {
            // The form values are copied untrimmed; onStop dismisses the sheet when the pairing
            // screen opens, so this draft is the only copy of the unsaved edits.
            pendingTlsRoleDraft = new PendingTlsRoleDraft(
                    detailUser.optString("id", ""),
                    detailBinding.inputDetailName.getText().toString(),
                    detailBinding.inputDetailEmployeeNo.getText().toString(),
                    detailBinding.inputDetailDepartment.getText().toString(),
                    detailBinding.switchDetailEnabled.isChecked(),
                    detailBinding.switchDetailAdministrator.isChecked(),
                    detailBinding.switchDetailAttendanceOfficer.isChecked());
        }
        startActivity(new Intent(this, DoorPairingActivity.class));
    }

    private void restorePendingTlsRoleDraft() {
        PendingTlsRoleDraft draft = pendingTlsRoleDraft;
        // The draft is restored at most once.
        pendingTlsRoleDraft = null;
        // The draft is cleared before it is checked, so a failed restore is not tried again.
        if (draft == null || draft.memberId.isEmpty()) {
            return;
        }
        JSONObject user = findUser(draft.memberId);
        if (user == null) {
            setPageState("证书轮换已处理；未找到原成员，请在列表中重新打开后保存。", false, true);
            return;
        }
        // The sheet first binds the server's values; the draft values then overwrite the form
        // fields, and the detail load running in the background does not touch them.
        showUserDetail(user);
        if (detailBinding == null) {
            return;
        }
        detailBinding.inputDetailName.setText(draft.name);
        detailBinding.inputDetailEmployeeNo.setText(draft.employeeNo);
        detailBinding.inputDetailDepartment.setText(draft.department);
        detailBinding.switchDetailEnabled.setChecked(draft.enabled);
        detailBinding.switchDetailAdministrator.setChecked(draft.administrator);
        detailBinding.switchDetailAttendanceOfficer.setChecked(draft.attendanceOfficer);
        detailBinding.textDetailStatus.setText("已恢复未保存的成员资料；请核对后再次保存。");
    }

    private void finishForAdministratorAccessLoss() {
        // Returns early once the activity is finishing, so repeated failures set the result and
        // finish only once.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Raising the stamps and clearing the client keeps any result still in flight from acting
        // on the closed screen.
        generation++;
        detailGeneration++;
        clearPairingCountdown();
        client = null;
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADMIN_ACCESS_LOST, true));
        finish();
    }

    private String activeMemberId() {
        // This phone's member id as hex, compared with member ids when deciding whether a change
        // removes this phone's own access.
        return DoorLocalCredentials.toHex(DoorLocalCredentials.memberId(this));
    }

    private String activeCredentialId() {
        return DoorLocalCredentials.credentialKey(this);
    }

    private static boolean isAdministratorAccessFailure(Exception exception) {
        // A null message becomes an empty code, which the role check receives in place of null.
        String code = exception.getMessage() == null ? "" : exception.getMessage();
        return DoorAccountRolePresentation.isAdministratorSessionFailure(code);
    }

    private void confirmDangerous(String title, String message, String actionLabel, Runnable action) {
        RefuDialogs.showDangerConfirmation(this, title, message, actionLabel, action);
    }

    @Nullable
    private JSONObject findUser(String id) {
        for (JSONObject user : users) {
            // Matching is exact and case-sensitive, unlike the upper-cased set used for
            // reconciliation.
            if (id.equals(user.optString("id"))) {
                return user;
            }
        }
        return null;
    }

    private void setPageState(String text, boolean loading, boolean error) {
        binding.textUserManagementStatus.setText(text);
        binding.textUserManagementStatus.setTextColor(ContextCompat.getColor(this,
                error ? R.color.danger : R.color.primary));
        binding.textUserManagementStatus.setBackgroundResource(error
                ? R.drawable.bg_status_error : R.drawable.bg_status_online);
        // The session label shows processing while loading; after an error it depends on whether a
        // client still exists; otherwise it shows a connected state.
        binding.textAdminSessionState.setText(loading ? "正在处理"
                : error ? client == null ? "未建立管理员会话" : "管理员会话仍保留" : "已连接本地门禁");
        binding.userManagementProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void setActionsEnabled(boolean enabled) {
        binding.btnAddUser.setEnabled(enabled);
        // Disabling leaves the refresh button alone; callers that need it disabled do that
        // themselves.
        if (enabled) {
            binding.btnRefreshUsers.setEnabled(true);
        }
    }

    private void finishMemberMutation(long mutationId) {
        // Returns early when finish reports false for this id; only a successful release may
        // trigger the deferred authentication.
        if (!mutationOwnership.finish(mutationId)) {
            return;
        }
        // A mutation that outlived a stop re-authenticates only if the screen has been started
        // again since.
        if (userManagementStarted && reauthenticateAfterMutation) {
            reauthenticateAfterMutation = false;
            authenticateAndLoad();
        }
    }

    private boolean isCurrent(long expected) {
        // A result counts only if no newer page request or stop has raised the stamp and the
        // activity is still alive.
        return expected == generation && !isFinishing() && !isDestroyed();
    }

    private static boolean shouldReauthorizeAfterRefreshFailure(Exception exception) {
        return DoorPinnedEndpointRecoveryPolicy.shouldRecover(exception)
                || DoorAccountRolePresentation.isAdministratorSessionFailure(
                DoorLocalNetworkPolicy.failureCode(exception));
    }

    private boolean isCurrentDetail(long expected, String memberId) {
        // Every condition must hold: same stamp, sheet bound and showing, the same member open,
        // and the activity alive.
        return expected == detailGeneration
                && detailBinding != null
                && detailDialog != null
                && detailDialog.isShowing()
                && detailUser != null
                && memberId.equals(detailUser.optString("id"))
                && !isFinishing() && !isDestroyed();
    }

    static String userManagementError(Exception exception) {
        // A null message becomes a generic code; unknown codes are shown as the raw code.
        String code = exception.getMessage() == null ? "USER_MANAGEMENT_FAILED" : exception.getMessage();
        switch (code) {
            case "LOCAL_WIFI_REQUIRED":
                return "手机未连接门禁所在 Wi-Fi";
            case "DOOR_LAN_UNREACHABLE":
                return "已连接 Wi-Fi，但无法访问门禁";
            case "TLS_PIN_MISMATCH":
                return "门禁证书校验失败";
            case "LOCAL_HTTPS_FAILED":
                return "本地 HTTPS 通信失败，未更改已保存的门禁地址";
            case "DOOR_ENDPOINT_NOT_FOUND":
                return "未发现可由原证书确认的门禁，请确认同一 Wi-Fi 未屏蔽 mDNS";
            case "DOOR_ENDPOINT_DISCOVERY_FAILED":
                return "无法启动局域网门禁发现，请检查 Wi-Fi 权限和网络限制";
            case "DOOR_ENDPOINT_PIN_MISMATCH":
                return "发现的门禁证书不匹配，未使用任何未知地址";
            case "DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE":
                return "发现门禁但原证书验证的地址仍不可达";
            case "DOOR_ENDPOINT_WIFI_CHANGED":
                return "Wi-Fi 已断开或切换，请连接门禁所在 Wi-Fi 后刷新";
            case "DOOR_ENDPOINT_HEALTH_INVALID":
                return "证书匹配的候选未返回有效门禁健康状态，未更新已保存地址";
            case "ADMIN_REQUIRED":
            case "ADMIN_SESSION_REQUIRED":
            case "ADMIN_SESSION_EXPIRED":
                return "当前手机不是有效管理员或会话已失效";
            case "LAST_ADMINISTRATOR":
                return "不能停用、降级或删除最后一位有效管理员";
            case "ADMIN_CREDENTIAL_REQUIRED":
                return "管理员必须至少拥有一台已启用手机";
            case "TLS_ROTATION_ACK_REQUIRED":
                return "当前存在待确认的门禁证书；请先完成或取消证书轮换";
            case "TLS_ROTATION_ROLE_CHANGE_IN_PROGRESS":
                return "门禁证书状态需要核对；App 将保留成员资料并提供安全恢复步骤";
            case "TLS_ROTATION_QUORUM_BUSY":
                return "证书轮换状态正在更新，请稍后重试";
            case "PAIRING_ACTIVE":
                return "另一台手机正在完成绑定";
            case "PAIRING_CODE_NOT_FOUND":
                return "当前没有可取消的邀请码";
            case "USERS_UNAVAILABLE":
                return "门禁未返回有效成员列表";
            case "USER_RECORD_INVALID":
                return "门禁返回的成员资料格式无效，请刷新后重试";
            default:
                return code;
        }
    }

    static boolean supportsAttendanceOfficer(@Nullable JSONArray response) {
        // An empty or null list reports no support, so the attendance role stays hidden until the
        // door returns at least one member.
        if (response == null || response.length() == 0) {
            return false;
        }
        for (int index = 0; index < response.length(); index++) {
            JSONObject user = response.optJSONObject(index);
            // One entry without a boolean field turns support off for all; for example, two
            // members where only the first carries the field gives false.
            if (user == null || !(user.opt("attendanceOfficer") instanceof Boolean)) {
                return false;
            }
        }
        return true;
    }

    static void putAttendanceOfficerIfSupported(JSONObject request, boolean supported,
                                                boolean administrator,
                                                boolean attendanceOfficer) throws Exception {
        // When the door does not support the role, the field is left out of the request entirely;
        // otherwise administrators always send false.
        if (supported) {
            request.put("attendanceOfficer", !administrator && attendanceOfficer);
        }
    }

    private interface UserClickListener {
        void onUserClick(JSONObject user);
    }

    /**
     * Per-mutation recovery flags: candidateCleared picks the failure wording and retryUsed limits
     * recovery to one retry. Only runMutation creates one.
     */
    static final class TlsRoleMutationRecovery {
        boolean candidateCleared;
        boolean retryUsed;

        private TlsRoleMutationRecovery() {
        }
    }

    interface ThrowingAction {
        /**
         * Returns the door's reply, or null for calls that return nothing.
         */
        JSONObject run() throws Exception;
    }

    /**
     * The constant names are passed as strings to the shared matching helper.
     */
    private enum UserFilter {
        ALL,
        ENABLED,
        DISABLED
    }

    /**
     * Holds the unsaved form text and switch states as they were when rotation guidance opened;
     * saveDetail trims the text when it is saved again.
     */
    private static final class PendingTlsRoleDraft {
        final String memberId;
        final String name;
        final String employeeNo;
        final String department;
        final boolean enabled;
        final boolean administrator;
        final boolean attendanceOfficer;

        PendingTlsRoleDraft(String memberId, String name, String employeeNo, String department,
                            boolean enabled, boolean administrator, boolean attendanceOfficer) {
            this.memberId = memberId;
            this.name = name;
            this.employeeNo = employeeNo;
            this.department = department;
            this.enabled = enabled;
            this.administrator = administrator;
            this.attendanceOfficer = attendanceOfficer;
        }
    }

    private static final class UserAdapter extends RecyclerView.Adapter<UserAdapter.Holder> {
        private final List<JSONObject> values = new ArrayList<>();
        private final UserClickListener listener;
        private boolean attendanceOfficerSupported;

        UserAdapter(UserClickListener listener) {
            this.listener = listener;
        }

        /**
         * The list is copied and fully rebound, and the flag decides whether attendance badges can
         * appear.
         */
        void submit(List<JSONObject> users, boolean attendanceOfficerSupported) {
            values.clear();
            values.addAll(users);
            this.attendanceOfficerSupported = attendanceOfficerSupported;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(ItemDoorUserBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            JSONObject user = values.get(position);
            // The fallback name applies only when the key is missing.
            String name = user.optString("name", "未命名成员");
            holder.binding.textUserAvatar.setText(firstCharacter(name));
            holder.binding.textUserName.setText(name);
            String employeeNo = user.optString("employeeNo", "");
            String department = user.optString("department", "");
            holder.binding.textUserProfile.setText((employeeNo.isEmpty() ? "未设置工号" : employeeNo)
                    + " · " + (department.isEmpty() ? "未分组" : department));
            // A missing enabled field shows the member as enabled, matching the detail sheet's
            // default.
            boolean enabled = user.optBoolean("enabled", true);
            holder.binding.textUserStatus.setText(enabled ? "已启用" : "已停用");
            holder.binding.textUserStatus.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(), enabled ? R.color.primary : R.color.danger));
            holder.binding.textUserStatus.setBackgroundResource(enabled
                    ? R.drawable.bg_status_online : R.drawable.bg_status_error);
            boolean administrator = user.optBoolean("administrator", false);
            // The badge shows the administrator text when that role is set, otherwise the
            // attendance text; it is hidden when neither role applies.
            boolean attendanceOfficer = attendanceOfficerSupported
                    && !administrator && user.optBoolean("attendanceOfficer", false);
            holder.binding.textUserAdministrator.setText(administrator ? "管理员" : "考勤人员");
            holder.binding.textUserAdministrator.setVisibility(
                    administrator || attendanceOfficer ? View.VISIBLE : View.GONE);
            // The click passes the very object in the cached list, so the detail sheet reads the
            // same data the row shows.
            holder.binding.userItemRoot.setOnClickListener(v -> listener.onUserClick(user));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        private static String firstCharacter(String text) {
            if (text == null || text.isEmpty()) {
                return "?";
            }
            // The first code point is taken rather than the first char, so a character outside the
            // basic plane stays whole; an empty or null name shows a question mark.
            int end = text.offsetByCodePoints(0, 1);
            return text.substring(0, end).toUpperCase(Locale.ROOT);
        }

        private static final class Holder extends RecyclerView.ViewHolder {
            final ItemDoorUserBinding binding;

            Holder(ItemDoorUserBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}

/*
 * Runs an admin screen that reads and changes a door's inside-exit rule over a local HTTPS link on
 * the door's Wi-Fi. From it the user can start a position calibration, switch between the LEGACY
 * and INTENT modes, run a diagnostic preview, and copy a radar diagnostic package to the
 * clipboard. All network work runs in order on one background thread, and results are posted back
 * to the main thread. Each request takes a new generation number, so a result whose number no
 * longer matches, or that arrives after the page stopped, is dropped. A write is tracked as a
 * pending InsideExitOperation, and polled snapshots are checked against it until success, failure
 * or a reconcile deadline.
 */
package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorInsideExitBinding;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DoorInsideExitActivity extends AppCompatActivity {
    /**
     * Used by status loads as both the lease wait budget and the network read budget passed to
     * readStatus.
     */
    private static final long READ_BUDGET_MS = 9_000L;
    /**
     * Used for the write lease and for the preflight read that comes before each write.
     */
    private static final long WRITE_BUDGET_MS = 12_000L;

    /**
     * A single thread means a diagnostic copy, a status read and a write never overlap; they run
     * in submission order. onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ActivityDoorInsideExitBinding binding;
    /**
     * The one delayed poll that may be queued on the main handler, kept so stopPolling can remove
     * it.
     */
    private Runnable poll;
    /**
     * Volatile because isCurrent also reads it on the executor thread, inside the cancellation
     * predicates passed to lease acquisition and authorization.
     */
    private volatile boolean pageStarted;
    /**
     * Toggled by togglePreview; while true, a poll stays scheduled and each accepted snapshot
     * marks the preview as observed.
     */
    private boolean diagnosticPreview;
    /**
     * Must be true before INTENT mode can be chosen; it is cleared again after a calibration
     * succeeds, so a fresh preview is needed after each new calibration.
     */
    private boolean previewObserved;
    /**
     * True from the start of a diagnostic copy until its result is handled or the page stops; it
     * locks the side radios and the copy button.
     */
    private boolean diagnosticCopyBusy;
    /**
     * Set only while render rewrites the mode radios; confirmMode returns early while it is true.
     */
    private boolean changingModeSelection;
    private DoorRadarDiagnosticClient.Side diagnosticSide =
            DoorRadarDiagnosticClient.Side.INSIDE;
    /**
     * Bumped by every new load, copy or write and by onStop; each async result compares its
     * captured value against this to see whether it is still wanted.
     */
    private volatile long generation;
    /**
     * The network read now open on the executor, published so main-thread code can cancel it
     * through cancelActiveRead.
     */
    private volatile DoorLocalHttpsClient.NetworkReadOperation activeRead;
    /**
     * The write awaiting confirmation; while set, canMutate is false and reads use the reconcile
     * owner.
     */
    private volatile InsideExitOperation pendingOperation;
    /**
     * Last snapshot accepted on the main thread; null until the first successful load.
     */
    private DoorInsideExitClient.Snapshot snapshot;
    /**
     * Keyed by object identity, so each operation instance has its own reconcile deadline whatever
     * its equals says; every access goes through synchronized on the map.
     */
    private final Map<InsideExitOperation, Long> operationDeadlines =
            new IdentityHashMap<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        EdgeToEdge.enable(this);
        binding = ActivityDoorInsideExitBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.getRoot());

        binding.btnInsideExitBack.setOnClickListener(v -> finish());
        binding.btnInsideExitRefresh.setOnClickListener(v -> refresh());
        binding.btnInsideExitCalibrate.setOnClickListener(v -> confirmCalibration());
        binding.btnInsideExitPreview.setOnClickListener(v -> togglePreview());
        // Matches the initial diagnosticSide, so the radio and the field agree before the first
        // render.
        binding.radioInsideExitDiagnosticInside
                .setChecked(true);
        binding.radioInsideExitDiagnosticInside.setOnClickListener(
                v -> selectDiagnosticSide(DoorRadarDiagnosticClient.Side.INSIDE));
        binding.radioInsideExitDiagnosticOutside.setOnClickListener(v ->
                selectDiagnosticSide(DoorRadarDiagnosticClient.Side.OUTSIDE));
        binding.btnInsideExitCopyDiagnostic.setOnClickListener(
                v -> copyDiagnosticPackage());
        binding.radioInsideExitLegacy.setOnClickListener(
                v -> confirmMode(DoorInsideExitClient.Mode.LEGACY));
        binding.radioInsideExitIntent.setOnClickListener(
                v -> confirmMode(DoorInsideExitClient.Mode.INTENT));
        // The first render has no snapshot and shows the busy state until the load started in
        // onStart completes.
        render(null, "正在验证管理员权限…", true, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageStarted = true;
        // If a write is still pending after a stop and restart, the reread is made under the
        // reconcile owner rather than the plain read owner.
        loadStatus(false, pendingOperation == null
                ? DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_READ
                : DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_RECONCILE);
    }

    @Override
    protected void onStop() {
        pageStarted = false;
        diagnosticCopyBusy = false;
        // Invalidates every in-flight load, copy and write result, so none of them update the UI
        // after the page stopped.
        generation++;
        stopPolling();
        cancelActiveRead();
        InsideExitOperation operation = pendingOperation;
        // When stop() returns true the operation stays pending and onStart reconciles it;
        // otherwise it is dropped along with its deadline.
        if (operation != null && !operation.stop()) {
            pendingOperation = null;
            forgetOperationDeadline(operation);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopPolling();
        cancelActiveRead();
        // shutdownNow interrupts the running task and discards queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void refresh() {
        // Cancelling first keeps the new load from waiting behind an old read on the single
        // executor thread.
        cancelActiveRead();
        loadStatus(false, pendingOperation == null
                ? DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_READ
                : DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_RECONCILE);
    }

    private void selectDiagnosticSide(DoorRadarDiagnosticClient.Side side) {
        // Ignored while a copy runs, so the side shown always matches the side being read.
        if (diagnosticCopyBusy || side == null) {
            return;
        }
        diagnosticSide = side;
        renderDiagnosticCopyStatus(side == DoorRadarDiagnosticClient.Side.INSIDE
                        ? "已选择门内；复制时会读取门内 replay 和 BLE 诊断。"
                : "已选择门外；复制时会读取门外 replay 和 BLE 诊断。",
                false);
    }

    private void copyDiagnosticPackage() {
        if (!pageStarted || diagnosticCopyBusy) {
            return;
        }
        // Frees the executor from any status read so the copy can start soon; the generation bump
        // below also voids that read's result and any queued poll.
        cancelActiveRead();
        long request = ++generation;
        // Captured now, so a later side change cannot affect a copy that is already running.
        DoorRadarDiagnosticClient.Side side = diagnosticSide;
        diagnosticCopyBusy = true;
        renderDiagnosticCopyStatus(side == DoorRadarDiagnosticClient.Side.INSIDE
                        ? "正在读取门内雷达和 BLE 诊断…"
                        : "正在读取门外雷达和 BLE 诊断…",
                false);
        render(snapshot, "正在读取雷达诊断…", true, false);
        executor.execute(() -> {
            try {
                DoorRadarDiagnosticClient.Capture capture = readDiagnostic(request, side);
                main.post(() -> {
                    // diagnosticCopyBusy is checked as well, because onStop clears it; a late
                    // result after a restart must not write to the clipboard.
                    if (!isCurrent(request) || !diagnosticCopyBusy) {
                        return;
                    }
                    ClipboardManager clipboard = getSystemService(
                            ClipboardManager.class);
                    if (clipboard == null) {
                        diagnosticCopyBusy = false;
                        renderDiagnosticCopyStatus("当前设备无法访问剪贴板。", true);
                        render(snapshot, "无法复制雷达诊断。", false, true);
                        // Polling was voided by the generation bump when the copy started, so it
                        // is rescheduled here if preview, calibration or a pending write still
                        // needs it.
                        schedulePollingIfNeeded();
                        return;
                    }
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            "REFU Radar Diagnostic", capture.packageJson.toString()));
                    diagnosticCopyBusy = false;
                    renderDiagnosticCopyStatus("诊断包已复制，可直接提供给技术支持。", false);
                    render(snapshot, "雷达诊断已复制。", false, false);
                    schedulePollingIfNeeded();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!isCurrent(request) || !diagnosticCopyBusy) {
                        return;
                    }
                    diagnosticCopyBusy = false;
                    renderDiagnosticCopyStatus("诊断读取失败：" + failureMessage(error),
                            true);
                    render(snapshot, "无法复制雷达诊断。", false, true);
                    schedulePollingIfNeeded();
                });
            }
        });
    }

    private DoorRadarDiagnosticClient.Capture readDiagnostic(
            long request, DoorRadarDiagnosticClient.Side side) throws Exception {
        // The lease waits up to 20 seconds and gives up early once the predicate reports that this
        // request is no longer current.
        try (DoorLocalHttpsTransactionCoordinator.Lease ignored =
                     DoorLocalHttpsTransactionCoordinator.acquire(this,
                             DoorLocalHttpsTransactionCoordinator.Owner
                                     .INSIDE_EXIT_DIAGNOSTIC_COPY,
                             20_000L,
                             () -> !isCurrent(request))) {
            // Waiting for the lease may have let the page stop or a newer request start, so
            // currency is checked again before any network work.
            requireCurrent(request);
            DoorLocalHttpsClient.WifiSession wifi =
                    DoorLocalHttpsClient.openWifiSession(this);
            DoorLocalHttpsClient.NetworkReadOperation ownedRead =
                    DoorLocalHttpsClient.beginNetworkReadOperation(this, wifi,
                            "inside_exit_diagnostic_copy", request, 20_000L, true);
            try (DoorLocalHttpsClient.NetworkReadOperation read = ownedRead) {
                // Published so refresh, a new copy, a write or onStop can cancel this read from
                // the main thread.
                activeRead = read;
                // Checked after each blocking step, so a read cancelled during authorization or
                // capture goes no further.
                read.requireActive();
                DoorAppAdminClient.Session session =
                        DoorAppAdminClient.authorizeForReadOperation(this, wifi,
                                () -> !isCurrent(request));
                read.requireActive();
                DoorRadarDiagnosticClient.Capture capture =
                        new DoorRadarDiagnosticClient(session).capture(side);
                read.requireActive();
                requireCurrent(request);
                return capture;
            } finally {
                // Clear only if no newer read has replaced it.
                if (activeRead == ownedRead) {
                    activeRead = null;
                }
            }
        }
    }

    /**
     * quiet is true for polls; they skip the busy render and report failures with the shorter poll
     * message.
     */
    private void loadStatus(boolean quiet,
                            DoorLocalHttpsTransactionCoordinator.Owner owner) {
        if (!pageStarted) {
            return;
        }
        // Every load takes a new generation, so an older load or poll still in flight loses its
        // right to update the screen.
        long request = ++generation;
        if (!quiet) {
            render(snapshot, "正在读取门内规则…", true, false);
        }
        executor.execute(() -> {
            try {
                DoorInsideExitClient.Snapshot loaded = readStatus(request, owner,
                        READ_BUDGET_MS);
                main.post(() -> {
                    if (!isCurrent(request)) {
                        return;
                    }
                    acceptSnapshot(loaded, quiet, "已更新门内规则。", false);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!isCurrent(request)) {
                        return;
                    }
                    render(snapshot,
                            quiet
                                    ? pollFailureMessage(error)
                                    : "无法读取门内规则：" + failureMessage(error),
                            false, true);
                    // Even after a failure, polling goes on while preview, calibration or a
                    // pending write still needs it.
                    schedulePollingIfNeeded();
                });
            }
        });
    }

    /**
     * Runs on the executor: takes the transaction lease for the given owner, opens the Wi-Fi
     * session, authorizes as admin and reads status. Any cancellation or staleness surfaces as an
     * exception.
     */
    private DoorInsideExitClient.Snapshot readStatus(
            long request, DoorLocalHttpsTransactionCoordinator.Owner owner,
            long budgetMs) throws Exception {
        try (DoorLocalHttpsTransactionCoordinator.Lease ignored =
                     DoorLocalHttpsTransactionCoordinator.acquire(this, owner, budgetMs,
                             () -> !isCurrent(request))) {
            requireCurrent(request);
            DoorLocalHttpsClient.WifiSession wifi =
                    DoorLocalHttpsClient.openWifiSession(this);
            DoorLocalHttpsClient.NetworkReadOperation ownedRead =
                    DoorLocalHttpsClient.beginNetworkReadOperation(this, wifi,
                            "inside_exit_read", request, budgetMs, true);
            try (DoorLocalHttpsClient.NetworkReadOperation read = ownedRead) {
                activeRead = read;
                read.requireActive();
                DoorAppAdminClient.Session session =
                        DoorAppAdminClient.authorizeForReadOperation(this, wifi,
                                () -> !isCurrent(request));
                read.requireActive();
                DoorInsideExitClient.Snapshot loaded =
                        new DoorInsideExitClient(session).status();
                read.requireActive();
                requireCurrent(request);
                // Checked after the read so a stale result is thrown away here rather than
                // returned.
                return loaded;
            } finally {
                if (activeRead == ownedRead) {
                    activeRead = null;
                }
            }
        }
    }

    private void confirmCalibration() {
        if (!canMutate()) {
            return;
        }
        // On confirmation the dialog calls beginCalibration, which checks the state again because
        // it may have changed while the dialog was open.
        RefuDialogs.showDangerConfirmation(this,
                "开始门内位置校准？",
                "开始后有 5 秒准备和 2.5 秒采样，期间门内自动判断会暂停。请先确认实体按钮或机械后备出口可用，再在实际门口保持单人站立。",
                "确认开始校准", this::beginCalibration);
    }

    private void beginCalibration() {
        DoorInsideExitClient.Snapshot current = snapshot;
        if (!canMutate() || current == null) {
            return;
        }
        // Removing the four dashes from the 36-character UUID text leaves a 32-character id, which
        // is sent with calibrate as the client request id.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        // The generation of the snapshot the user confirmed against; submitMutation refuses to
        // write if the door's generation has moved since then.
        InsideExitOperation operation = new InsideExitOperation(
                InsideExitOperation.Kind.CALIBRATE, null, current.generation, requestId);
        beginMutation(operation);
    }

    private void confirmMode(DoorInsideExitClient.Mode requestedMode) {
        // Choosing the mode already in effect does nothing, and so do clicks during render's radio
        // updates.
        if (changingModeSelection
                || !canMutate()
                || snapshot == null
                || snapshot.mode == requestedMode) {
            return;
        }
        // INTENT needs both a door state that allows it and an observed preview; otherwise an
        // error explains which one is missing and no dialog opens.
        if (requestedMode == DoorInsideExitClient.Mode.INTENT
                && (!snapshot.canEnableIntent() || !previewObserved)) {
            render(snapshot, !snapshot.canEnableIntent()
                            ? "新规则需要有效的门内位置校准和健康的持久化配置。"
                            : "请先开始诊断预览并观察现场状态，再确认启用新规则。",
                    false, true);
            return;
        }
        String title = requestedMode == DoorInsideExitClient.Mode.INTENT
                ? "启用朝门靠近识别？"
                : "恢复旧的有人即开门规则？";
        String message = requestedMode == DoorInsideExitClient.Mode.INTENT
                ? "同一目标必须明确朝实际门靠近，再确认满 1.5 秒才自动开门。请确认实体按钮或机械后备出口可用，并已完成现场诊断预览。"
                : "恢复后，经过门旁或驻留仍可能开门；不会自动再切回新规则。";
        RefuDialogs.showDangerConfirmation(this, title, message, "确认切换",
                () -> beginModeChange(requestedMode));
    }

    private void beginModeChange(DoorInsideExitClient.Mode requestedMode) {
        DoorInsideExitClient.Snapshot current = snapshot;
        // The same checks as confirmMode are repeated, because the snapshot or the preview flag
        // may have changed while the dialog was open.
        if (!canMutate() || current == null || current.mode == requestedMode
                || (requestedMode == DoorInsideExitClient.Mode.INTENT
                && (!current.canEnableIntent() || !previewObserved))) {
            return;
        }
        // Mode changes carry an empty client request id; only calibration uses one.
        beginMutation(new InsideExitOperation(
                InsideExitOperation.Kind.MODE, requestedMode, current.generation, ""));
    }

    private void beginMutation(InsideExitOperation operation) {
        if (operation == null || !pageStarted) {
            return;
        }
        // Any running read is cancelled so the write gets the executor soon; the generation bump
        // voids its result.
        cancelActiveRead();
        long request = ++generation;
        pendingOperation = operation;
        // The first call fixes the reconcile deadline at submission time; later calls in
        // acceptSnapshot only read it back.
        operationDeadline(operation);
        render(snapshot, operation.kind == InsideExitOperation.Kind.CALIBRATE
                ? "正在开始门内位置校准…" : "正在切换门内开门规则…", true, false);
        executor.execute(() -> {
            try {
                DoorInsideExitClient.Snapshot returned =
                        submitMutation(request, operation);
                main.post(() -> {
                    // A null result means the write was never sent, because commitPost refused;
                    // the screen then stays as rendered until something else changes it.
                    if (!isCurrent(request) || pendingOperation != operation
                            || returned == null) {
                        return;
                    }
                    acceptSnapshot(returned, false, "门禁已接受请求，正在核对实际状态…",
                            false);
                });
            } catch (Exception error) {
                // Failure handling runs on the main thread, where pendingOperation and snapshot
                // are read and changed.
                main.post(() -> handleMutationFailure(request, operation, error));
            }
        });
    }

    private DoorInsideExitClient.Snapshot submitMutation(
            long request, InsideExitOperation operation) throws Exception {
        try (DoorLocalHttpsTransactionCoordinator.Lease ignored =
                     DoorLocalHttpsTransactionCoordinator.acquire(this,
                             DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_WRITE,
                             WRITE_BUDGET_MS,
                             () -> !isCurrent(request) || !operation.prewrite())) {
            requireMutationCurrent(request, operation);
            DoorLocalHttpsClient.WifiSession wifi =
                    DoorLocalHttpsClient.openWifiSession(this);
            DoorInsideExitClient client;
            DoorInsideExitClient.Snapshot current;
            // Only the preflight status read is tracked as activeRead; the write below is sent
            // after this read has closed, so cancelActiveRead cannot reach it.
            DoorLocalHttpsClient.NetworkReadOperation ownedRead =
                    DoorLocalHttpsClient.beginNetworkReadOperation(this, wifi,
                            "inside_exit_write_preflight", request,
                            WRITE_BUDGET_MS, true);
            try (DoorLocalHttpsClient.NetworkReadOperation read = ownedRead) {
                activeRead = read;
                read.requireActive();
                DoorAppAdminClient.Session session =
                        DoorAppAdminClient.authorizeForReadOperation(this, wifi,
                                () -> !isCurrent(request) || !operation.prewrite());
                client = new DoorInsideExitClient(session);
                current = client.status();
                read.requireActive();
                requireMutationCurrent(request, operation);
            } finally {
                if (activeRead == ownedRead) {
                    activeRead = null;
                }
            }
            // Guards against changes made in the meantime: if the user confirmed at generation 7
            // and the door now reports 8, the write is refused and failureMessage shows the
            // state-changed text.
            if (current.generation != operation.expectedGeneration) {
                throw new IllegalStateException("INSIDE_EXIT_STATE_CHANGED");
            }
            // The calibration check is repeated on the door's live state, not on the snapshot the
            // user saw.
            if (operation.kind == InsideExitOperation.Kind.MODE
                    && operation.requestedMode == DoorInsideExitClient.Mode.INTENT
                    && !current.canEnableIntent()) {
                throw new IllegalStateException("INSIDE_EXIT_NOT_CALIBRATED");
            }
            // No write is sent when the operation can no longer be committed.
            if (!operation.commitPost()) {
                return null;
            }
            // Calibration sends the saved client request id; mode changes send the requested mode;
            // both send the expected generation.
            return operation.kind == InsideExitOperation.Kind.CALIBRATE
                    ? client.calibrate(operation.expectedGeneration, operation.clientRequestId)
                    : client.setMode(operation.requestedMode, operation.expectedGeneration);
        }
    }

    private void handleMutationFailure(long request, InsideExitOperation operation,
                                       Throwable error) {
        if (!isCurrent(request) || pendingOperation != operation) {
            return;
        }
        // Once the write may have reached the door, some errors leave its outcome unknown; the
        // operation then stays pending and polling reads status to settle it, with no resend.
        if (operation.committed()
                && InsideExitOperation.requiresReadOnlyReconciliation(error)) {
            operation.beginReconciliation();
            render(snapshot, "写入结果尚未确定；正在只读核对，不会自动重发。",
                    false, true);
            schedulePollingIfNeeded();
            return;
        }
        // Any other failure means nothing was applied, so the operation is closed and the controls
        // unlock.
        operation.finish();
        pendingOperation = null;
        forgetOperationDeadline(operation);
        render(snapshot, "未执行本次操作：" + failureMessage(error), false, true);
        schedulePollingIfNeeded();
    }

    private void acceptSnapshot(DoorInsideExitClient.Snapshot loaded,
                                boolean quiet, String status,
                                boolean forcedError) {
        snapshot = loaded;
        // A snapshot that arrives during preview counts as the admin having seen live state, which
        // confirmMode requires before allowing INTENT.
        if (diagnosticPreview) {
            previewObserved = true;
        }
        String nextStatus = status;
        boolean nextError = forcedError;
        InsideExitOperation operation = pendingOperation;
        if (operation != null) {
            // Each snapshot is checked against the pending write to decide whether it succeeded,
            // failed, or is still to be confirmed.
            InsideExitOperation.Observation observation =
                    InsideExitOperation.observe(operation, loaded);
            if (observation == InsideExitOperation.Observation.SUCCESS) {
                operation.finish();
                pendingOperation = null;
                forgetOperationDeadline(operation);
                if (operation.kind == InsideExitOperation.Kind.CALIBRATE) {
                    previewObserved = false;
                }
                nextStatus = operation.kind == InsideExitOperation.Kind.CALIBRATE
                        ? "门内位置已校准；新规则不会自动启用，请先完成现场诊断预览。"
                        : "门内开门规则已更新。";
                nextError = false;
            } else if (observation == InsideExitOperation.Observation.FAILED) {
                operation.finish();
                pendingOperation = null;
                forgetOperationDeadline(operation);
                // Calibration errors are read from the snapshot's calibration.lastError and mapped
                // to text by calibrationFailure.
                nextStatus = "本次校准失败：" + calibrationFailure(loaded.calibration.lastError)
                        + "；保留原有效配置。";
                nextError = true;
            } else if (ElapsedClock.elapsedMs() > operationDeadline(operation)) {
                operation.finish();
                pendingOperation = null;
                forgetOperationDeadline(operation);
                nextStatus = "写入结果尚未确认。请刷新当前状态；不会自动重发本次操作。";
                nextError = true;
            } else {
                // Still within the window; ACTIVE shows calibration progress, anything else shows
                // the read-only reconcile message.
                operation.beginReconciliation();
                nextStatus = observation == InsideExitOperation.Observation.ACTIVE
                        ? calibrationSummary(loaded.calibration) : "写入结果正在只读核对，不会自动重发。";
            }
        }
        // The busy indicator shows only for non-quiet loads while a write is still pending, so
        // polls do not flash the spinner.
        render(loaded, nextStatus, !quiet && pendingOperation != null, nextError);
        schedulePollingIfNeeded();
    }

    /**
     * Returns the deadline stored for this operation, or stores elapsed time plus the reconcile
     * window on the first call; a submission at 100000 ms keeps 100000 plus the window for its
     * whole life.
     */
    private long operationDeadline(InsideExitOperation operation) {
        synchronized (operationDeadlines) {
            Long existing = operationDeadlines.get(operation);
            if (existing != null) {
                return existing;
            }
            long deadline = ElapsedClock.elapsedMs() + DoorInsideExitClient.RECONCILE_WINDOW_MS;
            operationDeadlines.put(operation, deadline);
            return deadline;
        }
    }

    private void forgetOperationDeadline(InsideExitOperation operation) {
        synchronized (operationDeadlines) {
            operationDeadlines.remove(operation);
        }
    }

    private static final class ElapsedClock {
        /**
         * elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes cannot move a
         * deadline.
         */
        static long elapsedMs() {
            return SystemClock.elapsedRealtime();
        }
    }

    private void togglePreview() {
        // Preview is locked while a write is pending, while calibrating, or when the door reports
        // no preview.
        if (snapshot == null || pendingOperation != null || snapshot.calibration.active()
                || !snapshot.previewAvailable) {
            return;
        }
        diagnosticPreview = !diagnosticPreview;
        render(snapshot, diagnosticPreview ? "正在进行诊断预览。" : "已停止诊断预览。",
                false, false);
        schedulePollingIfNeeded();
    }

    /**
     * Writes need a started page, a known snapshot, no pending operation and no calibration in
     * progress.
     */
    private boolean canMutate() {
        return pageStarted && snapshot != null
                && pendingOperation == null && !snapshot.calibration.active();
    }

    private void schedulePollingIfNeeded() {
        // Clearing the old poll first means at most one poll is ever queued.
        stopPolling();
        // Polling runs only while something changes over time: preview, an active calibration, or
        // a write awaiting confirmation.
        if (!pageStarted || snapshot == null
                || (!diagnosticPreview && !snapshot.calibration.active()
                && pendingOperation == null)) {
            return;
        }
        // The poll captures the generation now; any newer load, copy or write, or onStop, makes it
        // do nothing when it fires.
        long expected = generation;
        poll = () -> {
            if (!isCurrent(expected)) {
                return;
            }
            // Polls are quiet loads, and they use the reconcile owner while a write is pending.
            loadStatus(true, pendingOperation == null
                    ? DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_READ
                    : DoorLocalHttpsTransactionCoordinator.Owner.INSIDE_EXIT_RECONCILE);
        };
        main.postDelayed(poll, DoorInsideExitClient.POLL_INTERVAL_MS);
    }

    private void stopPolling() {
        if (poll != null) {
            main.removeCallbacks(poll);
        }
        poll = null;
    }

    private void cancelActiveRead() {
        // The volatile field is read once, so a read swapped in by the executor between the check
        // and the call cannot slip through.
        DoorLocalHttpsClient.NetworkReadOperation read = activeRead;
        if (read != null) {
            read.cancel();
        }
    }

    /**
     * Current means the page is still started and no newer request has taken a generation number
     * since this one.
     */
    private boolean isCurrent(long request) {
        return pageStarted && generation == request;
    }

    private void requireCurrent(long request) {
        if (!isCurrent(request)) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
    }

    private void requireMutationCurrent(long request,
                                        InsideExitOperation operation) {
        // A write request must also still have its operation in the pre-write state; otherwise it
        // fails with the same cancellation code.
        if (!isCurrent(request) || operation == null || !operation.prewrite()) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
    }

    private void render(DoorInsideExitClient.Snapshot value, String status,
                        boolean busy, boolean error) {
        // binding is null until onCreate inflates the layout.
        if (binding == null) {
            return;
        }
        binding.textInsideExitStatus.setText(status);
        binding.textInsideExitStatus.setTextColor(getColor(
                error ? R.color.danger : R.color.primary));
        binding.insideExitProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        binding.btnInsideExitRefresh.setEnabled(!busy);
        binding.textInsideExitSummary.setText(value == null
                ? "需要当前门禁 Wi-Fi 和管理员身份。"
                : modeLabel(value.mode));
        // The flag covers the programmatic radio changes below, so confirmMode returns early for
        // them.
        changingModeSelection = true;
        // Clearing first leaves neither radio checked when the mode is neither LEGACY nor INTENT.
        binding.insideExitModeGroup.clearCheck();
        if (value != null && value.mode == DoorInsideExitClient.Mode.LEGACY) {
            binding.radioInsideExitLegacy.setChecked(true);
        } else if (value != null && value.mode == DoorInsideExitClient.Mode.INTENT) {
            binding.radioInsideExitIntent.setChecked(true);
        }
        changingModeSelection = false;
        // Mode and calibration controls are enabled only when a write is allowed and nothing is
        // loading; INTENT also needs the door to allow it.
        boolean writes = canMutate() && !busy;
        binding.radioInsideExitLegacy.setEnabled(writes);
        binding.radioInsideExitIntent.setEnabled(writes && value != null
                && value.canEnableIntent());
        binding.btnInsideExitCalibrate.setEnabled(writes);
        // The preview button follows the same locks as togglePreview and also stays off during a
        // diagnostic copy.
        binding.btnInsideExitPreview.setEnabled(value != null && !diagnosticCopyBusy
                && !busy && pendingOperation == null && !value.calibration.active()
                && value.previewAvailable);
        binding.btnInsideExitPreview.setText(diagnosticPreview
                ? "停止诊断预览" : "开始诊断预览");
        // The side radios and copy button lock during any busy render as well as during a copy.
        boolean diagnosticBusy = busy || diagnosticCopyBusy;
        binding.radioInsideExitDiagnosticInside.setChecked(
                diagnosticSide == DoorRadarDiagnosticClient.Side.INSIDE);
        binding.radioInsideExitDiagnosticOutside.setChecked(
                diagnosticSide == DoorRadarDiagnosticClient.Side.OUTSIDE);
        binding.radioInsideExitDiagnosticInside.setEnabled(!diagnosticBusy);
        binding.radioInsideExitDiagnosticOutside.setEnabled(!diagnosticBusy);
        binding.btnInsideExitCopyDiagnostic.setEnabled(value != null && !diagnosticBusy);
        binding.textInsideExitRuleNote.setText(ruleNote(value));
        binding.textInsideExitCalibration.setText(value == null
                ? "等待读取"
                : calibrationSummary(value.calibration));
        binding.textInsideExitDiagnostic.setText(value == null
                ? "等待读取" : diagnosticSummary(value.diagnostic));
    }

    private void renderDiagnosticCopyStatus(String status, boolean error) {
        if (binding == null) {
            return;
        }
        binding.textInsideExitDiagnosticCopy.setText(status);
        binding.textInsideExitDiagnosticCopy.setTextColor(
                getColor(error ? R.color.danger : R.color.text_secondary));
    }

    static String modeLabel(DoorInsideExitClient.Mode mode) {
        if (mode == DoorInsideExitClient.Mode.LEGACY) {
            return "旧规则：检测到有人即开门";
        }
        if (mode == DoorInsideExitClient.Mode.INTENT) {
            return "新规则：朝门靠近后确认 1.5 秒";
        }
        return "自动门内开门已阻止";
    }

    static String calibrationSummary(DoorInsideExitClient.Calibration value) {
        if (value.active()) {
            // Remaining time is rounded up to whole seconds: 1001 ms gives (1001 + 999) / 1000 =
            // 2, 1000 ms gives 1, and 0 gives 0.
            return (value.state == DoorInsideExitClient.CalibrationState.COUNTDOWN
                    ? "准备倒计时" : "正在采样")
                    + " · 约 " + ((value.remainingMs + 999L) / 1000L) + " 秒";
        }
        if (value.state == DoorInsideExitClient.CalibrationState.FAILED) {
            return "本次校准失败：" + calibrationFailure(value.lastError);
        }
        return value.state == DoorInsideExitClient.CalibrationState.READY
                ? "已校准 · " + value.sampleCount + " 个样本 · 离散 "
                + value.spreadMm + " mm"
                : "尚未校准";
    }

    static String diagnosticSummary(DoorInsideExitClient.Diagnostic value) {
        return diagnosticLabel(value.state, value.reason)
                + " · " + Math.min(value.confirmedMs, 1_500L) + " / 1500 ms"
                + "；距门 " + value.distanceToDoorMm + " mm"
                + "，净靠近 " + value.netApproachMm + " / 250 mm"
                + "，朝门推进 " + value.forwardProgressMm + " / 150 mm"
                + "，朝门分量 " + (value.forwardRatioPermille / 10.0) + "% / 25%"
                + "，预计最近 " + value.predictedClosestMm + " / 450 mm";
    }

    /**
     * BLOCKED is checked before an active calibration, so a blocked door shows the blocked note
     * even while calibrating.
     */
    private static String ruleNote(DoorInsideExitClient.Snapshot value) {
        if (value == null) {
            return "等待来自已绑定门禁的安全状态。";
        }
        if (value.mode == DoorInsideExitClient.Mode.BLOCKED) {
            return "配置不可用，自动门内开门已安全阻止。可校准后明确启用，或明确恢复旧规则。";
        }
        if (value.calibration.active()) {
            return "校准期间门内自动判断暂停，请使用实体按钮或机械后备出口。";
        }
        if (value.mode == DoorInsideExitClient.Mode.LEGACY) {
            return "旧规则仍控制开门；新规则仅在诊断预览中显示，不会主动驱动继电器。";
        }
        return "同一目标先明确朝门靠近，再确认 1.5 秒；提前到门前可以等待补足。";
    }

    private static String diagnosticLabel(
            DoorInsideExitClient.DiagnosticState state, String reason) {
        String phase;
        // States not listed here fall to default and show the uncalibrated label.
        switch (state) {
            case OBSERVING:
                phase = "正在观察";
                break;
            case APPROACHING:
                phase = "正在靠近确认";
                break;
            case WAITING_AT_DOOR:
                phase = "门前等待";
                break;
            case TRIGGERED:
                phase = "本轮已触发";
                break;
            case COOLDOWN:
                phase = "开门冷却中";
                break;
            case BLOCKED:
                phase = "自动开门已阻止";
                break;
            default:
                phase = "未校准";
                break;
        }
        return phase + " · " + diagnosticReason(reason);
    }

    private static String diagnosticReason(String code) {
        // Unknown reason codes fall to default and show the waiting text.
        switch (code) {
            case "preview_would_open":
                return "仅预览：本轮满足开门条件";
            case "approach_proven":
                return "已确认朝门靠近，开始计时";
            case "confirmed":
                return "确认完成";
            case "storage_or_mode_blocked":
                return "配置不可用，请使用后备出口";
            case "uncalibrated":
                return "请先校准门内位置";
            case "calibration_active":
                return "正在校准";
            case "direction_reversed":
                return "目标反向，进度已清空";
            case "approach_lost":
                return "朝门趋势中断";
            case "target_lost":
                return "目标中断";
            default:
                return "等待状态更新";
        }
    }

    /**
     * Comparing on the literal means a null code falls through to the generic text.
     */
    private static String calibrationFailure(String code) {
        if ("RADAR_INSIDE_EXIT_CALIBRATION_TARGET_LOST".equals(code)) {
            return "目标中断，请保持单人站立";
        }
        if ("RADAR_INSIDE_EXIT_CALIBRATION_UNSTABLE".equals(code)) {
            return "样本离散过大，请保持静止";
        }
        if ("RADAR_INSIDE_EXIT_CALIBRATION_BUSY".equals(code)) {
            return "门禁当前忙，请稍后重试";
        }
        return "门禁未接受有效样本";
    }

    /**
     * Poll failures keep the last good snapshot on screen; cancellation gets its own text, and any
     * other error is treated as a connection blip.
     */
    static String pollFailureMessage(Throwable error) {
        if (error instanceof IllegalStateException
                && "LOCAL_HTTPS_OPERATION_CANCELLED".equals(error.getMessage())) {
            return "读取已取消；下方仍显示上次成功的门内规则。";
        }
        return "连接波动；下方仍显示上次成功的门内规则，当前状态尚未确认。";
    }

    /**
     * A null error yields an empty code, which matches no case and returns the unreachable text;
     * several codes share one message.
     */
    static String failureMessage(Throwable error) {
        String code = error == null ? "" : error.getMessage();
        if ("LOCAL_WIFI_REQUIRED".equals(code)) {
            return "请连接当前门禁所在的本地 Wi-Fi。";
        }
        if ("ADMIN_REQUIRED".equals(code)
                || "ADMIN_SESSION_REQUIRED".equals(code)
                || "ADMIN_SESSION_EXPIRED".equals(code)) {
            return "需要当前管理员身份。";
        }
        if ("INSIDE_EXIT_STATE_CHANGED".equals(code)
                || "INSIDE_EXIT_GENERATION_CONFLICT".equals(code)) {
            return "状态已更新，请刷新后重新确认。";
        }
        if ("INSIDE_EXIT_NOT_CALIBRATED".equals(code)
                || "INSIDE_EXIT_CALIBRATION_REQUIRED".equals(code)) {
            return "请先完成门内位置校准。";
        }
        if ("INSIDE_EXIT_BUSY".equals(code)) {
            return "门禁正在处理另一项门内操作。";
        }
        if ("INSIDE_EXIT_UNCALIBRATED".equals(code)) {
            return "请先完成门内位置校准。";
        }
        if ("INSIDE_EXIT_STORAGE".equals(code)
                || "INSIDE_EXIT_STORAGE_UNAVAILABLE".equals(code)) {
            return "门禁持久化配置不可用，请使用后备出口。";
        }
        if ("INSIDE_EXIT_CONFLICT".equals(code)) {
            return "门禁状态已变化，请刷新后重新确认。";
        }
        if ("INSIDE_EXIT_GENERATION_EXHAUSTED".equals(code)) {
            return "门禁配置版本已耗尽，请联系维护人员。";
        }
        if ("INSIDE_EXIT_INVALID_REQUEST".equals(code)) {
            return "门禁拒绝了无效操作。";
        }
        if ("LOCAL_HTTPS_OPERATION_CANCELLED".equals(code)) {
            return "操作已取消。";
        }
        if ("RADAR_DIAGNOSTIC_RESPONSE_INVALID".equals(code)) {
            return "门禁返回的雷达诊断数据不完整。";
        }
        if ("RADAR_DIAGNOSTIC_TOO_LARGE".equals(code)) {
            return "雷达诊断包过大，请缩短采样后重试。";
        }
        return "门禁暂不可达或未返回有效状态。";
    }
}

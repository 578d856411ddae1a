/*
 * Shows the door's radar approach routes read over local HTTPS and sends capture, rename and
 * delete writes for them. A read goes from loadStatus through readStatus on the executor, and its
 * result comes back on the main thread to acceptSnapshot or handleReadFailure. A write goes from
 * beginMutation through submitMutation and is then confirmed by quiet polling: acceptSnapshot
 * compares each new snapshot with pendingOperation until the write is seen, fails, or
 * reconcileDeadline passes. The generation counter, pendingOperation, snapshot, pollFailures and
 * reconcileDeadline are shared between these steps, and only the main thread changes the last
 * three.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorApproachRoutesBinding;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets a door administrator list, record, rename and delete the radar approach routes. All
 * network work runs on one background thread, and results are applied on the main thread only
 * while their request is still current.
 */
public final class DoorApproachRoutesActivity extends AppCompatActivity {
    /**
     * Time budget for one status read, passed both to the transaction lease and to the network
     * read operation.
     */
    private static final long READ_BUDGET_MS = 9_000L;
    /**
     * Time budget for one write, used for the write lease and the read operation that carries the
     * POST or DELETE.
     */
    private static final long WRITE_BUDGET_MS = 12_000L;
    /**
     * A write not yet seen in a snapshot is still treated as in progress for this long. The window
     * starts in beginMutation and restarts on every snapshot that shows the matching capture as
     * active.
     */
    private static final long RECONCILE_WINDOW_MS = 15_000L;
    /**
     * Log labels indexed by pollFailures - 1, and only read when the recovery delay is not
     * negative. The three entries must therefore match the backoff steps of pollRecoveryDelayMs.
     */
    private static final String[] BACKOFF_PHASES = {"backoff_500ms", "backoff_1s", "backoff_2s"};

    /**
     * Reads and writes run one at a time in the order they are queued. onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts background results to the main thread and runs the delayed poll.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ActivityDoorApproachRoutesBinding binding;
    /**
     * The one pending poll callback, kept so stopPolling can remove it before another is posted.
     */
    private Runnable poll;
    /**
     * Volatile because the executor thread reads it through isCurrent.
     */
    private volatile boolean pageStarted;
    /** Bumped by every new read, write and by onStop; stale results are dropped. */
    private volatile long generation;
    /**
     * Published by the executor thread so cancelActiveRead on the main thread can cancel a read
     * that is running.
     */
    private volatile DoorLocalHttpsClient.NetworkReadOperation activeRead;
    /**
     * Set while a capture, rename or delete is in flight or being reconciled. It picks the
     * reconcile owner for reads and blocks every other write.
     */
    private volatile RouteOperation pendingOperation;
    /**
     * The last snapshot accepted. It is null before the first load and after the administrator
     * identity is lost, and canMutate then blocks writes.
     */
    private DoorApproachRoutesClient.Snapshot snapshot;
    /**
     * Consecutive failed quiet reads. refresh, beginMutation and acceptSnapshot reset it to 0.
     */
    private int pollFailures;
    /**
     * Deadline on the SystemClock.elapsedRealtime clock.
     */
    private long reconcileDeadline;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        EdgeToEdge.enable(this);
        binding = ActivityDoorApproachRoutesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.getRoot());

        binding.btnApproachRoutesBack.setOnClickListener(v -> finish());
        binding.btnApproachRoutesRefresh.setOnClickListener(v -> refresh());
        binding.btnApproachRoutesAdd.setOnClickListener(v -> promptCapture());
        // No snapshot has loaded yet, so canMutate is false and the add button stays disabled
        // while the spinner shows.
        render(null, "正在验证管理员权限…", true, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before loadStatus, which returns at once while the page is not started.
        pageStarted = true;
        loadStatus(false);
    }

    @Override
    protected void onStop() {
        pageStarted = false;
        // Bumping generation while pageStarted is false makes isCurrent fail for every request in
        // flight, so their posted results and queued polls are dropped.
        generation++;
        stopPolling();
        cancelActiveRead();
        RouteOperation operation = pendingOperation;
        if (operation != null) {
            if (operation.capture() != null) {
                // A capture that is still pending is logged as cancelled before the operation is
                // stopped.
                DoorRadioNetworkDiagnosticLog.recordRouteCapturePoll(false, "cancelled",
                        pollFailures);
            }
            // A committed write stays pending, so the next load after onStart reconciles it.
            if (!operation.stop()) {
                pendingOperation = null;
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopPolling();
        cancelActiveRead();
        // shutdownNow also interrupts a task that is still running. onStop has already invalidated
        // its result.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void refresh() {
        // The running read is cancelled first. Its result would fail isCurrent anyway once
        // loadStatus bumps generation.
        cancelActiveRead();
        pollFailures = 0;
        loadStatus(false);
    }

    /** quiet is true for polls. It keeps the spinner off and applies the poll recovery rules. */
    private void loadStatus(boolean quiet) {
        if (!pageStarted) {
            return;
        }
        // Each read takes a new generation, so any earlier read, poll or write result no longer
        // counts as current.
        long request = ++generation;
        // Read on the main thread before the task is queued, so the background read works with the
        // operation that was pending when it was requested.
        RouteOperation operation = pendingOperation;
        boolean capture = operation != null && operation.capture() != null;
        if (!quiet) {
            render(snapshot, "正在读取靠近路线…", true, false);
        }
        executor.execute(() -> {
            try {
                // While a capture is pending, the read runs as the capture's reconcile owner.
                // Otherwise it runs as a plain directory read.
                DoorApproachRoutesClient.Snapshot loaded = readStatus(request, operation,
                        capture ? DoorLocalHttpsTransactionCoordinator.Owner.ROUTE_CAPTURE_RECONCILE
                                : DoorLocalHttpsTransactionCoordinator.Owner.ROUTE_DIRECTORY_READ,
                        capture ? "route_capture_poll" : "route_directory_read");
                // Results are applied on the main thread, and only if no newer request or onStop
                // came in meanwhile.
                main.post(() -> {
                    if (isCurrent(request)) {
                        acceptSnapshot(loaded, quiet, "已更新靠近路线。");
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (isCurrent(request)) {
                        handleReadFailure(quiet, error);
                    }
                });
            }
        });
    }

    private DoorApproachRoutesClient.Snapshot readStatus(
            long request, RouteOperation operation,
            DoorLocalHttpsTransactionCoordinator.Owner owner, String label) throws Exception {
        // The lease is released when the try block ends. Its cancel check ends the wait as soon as
        // this request stops being current.
        try (DoorLocalHttpsTransactionCoordinator.Lease ignored =
                     DoorLocalHttpsTransactionCoordinator.acquire(this, owner, READ_BUDGET_MS,
                             () -> !isCurrent(request))) {
            // Waiting for the lease may outlast the request, so currency is checked again before
            // any network work.
            requireCurrent(request);
            DoorLocalHttpsClient.WifiSession wifi = DoorLocalHttpsClient.openWifiSession(this);
            // Admin authorization uses the same cancel check, so a superseded read stops during
            // authorization too.
            DoorAppAdminClient.Session session = DoorAppAdminClient.authorizeForReadOperation(
                    this, wifi, () -> !isCurrent(request));
            DoorApproachRoutesClient client = new DoorApproachRoutesClient(session);
            DoorLocalHttpsClient.NetworkReadOperation ownedRead =
                    session.beginReadOperation(label, request, READ_BUDGET_MS, true);
            try (DoorLocalHttpsClient.NetworkReadOperation read = ownedRead) {
                // Publishing the read lets cancelActiveRead reach it from the main thread.
                activeRead = read;
                read.requireActive();
                DoorApproachRoutesClient.Snapshot loaded = client.status();
                // The attempt of a capture is lost when the door restarted since the capture was
                // sent. finish() marks it terminal; acceptSnapshot reports it.
                RouteOperation.Capture capture = operation == null ? null : operation.capture();
                // bootSequence stays 0 unless submitMutation recorded one for a capture. Example:
                // a capture sent at boot sequence 7 whose attempt is no longer recognized
                // (UNKNOWN), read while the client reports 8, is finished here.
                if (capture != null && operation.bootSequence() != 0L
                        && RouteOperationPolicy.observe(capture, loaded)
                        == RouteOperationPolicy.Observation.UNKNOWN
                        && client.bootSequence() != operation.bootSequence()) {
                    operation.finish();
                }
                // Checked again after the status call, so a read cancelled or superseded meanwhile
                // throws instead of returning data.
                read.requireActive();
                requireCurrent(request);
                return loaded;
            } finally {
                // Clears the field only if it still holds this read, so it never clears another
                // read's entry.
                if (activeRead == ownedRead) {
                    activeRead = null;
                }
            }
        }
    }

    private void handleReadFailure(boolean quiet, Exception error) {
        // administratorLost shows its own state and drops any pending write, so no other handling
        // follows.
        if (administratorLost(error)) {
            return;
        }
        RouteOperation operation = pendingOperation;
        boolean capture = operation != null && operation.capture() != null;
        if (quiet) {
            // Consecutive poll failures back off 500 ms, 1 s, 2 s; after that polling stops and
            // the write stays pending until a manual refresh reconciles it.
            pollFailures++;
            // A negative delay ends the backoff.
            long delay = DoorApproachRoutesClient.pollRecoveryDelayMs(pollFailures);
            if (capture) {
                DoorRadioNetworkDiagnosticLog.recordRouteCapturePoll(true,
                        delay < 0L ? "cancelled" : BACKOFF_PHASES[pollFailures - 1],
                        pollFailures);
            }
            // The last good snapshot stays on screen while the retry is scheduled.
            if (delay >= 0L) {
                render(snapshot, "连接波动；正在重试，下方仍显示上次成功的路线。", false, true);
                schedulePolling(delay);
                return;
            }
            // With a write pending, the message says its result is unconfirmed and that it will
            // not be resent.
            render(snapshot, operation == null
                    ? "连接中断；请刷新当前状态。"
                    : "连接中断；写入结果尚未确认。请刷新核对；不会自动重发本次操作。",
                    false, true);
            return;
        }
        render(snapshot, "无法读取靠近路线：" + failureMessage(error), false, true);
        // A failed manual read still schedules a poll, which schedulePolling only keeps when a
        // write is pending or a capture is active.
        schedulePolling(DoorApproachRoutesClient.POLL_INTERVAL_MS);
    }

    private void promptCapture() {
        // Checked again because the snapshot or pending write may have changed since the route
        // list was rendered.
        if (!canMutate()) {
            return;
        }
        RefuDialogs.showTextInput(this, "录制新路线",
                "开始后请从平时的位置沿路线走到门口，门禁会自动采样。",
                "路线名称", "", "开始录制", DoorApproachRoutesActivity::nameError,
                (handle, value) -> {
                    handle.dismiss();
                    // null means a new route. beginCapture normalizes the name.
                    beginCapture(value, null);
                });
    }

    private void showRouteActions(DoorApproachRoutesClient.Route route) {
        if (!canMutate()) {
            return;
        }
        RefuDialogs.showChoice(this, route.name, routeSummary(route),
                new String[]{"重命名", "重新录制", "删除"}, 0,
                (handle, index, label) -> {
                    handle.dismiss();
                    if (index == 0) {
                        promptRename(route);
                    } else if (index == 1) {
                        // Re-recording keeps the route's name and passes the route to be replaced.
                        beginCapture(route.name, route);
                    } else {
                        confirmDelete(route);
                    }
                }, "继续");
    }

    private void promptRename(DoorApproachRoutesClient.Route route) {
        RefuDialogs.showTextInput(this, "重命名路线", null, "路线名称", route.name, "保存",
                DoorApproachRoutesActivity::nameError,
                (handle, value) -> {
                    handle.dismiss();
                    // The name is normalized before it is handed to the Directory operation.
                    beginDirectoryChange(false, route.id,
                            DoorApproachRoutesClient.normalizeName(value));
                });
    }

    private void confirmDelete(DoorApproachRoutesClient.Route route) {
        // The DELETE carries confirm RESET_APPROACH_ROUTE, so it is confirmed as a danger action.
        RefuDialogs.showDangerConfirmation(this, "删除路线「" + route.name + "」？",
                "删除后门禁会清除这条路线的录制数据，靠近识别不再使用它；如需恢复只能重新录制。",
                "确认删除", () -> beginDirectoryChange(true, route.id, ""));
    }

    private void beginCapture(String name, DoorApproachRoutesClient.Route replace) {
        // Captured once, so the baseline and the check below use the same snapshot.
        DoorApproachRoutesClient.Snapshot current = snapshot;
        if (!canMutate() || current == null) {
            return;
        }
        // Ids of the routes that existed before this capture are passed into the Capture.
        Set<String> baseline = new HashSet<>();
        for (DoorApproachRoutesClient.Route route : current.routes) {
            baseline.add(route.id);
        }
        RouteOperation operation;
        try {
            // A random UUID with its hyphens removed (32 hex characters) is the capture's
            // client request id.
            operation = new RouteOperation(new RouteOperation.Capture(generation,
                    DoorApproachRoutesClient.normalizeName(name),
                    replace == null ? "" : replace.id,
                    UUID.randomUUID().toString().replace("-", ""), baseline,
                    replace == null ? 0L : replace.generation));
        } catch (IllegalArgumentException error) {
            render(current, "未执行本次操作：" + failureMessage(error), false, true);
            return;
        }
        beginMutation(operation);
    }

    private void beginDirectoryChange(boolean delete, String routeId, String name) {
        if (!canMutate()) {
            return;
        }
        RouteOperation operation;
        try {
            operation = new RouteOperation(new RouteOperation.Directory(delete, routeId, name));
        } catch (IllegalArgumentException error) {
            render(snapshot, "未执行本次操作：" + failureMessage(error), false, true);
            return;
        }
        beginMutation(operation);
    }

    private void beginMutation(RouteOperation operation) {
        if (!pageStarted) {
            return;
        }
        // The new write takes a new generation, which makes any read in flight stale.
        cancelActiveRead();
        long request = ++generation;
        // Setting this blocks other writes through canMutate and makes later reads run as the
        // capture's reconcile owner.
        pendingOperation = operation;
        pollFailures = 0;
        // The reconcile window starts when the write is requested.
        reconcileDeadline = SystemClock.elapsedRealtime() + RECONCILE_WINDOW_MS;
        RouteOperation.Directory directory = operation.directory();
        render(snapshot, directory == null ? "正在开始录制路线…"
                : directory.delete ? "正在删除路线…" : "正在重命名路线…", true, false);
        executor.execute(() -> {
            try {
                DoorApproachRoutesClient.Snapshot returned = submitMutation(request, operation);
                main.post(() -> {
                    // A null result means commitPost refused and nothing was sent.
                    if (!isCurrent(request) || pendingOperation != operation
                            || returned == null) {
                        return;
                    }
                    // The snapshot returned by the write starts reconciliation; acceptSnapshot
                    // decides whether the write is already visible.
                    acceptSnapshot(returned, false, "门禁已接受请求，正在核对实际状态…");
                });
            } catch (Exception error) {
                // The failure is posted without a currency check because handleMutationFailure
                // makes that check itself.
                main.post(() -> handleMutationFailure(request, operation, error));
            }
        });
    }

    private DoorApproachRoutesClient.Snapshot submitMutation(
            long request, RouteOperation operation) throws Exception {
        RouteOperation.Capture capture = operation.capture();
        RouteOperation.Directory directory = operation.directory();
        // The operation owns the lease and the read, so stop() in onStop releases them at once.
        if (!operation.installLease(DoorLocalHttpsTransactionCoordinator.acquire(this,
                capture != null
                        ? DoorLocalHttpsTransactionCoordinator.Owner.ROUTE_CAPTURE_WRITE
                        : DoorLocalHttpsTransactionCoordinator.Owner.ROUTE_DIRECTORY_WRITE,
                WRITE_BUDGET_MS, () -> !isCurrent(request) || !operation.prewrite()))) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
        try {
            // Checked again after the lease wait and before opening the Wi-Fi session.
            requireMutationCurrent(request, operation);
            DoorLocalHttpsClient.WifiSession wifi = DoorLocalHttpsClient.openWifiSession(this);
            DoorApproachRoutesClient client = new DoorApproachRoutesClient(
                    DoorAppAdminClient.authorizeForReadOperation(this, wifi,
                            () -> !isCurrent(request) || !operation.prewrite()));
            try (DoorLocalHttpsClient.NetworkReadOperation read =
                         client.beginCaptureReadOperation(capture != null
                                 ? "route_capture_write" : "route_directory_write",
                                 request, WRITE_BUDGET_MS)) {
                // A stopped operation refuses the read, and the write throws before any request is
                // sent.
                if (!operation.installRead(read)) {
                    throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
                }
                try {
                    if (capture != null) {
                        // The boot sequence is recorded before the capture is sent, so later reads
                        // can tell whether the door restarted since then.
                        operation.recordBootSequence(client.bootSequence());
                    }
                    read.requireActive();
                    requireMutationCurrent(request, operation);
                    // From here on the operation counts as committed, and it is not sent again.
                    if (!operation.commitPost()) {
                        return null;
                    }
                    // Each write is sent once; a failure after commit is only re-read.
                    if (capture != null) {
                        return client.capture(capture.name, capture.replaceRouteId,
                                capture.requestId);
                    }
                    return directory.delete ? client.delete(directory.routeId)
                            : client.rename(directory.routeId, directory.name);
                } finally {
                    // Both releases run in finally blocks, so the operation holds neither the read
                    // nor the lease once the call returns or throws.
                    operation.releaseRead(read);
                }
            }
        } finally {
            operation.releaseLease();
        }
    }

    private void handleMutationFailure(long request, RouteOperation operation,
                                       Throwable error) {
        if (!isCurrent(request) || pendingOperation != operation || administratorLost(error)) {
            return;
        }
        // A committed write whose outcome the client cannot determine is confirmed by read-only
        // polling instead of being resent.
        if (operation.committed() && DoorApproachRoutesClient.isCaptureOutcomeUncertain(error)) {
            operation.beginReconciliation();
            render(snapshot, "写入结果尚未确定；正在只读核对，不会自动重发。", false, true);
            schedulePolling(DoorApproachRoutesClient.POLL_INTERVAL_MS);
            return;
        }
        // Any other failure ends the operation, which makes writes available again.
        finishOperation(operation);
        render(snapshot, "未执行本次操作：" + failureMessage(error), false, true);
        schedulePolling(DoorApproachRoutesClient.POLL_INTERVAL_MS);
    }

    private void acceptSnapshot(DoorApproachRoutesClient.Snapshot loaded, boolean quiet,
                                String status) {
        // Each accepted snapshot also ends the poll backoff.
        snapshot = loaded;
        pollFailures = 0;
        String nextStatus = status;
        boolean nextError = false;
        RouteOperation operation = pendingOperation;
        RouteOperation.Capture capture = operation == null ? null : operation.capture();
        if (capture != null) {
            DoorRadioNetworkDiagnosticLog.recordRouteCapturePoll(loaded.attempt.active(),
                    "polling", 0);
            // Checks run in this order: the door restarted, the route is ready, the attempt
            // failed, another capture is running, the attempt is still active, the window is still
            // open. Example: an attempt seen active at time t keeps the capture pending until t +
            // 15 s even if later reads no longer show it.
            RouteOperationPolicy.Observation seen = RouteOperationPolicy.observe(capture, loaded);
            boolean done = true;
            nextError = true;
            if (operation.state() == RouteOperation.State.TERMINAL) {
                nextStatus = "门禁已重启，本次录制未完成，请重新录制。";
            } else if (RouteOperationPolicy.readyRouteCommitted(capture, loaded)) {
                nextStatus = "路线已录制。";
                nextError = false;
            } else if (seen == RouteOperationPolicy.Observation.MATCH_FAILED) {
                nextStatus = "本次录制失败：" + loaded.attempt.error;
            } else if (seen == RouteOperationPolicy.Observation.UNRELATED_ACTIVE) {
                nextStatus = "门禁正在录制另一条路线；本次录制未执行。";
            } else if (seen == RouteOperationPolicy.Observation.MATCH_ACTIVE) {
                // The door decides how long a capture runs, so an active attempt extends the
                // confirmation window.
                reconcileDeadline = SystemClock.elapsedRealtime() + RECONCILE_WINDOW_MS;
                nextStatus = "正在录制，请沿路线走向门口…";
                done = nextError = false;
            } else if (SystemClock.elapsedRealtime() <= reconcileDeadline) {
                nextStatus = "录制结果正在只读核对，不会自动重发。";
                done = nextError = false;
            } else {
                nextStatus = "录制结果尚未确认。请刷新当前状态；不会自动重发本次录制。";
            }
            // A finished capture ends here. One still running or unconfirmed keeps polling in the
            // reconciling state.
            if (done) {
                finishOperation(operation);
            } else {
                operation.beginReconciliation();
            }
        } else if (operation != null) {
            RouteOperation.Directory directory = operation.directory();
            // The rename or delete is finished once the snapshot shows it.
            if (RouteOperationPolicy.directoryMatches(directory, loaded)) {
                finishOperation(operation);
                nextStatus = directory.delete ? "路线已删除。" : "路线已重命名。";
            } else if (SystemClock.elapsedRealtime() > reconcileDeadline) {
                finishOperation(operation);
                nextStatus = "写入结果尚未确认。请刷新当前状态；不会自动重发本次操作。";
                nextError = true;
            } else {
                operation.beginReconciliation();
                nextStatus = "写入结果正在只读核对，不会自动重发。";
            }
        }
        // The spinner shows only on a non-quiet accept that leaves a write pending.
        render(loaded, nextStatus, !quiet && pendingOperation != null, nextError);
        // The next poll is scheduled. schedulePolling drops it once nothing is pending and no
        // capture is active.
        schedulePolling(DoorApproachRoutesClient.POLL_INTERVAL_MS);
    }

    private void finishOperation(RouteOperation operation) {
        // Logs that polling for this capture has ended.
        if (operation.capture() != null) {
            DoorRadioNetworkDiagnosticLog.recordRouteCapturePoll(false, "none", 0);
        }
        operation.finish();
        pendingOperation = null;
    }

    /**
     * An administrator failure drops the routes and any pending write; the page keeps showing
     * that the administrator identity is required.
     */
    private boolean administratorLost(Throwable error) {
        // Only administrator session failures are handled here; all others return false.
        if (!DoorAccountRolePresentation.isAdministratorSessionFailure(
                DoorLocalNetworkPolicy.failureCode(error))) {
            return false;
        }
        RouteOperation operation = pendingOperation;
        if (operation != null) {
            finishOperation(operation);
        }
        // Polling stops and the snapshot is cleared, so canMutate stays false until a later load
        // succeeds.
        stopPolling();
        snapshot = null;
        render(null, "无法管理靠近路线：" + failureMessage(error), false, true);
        return true;
    }

    /** Writes need a started page, a loaded snapshot, no pending write and no active capture. */
    private boolean canMutate() {
        return pageStarted && snapshot != null && pendingOperation == null
                && RouteOperationPolicy.noActiveCapture(snapshot);
    }

    /** Polls only while a write is pending or the door reports an active capture. */
    private void schedulePolling(long delayMs) {
        // Clearing first keeps at most one poll posted.
        stopPolling();
        // Read as: stop if the page is not started, or if no write is pending and no snapshot
        // shows an active capture.
        if (!pageStarted || pendingOperation == null
                && (snapshot == null || !snapshot.attempt.active())) {
            return;
        }
        // Any later read, write or onStop changes generation, which turns this poll into a no-op.
        long expected = generation;
        poll = () -> {
            if (isCurrent(expected)) {
                loadStatus(true);
            }
        };
        main.postDelayed(poll, delayMs);
    }

    private void stopPolling() {
        if (poll != null) {
            main.removeCallbacks(poll);
        }
        poll = null;
    }

    private void cancelActiveRead() {
        // The volatile field is read once, so the null check and the cancel act on the same read.
        DoorLocalHttpsClient.NetworkReadOperation read = activeRead;
        if (read != null) {
            read.cancel();
        }
    }

    private boolean isCurrent(long request) {
        // A request counts as current only while the page is started and no newer generation was
        // taken.
        return pageStarted && generation == request;
    }

    private void requireCurrent(long request) {
        if (!isCurrent(request)) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
    }

    private void requireMutationCurrent(long request, RouteOperation operation) {
        // Also fails once the operation is no longer in its pre-write state.
        if (!isCurrent(request) || !operation.prewrite()) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
    }

    private void render(DoorApproachRoutesClient.Snapshot value, String status,
                        boolean busy, boolean error) {
        if (binding == null) {
            return;
        }
        binding.textApproachRoutesStatus.setText(status);
        binding.textApproachRoutesStatus.setTextColor(getColor(
                error ? R.color.danger : R.color.primary));
        binding.approachRoutesProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        binding.btnApproachRoutesRefresh.setEnabled(!busy);
        // Writes need canMutate and no work in progress, and the same flag enables the add button
        // and every route row.
        boolean writes = canMutate() && !busy;
        binding.btnApproachRoutesAdd.setEnabled(writes);
        binding.textApproachRoutesSummary.setText(value == null
                ? "需要当前门禁 Wi-Fi 和管理员身份。"
                : "已保存 " + value.routes.size() + " / " + value.capacity + " 条靠近路线");
        // An attempt id of 0 shows no attempt line.
        binding.textApproachRoutesAttempt.setText(value == null || value.attempt.id == 0L
                ? "" : attemptSummary(value.attempt));
        // Rows are rebuilt on every render, so each row's click handler holds the route from this
        // snapshot.
        binding.approachRoutesContainer.removeAllViews();
        if (value == null) {
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.space_group);
        for (DoorApproachRoutesClient.Route route : value.routes) {
            TextView row = new TextView(this);
            row.setText(route.name + "\n" + routeSummary(route));
            row.setPadding(0, padding, 0, padding);
            row.setEnabled(writes);
            row.setOnClickListener(v -> showRouteActions(route));
            binding.approachRoutesContainer.addView(row);
        }
    }

    private static String routeSummary(DoorApproachRoutesClient.Route route) {
        String state = !route.configured ? "未录制"
                : route.needsRerecord ? "需要重新录制" : "已录制";
        return state + " · " + route.lengthMm + " mm · " + route.sampleCount + " 个样本"
                + (route.error.isEmpty() ? "" : " · 上次错误 " + route.error);
    }

    private static String attemptSummary(DoorApproachRoutesClient.Attempt attempt) {
        String state;
        switch (attempt.state) {
            case "waiting_for_target":
                state = "等待目标出现";
                break;
            case "capturing":
                state = "正在采样";
                break;
            case "validating":
                state = "正在校验";
                break;
            case "ready":
                state = "录制完成";
                break;
            case "failed":
                state = "录制失败";
                break;
            default:
                state = "空闲";
                break;
        }
        // Remaining time is rounded up to whole seconds: 1001 ms shows as 2 s and 1000 ms as 1 s.
        return "录制「" + attempt.name + "」：" + state + " · " + attempt.validSamples
                + " 个样本 · 路径 " + attempt.pathLengthMm + " mm · 距门 "
                + attempt.distanceToDoorMm + " mm"
                + (attempt.active() ? " · 约 " + ((attempt.remainingMs + 999L) / 1000L) + " 秒"
                : "")
                + (attempt.targetReacquiring ? " · 正在重新捕获目标" : "")
                + (attempt.error.isEmpty() ? "" : " · " + attempt.error);
    }

    /** Validates through the client; null accepts the name. */
    static String nameError(String value) {
        try {
            DoorApproachRoutesClient.validateName(value);
            return null;
        } catch (IllegalArgumentException error) {
            return failureMessage(error);
        }
    }

    static String failureMessage(Throwable error) {
        // The code is mapped to a user message, and unlisted codes get the generic text at the
        // end.
        String code = DoorLocalNetworkPolicy.failureCode(error);
        if ("LOCAL_WIFI_REQUIRED".equals(code)) {
            return "请连接当前门禁所在的本地 Wi-Fi。";
        }
        if ("CREDENTIAL_NOT_CONFIGURED".equals(code)
                || "LOCAL_HTTPS_NOT_CONFIGURED".equals(code)) {
            return "此手机尚未绑定门禁。";
        }
        if (DoorAccountRolePresentation.isAdministratorSessionFailure(code)) {
            return "需要当前管理员身份。";
        }
        if ("ROUTE_NAME_INVALID".equals(code)) {
            return "路线名称需为 1–48 字节（约 16 个汉字），且不含控制字符。";
        }
        if ("ROUTE_ID_INVALID".equals(code)) {
            return "路线编号无效。";
        }
        if ("ROUTE_STATUS_INVALID".equals(code)) {
            return "门禁返回的路线数据不完整。";
        }
        if ("ROUTE_BOOT_SEQUENCE_UNAVAILABLE".equals(code)) {
            return "无法确认门禁运行状态。";
        }
        if ("LOCAL_HTTPS_OPERATION_CANCELLED".equals(code)) {
            return "操作已取消。";
        }
        return "门禁暂不可达或未返回有效状态。";
    }
}

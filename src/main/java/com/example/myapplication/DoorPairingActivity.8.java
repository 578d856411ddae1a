package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoorPairingActivity extends AppCompatActivity {
    private interface TlsRotationWork {
        DoorTlsRotationClient.Status run() throws Exception;
    }

    private interface TlsRotationSuccess {
        void accept(DoorTlsRotationClient.Status status);
    }

    private enum PendingBluetoothAction {
        NONE,
        BOOTSTRAP,
        ADMIN_TAKEOVER,
        PAIRING_CODE
    }

    private enum PendingAdminWebAction {
        NONE,
        OPEN_MOBILE_WEB,
        COPY_DESKTOP_LINK
    }

    private static final class LanPakeDiagnostic {
        private final long operationGeneration;
        private final int candidateCount;
        private final String addressFamily;
        private final String phase;
        private final String errorCategory;
        private final int httpStatus;
        private final boolean rateRetryUsed;

        LanPakeDiagnostic(long operationGeneration, int candidateCount, String addressFamily,
                String phase, String errorCategory, int httpStatus, boolean rateRetryUsed) {
            // Every field is clamped to a fixed set or range so export() only emits known tokens.
            // For example, a phase of "round1" becomes "start", an httpStatus of 42 becomes 0, and
            // a negative count becomes 0.
            this.operationGeneration = Math.max(0L, operationGeneration);
            this.candidateCount = Math.max(0, candidateCount);
            this.addressFamily = "ipv6".equals(addressFamily) ? "ipv6" : "ipv4";
            this.phase = "confirm".equals(phase)
                    ? "confirm"
                    : "round2".equals(phase) ? "round2" : "start";
            // A null or empty category falls back to "LAN_PAIRING_FAILED" so the exported field is
            // never blank.
            this.errorCategory = errorCategory == null || errorCategory.isEmpty()
                    ? "LAN_PAIRING_FAILED" : errorCategory;
            this.httpStatus = httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 0;
            this.rateRetryUsed = rateRetryUsed;
        }

        String export() {
            // Only the status class is exported, not the exact code. For example, 503 gives "5xx",
            // and 0 (no valid status) gives "none".
            String httpClass = httpStatus == 0 ? "none" : (httpStatus / 100) + "xx";
            return "{\n"
                    + "  \"format\": \"REFU_APP_LAN_PAIRING_DIAGNOSTIC_V1\",\n"
                    + "  \"appVersionName\": \"2.55\",\n"
                    + "  \"appVersionCode\": 155,\n"
                    + "  \"protocol\": \"ecjpake-p256-sha256-v2\",\n"
                    + "  \"operationGeneration\": " + operationGeneration + ",\n"
                    + "  \"candidateCount\": " + candidateCount + ",\n"
                    + "  \"addressFamily\": \"" + addressFamily + "\",\n"
                    + "  \"phase\": \"" + phase + "\",\n"
                    + "  \"errorCategory\": \"" + errorCategory + "\",\n"
                    + "  \"httpStatusClass\": \"" + httpClass + "\",\n"
                    + "  \"rateRetryUsed\": " + rateRetryUsed + "\n"
                    + "}";
        }
    }

    /**
     * An operation is active exactly while lease is non-null. Generation tells a current callback
     * apart from one belonging to an earlier or cancelled run.
     */
    private static final class PageOperation {
        final String owner;
        long generation;
        AutoDoorUnlockService.InteractiveBlePauseLease lease;

        PageOperation(String owner) {
            this.owner = owner;
        }
    }

    private DoorAdminTakeoverClient.Operation adminTakeoverHttpOperation;
    private long adminWebDeadlineElapsedRealtime;
    private DoorAdminWebClient.Operation adminWebHttpOperation;
    private boolean adminWebInteractionActive;
    private boolean adminWebRequestInFlight;
    private AutoDoorUnlockService.ScanOnlyNetworkLease adminWebScanLease;
    private ActivityDoorPairingBinding binding;
    private DoorBootstrapBleReceiver bootstrapBleReceiver;
    private long credentialReconciliationGeneration;
    private boolean credentialReconciliationInFlight;
    private DoorAdminWebStatus currentAdminWebStatus;
    private RefuDialogs.TextInputHandle desktopAdminWebClipboardFailureDialog;
    private long nextOperationGeneration;
    private DoorPairingCodeEnrollmentClient.EnrollmentAttempt pairingEnrollmentAttempt;
    private AutoDoorUnlockService.InteractiveBlePauseLease scannerBlePauseLease;
    private AutoDoorUnlockService.InteractiveBlePauseLease screenBlePauseLease;
    private boolean selfRevocationInFlight;
    private AutoDoorUnlockService.InteractiveBlePauseLease wifiSettingsBlePauseLease;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread constructing
     * the activity.
     */
    private final Handler countdownHandler = new Handler();
    /**
     * Single thread, so TLS rotation tasks run one at a time in submission order.
     */
    private final ExecutorService tlsRotationExecutor = Executors.newSingleThreadExecutor();
    private final PageOperation pairingRequestOperation = new PageOperation("pairing_request");
    private final PageOperation bootstrapRecoveryOperation = new PageOperation("bootstrap_recovery");
    private final PageOperation adminTakeoverOperation = new PageOperation("admin_takeover");
    private final PageOperation adminWebRequestOperation = new PageOperation("admin_web_request");
    private String pairingCodeRequestId = "";
    private final Runnable desktopAdminWebLinkExpiryRunnable = this::expireDesktopAdminWebLink;

    private final DoorDesktopAdminWebLinkState desktopAdminWebLinkState = new DoorDesktopAdminWebLinkState();
    /**
     * Clears the clipboard only if it still holds exactly the desktop link this
     * screen copied, so a newer unrelated clipboard value is never erased.
     */
    private void clearDesktopAdminWebClipboard() {
        // The pending expiry is removed first so it cannot run again after the link is cleared
        // here.
        countdownHandler.removeCallbacks(desktopAdminWebLinkExpiryRunnable);
        dismissDesktopAdminWebClipboardFailureDialog();
        String clearedLink = desktopAdminWebLinkState.clear();
        // An empty result from clear() leaves nothing to compare against, so the clipboard is not
        // touched.
        if (clearedLink.isEmpty()) {
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        // Clips with several items are never treated as the one this screen copied.
        if (clip == null || clip.getItemCount() != 1) {
            return;
        }
        CharSequence currentValue = clip.getItemAt(0).coerceToText(this);
        if (!clearedLink.contentEquals(currentValue)) {
            return;
        }
        // clearPrimaryClip exists only from API 28. Older versions overwrite the clip with empty
        // plain text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    private void dismissDesktopAdminWebClipboardFailureDialog() {
        RefuDialogs.TextInputHandle dialog = desktopAdminWebClipboardFailureDialog;
        // The field is nulled before dismissing, so a re-entrant call finds nothing and does not
        // dismiss twice.
        desktopAdminWebClipboardFailureDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean hasOutstandingDesktopAdminWebLink() {
        return desktopAdminWebLinkState.hasOutstanding(SystemClock.elapsedRealtime());
    }

    private boolean canRequestDesktopAdminWebLink() {
        return DoorLocalCredentials.isConfigured(this)
                && DoorLocalCredentials.hasPinnedEndpoint(this);
    }

    /** Opening the phone browser requires an authenticated administrator profile. */
    private boolean canStartAdminWebDestination() {
        // The phone browser also stays blocked while a request is in flight or a desktop link is
        // still outstanding.
        return !adminWebRequestInFlight
                && !hasOutstandingDesktopAdminWebLink()
                && currentAdminWebStatus != null
                && currentAdminWebStatus.administrator
                && currentAdminWebStatus.open
                && DoorLocalCredentials.hasPinnedEndpoint(this);
    }

    private void updateAdminWebDestinationControls() {
        // May be called when no binding exists. In that case the controls are left unchanged.
        if (binding == null) {
            return;
        }
        boolean openAvailable = canStartAdminWebDestination();
        binding.btnOpenAdminWeb.setEnabled(openAvailable);
        binding.btnCopyDesktopAdminWebLink.setEnabled(canRequestDesktopAdminWebLink());
    }

    private void confirmLocalUnbind() {
        RefuDialogs.showDangerConfirmation(this,
                "安全解绑本机",
                "将先请求门禁撤销本手机凭据；门禁确认后才会删除 Android Keystore 私钥和本地数据。成员资料与历史记录不会删除。",
                "安全解绑", this::performLocalUnbind);
    }

    /**
     * Asks the door to revoke this phone's credential on a background thread;
     * local data is only cleared after the server confirms the revocation.
     */
    private void performLocalUnbind() {
        // Guards against repeated taps while a revocation request is running.
        if (selfRevocationInFlight) {
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            Toast.makeText(this, DoorLocalNetworkPolicy.selfUnbindFailureMessage("LOCAL_WIFI_REQUIRED"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // If preparing the revocation state fails, no request is sent and the button stays
        // enabled.
        try {
            DoorSelfRevocationState.prepare(this);
        } catch (Exception transactionException) {
            showSelfRevocationFailure(DoorLocalNetworkPolicy.failureCode(transactionException));
            return;
        }
        selfRevocationInFlight = true;
        binding.btnLocalUnbind.setEnabled(false);
        new Thread(() -> {
            try {
                DoorAttendanceClient.revokeCurrentCredential(DoorPairingActivity.this);
                // The server confirmation is recorded before returning to the UI thread. If the
                // activity goes away first, recoverConfirmedSelfRevocation can still finish the
                // local cleanup later.
                DoorSelfRevocationState.markServerRevoked(DoorPairingActivity.this);
                runOnUiThread(DoorPairingActivity.this::completeConfirmedSelfRevocation);
            } catch (Exception revokeException) {
                String failureCode = DoorLocalNetworkPolicy.failureCode(revokeException);
                runOnUiThread(() -> showSelfRevocationFailure(failureCode));
            }
        }, "member-self-revoke").start();
    }

    /**
     * Resumes local cleanup when a server revocation was already confirmed.
     */
    private void recoverConfirmedSelfRevocation() {
        if (!DoorSelfRevocationState.confirmed(this)) {
            return;
        }
        // Deferred to a later UI pass; the confirmed state is checked again there.
        binding.getRoot().post(() -> {
            if (!DoorSelfRevocationState.confirmed(this)) {
                return;
            }
            completeConfirmedSelfRevocation();
        });
    }

    private void completeConfirmedSelfRevocation() {
        try {
            DoorLocalCredentials.clear(this);
            DoorSelfRevocationState.clear(this);
        } catch (Exception clearException) {
            // The server revocation is confirmed but local cleanup failed; let the user retry.
            selfRevocationInFlight = false;
            binding.btnLocalUnbind.setEnabled(true);
            Toast.makeText(this, "门禁已撤销本机凭据，但本地安全清理未完成。请重启 App 后重试："
                    + message(clearException), Toast.LENGTH_LONG).show();
            return;
        }
        finishLocallyRevokedCredential("门禁与本机凭据均已安全解绑。");
    }

    /**
     * Stops the service, cancels every page operation and resets the screen to
     * the pairing form once the local credential is gone.
     */
    private void finishLocallyRevokedCredential(String successMessage) {
        selfRevocationInFlight = false;
        // Bumping the generation makes any reconciliation result still in flight stale.
        credentialReconciliationGeneration += 1L;
        credentialReconciliationInFlight = false;
        AutoDoorUnlockService.stop(this);
        cancelOperation(pairingRequestOperation);
        cancelOperation(bootstrapRecoveryOperation);
        cancelOperation(adminTakeoverOperation);
        cancelOperation(adminWebRequestOperation);
        cancelAdministratorTakeoverQuiescenceWait();
        if (adminTakeoverHttpOperation != null) {
            adminTakeoverHttpOperation.cancel();
            adminTakeoverHttpOperation = null;
        }
        invalidateBootstrapEnrollment();
        if (pairingEnrollmentAttempt != null) {
            discardPairingEnrollment(pairingEnrollmentAttempt);
        }
        pairingEnrollmentAttempt = null;
        pairingCodeRequestId = "";
        adminWebRequestInFlight = false;
        currentAdminWebStatus = null;
        clearAdminWebAuthorizationState();
        // Drops every pending post on this handler, including the countdown and the link expiry.
        countdownHandler.removeCallbacksAndMessages(null);
        showPairingForm();
        Toast.makeText(this, successMessage, Toast.LENGTH_LONG).show();
    }

    private void showSelfRevocationFailure(String failureCode) {
        // The flag is reset even when the activity is finishing, so it never stays set.
        selfRevocationInFlight = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        binding.btnLocalUnbind.setEnabled(true);
        Toast.makeText(this, DoorLocalNetworkPolicy.selfUnbindFailureMessage(failureCode),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Registered during field initialisation, because registerForActivityResult must be called
     * before the activity is started. The release is posted rather than done inside the result
     * callback.
     */
    private final ActivityResultLauncher<Intent> wifiSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result ->
            binding.getRoot().post(this::releaseWifiSettingsBlePause));

    private void openWifiSettings() {
        // BLE stays paused until the settings screen returns.
        acquireWifiSettingsBlePause();
        try {
            wifiSettingsLauncher.launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (RuntimeException settingsException) {
            releaseWifiSettingsBlePause();
            Toast.makeText(this, "无法打开 Wi-Fi 设置。", Toast.LENGTH_SHORT).show();
        }
    }
    private String abbreviatedCredentialId() {
        String credentialId = DoorLocalCredentials.credentialKey(this);
        // IDs under 8 characters are shown whole. For example, "abcdef123456" becomes "abcd…3456".
        return credentialId.length() < 8 ? credentialId
                : credentialId.substring(0, 4) + "…" + credentialId.substring(credentialId.length() - 4);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with releaseScreenBlePause in onStop. Acquiring is idempotent, so repeated starts
        // hold a single lease.
        acquireScreenBlePause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adminWebInteractionActive = true;
        // The Wi-Fi settings buttons are only hidden here, never shown again.
        if (DoorLocalHttpsClient.hasWifiNetwork(this)) {
            binding.btnPairWifiSettings.setVisibility(View.GONE);
            binding.btnAdminWifiSettings.setVisibility(View.GONE);
        }
        if (DoorLocalCredentials.isConfigured(this) &&
                binding.configuredAccountPanel.getVisibility() == View.VISIBLE) {
            reconcileConfiguredCredential();
            if (DoorLocalCredentials.hasPinnedEndpoint(this)) {
                refreshAdminWebStatus();
            } else {
                showEndpointRecoveryRequired();
            }
        }
    }
    @Override
    protected void onPause() {
        adminWebInteractionActive = false;
        stopAdministratorRoleRefresh();
        // The HTTP transaction is cancelled before its page operation, which bumps the generation
        // so late results are ignored.
        cancelAdminWebTransaction("activity_stopped");
        cancelOperation(adminWebRequestOperation);
        adminWebRequestInFlight = false;
        countdownHandler.removeCallbacks(countdownRunnable);
        adminWebDeadlineElapsedRealtime = 0L;
        // A pending admin web action or browser grant is not kept across a pause.
        clearPendingAdminWebAction();
        clearAdminWebBrowserGrant();
        // A confirmed administrator keeps its controls; otherwise the role is shown as unknown.
        if (currentAdminWebStatus != null && currentAdminWebStatus.administrator) {
            restoreConfirmedAdministratorControls();
        } else {
            showRoleUnknown("正在确认账户权限…");
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        credentialReconciliationGeneration += 1L;
        credentialReconciliationInFlight = false;

        cancelLanPairing();
        cancelPairingCodeBleFallback();
        cancelIncompletePairingEnrollment();

        // An administrator takeover that holds a lease keeps running across onStop. Only recovery
        // without a lease is cancelled.
        if (adminTakeoverOperation.lease == null) {
            cancelPhysicalAdministratorRecovery();
        }

        releaseScreenBlePause();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        clearAdminWebAuthorizationState();
        countdownHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a running rotation and drops queued ones.
        tlsRotationExecutor.shutdownNow();

        cancelAdministratorTakeoverQuiescenceWait();
        cancelLanPairing();
        cancelPairingCodeBleFallback();
        cancelIncompletePairingEnrollment();

        // With an active takeover lease, only the HTTP operation or the BLE receiver is cancelled.
        // The operation lease is closed only in the BLE branch.
        if (adminTakeoverOperation.lease == null) {
            cancelPhysicalAdministratorRecovery();
        } else if (adminTakeoverHttpOperation != null) {
            adminTakeoverHttpOperation.cancel();
        } else {
            bootstrapBleReceiver.cancel();
            cancelOperation(adminTakeoverOperation);
        }
        cancelAdminWebTransaction("activity_destroyed");
        cancelOperation(adminWebRequestOperation);
        releaseWifiSettingsBlePause();
        releaseScannerBlePause();
        releaseScreenBlePause();
        super.onDestroy();
    }

    /**
     * Throws if the operation is already active. Generations come from one shared counter, so a
     * generation value is never reused across operations.
     */
    private long beginOperation(PageOperation operation) {
        if (operation.lease != null) {
            throw new IllegalStateException("Operation already active: " + operation.owner);
        }
        operation.generation = ++nextOperationGeneration;
        operation.lease = AutoDoorUnlockService.acquireInteractiveBlePause(
                this, operation.owner);
        return operation.generation;
    }

    /**
     * Returns false for a stale or cancelled run, so only the caller holding the current
     * generation closes the lease. Generation is then reset to 0.
     */
    private boolean finishOperation(PageOperation operation, long generation) {
        if (operation.generation != generation || operation.lease == null) {
            return false;
        }
        operation.generation = 0L;
        operation.lease.close();
        operation.lease = null;
        return true;
    }

    private void cancelOperation(PageOperation operation) {
        // The generation is bumped even when no lease is held, so a callback from an earlier run
        // fails the checks in finishOperation and isCurrentPairingRequest. Safe to call
        // repeatedly.
        operation.generation = ++nextOperationGeneration;
        if (operation.lease != null) {
            operation.lease.close();
            operation.lease = null;
        }
    }

    private void cancelAdminWebTransaction(String reason) {
        releaseAdminWebScanLease();
        // The scan lease is always released, but a cancellation is logged only when an HTTP
        // operation was actually active.
        if (adminWebHttpOperation != null) {
            adminWebHttpOperation.cancel();
            adminWebHttpOperation = null;
            DoorRadioNetworkDiagnosticLog.finishAdminWebTransaction(
                    "cancelled", reason);
        }
    }

    private void releaseAdminWebScanLease() {
        if (adminWebScanLease != null) {
            adminWebScanLease.close();
            adminWebScanLease = null;
        }
    }

    private void cancelIncompletePairingEnrollment() {
        // Also clears the request ID, so a later response cannot be matched to this attempt.
        if (pairingEnrollmentAttempt != null) {
            discardPairingEnrollment(pairingEnrollmentAttempt);
        }
        cancelOperation(pairingRequestOperation);
        pairingCodeRequestId = "";
    }

    private void acquireScreenBlePause() {
        // At most one lease per slot. The matching release is a no-op when nothing is held.
        if (screenBlePauseLease == null) {
            screenBlePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(
                    this, "pairing_screen");
        }
    }

    private void releaseScreenBlePause() {
        if (screenBlePauseLease != null) {
            screenBlePauseLease.close();
            screenBlePauseLease = null;
        }
    }

    private boolean isCurrentPairingRequest(long generation) {
        // Also false once the activity is finishing or destroyed, so late results are not applied
        // to a dead screen.
        return pairingRequestOperation.generation == generation
                && pairingRequestOperation.lease != null
                && !isFinishing() && !isDestroyed();
    }

    private void acquireWifiSettingsBlePause() {
        if (wifiSettingsBlePauseLease == null) {
            wifiSettingsBlePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(
                    this, "pairing_wifi_settings");
        }
    }

    private void releaseWifiSettingsBlePause() {
        if (wifiSettingsBlePauseLease != null) {
            wifiSettingsBlePauseLease.close();
            wifiSettingsBlePauseLease = null;
        }
    }

    private void acquireScannerBlePause() {
        if (scannerBlePauseLease == null) {
            scannerBlePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(
                    this, "pairing_qr_scanner");
        }
    }

    private void releaseScannerBlePause() {
        if (scannerBlePauseLease != null) {
            scannerBlePauseLease.close();
            scannerBlePauseLease = null;
        }
    }

    private static String message(Exception failure) {
        // A null message maps to the fallback text, so the result is never null.
        return failure.getMessage() == null ? "未知错误" : failure.getMessage();
    }

}

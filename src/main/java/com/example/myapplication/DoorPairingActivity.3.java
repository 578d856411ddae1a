package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;

public class DoorPairingActivity extends AppCompatActivity {

    private ActivityDoorPairingBinding binding;
    private boolean adminWebInteractionActive;
    private final PageOperation pairingRequestOperation =
            new PageOperation("pairing_request");
    private int lanPairingCandidateCount;
    private int lanPakeRateRetryCount;
    private LanPakeDiagnostic lanPakeDiagnostic;
    private boolean credentialReconciliationInFlight;
    private long credentialReconciliationGeneration;
    private DoorBootstrapEnrollmentClient.Enrollment bootstrapEnrollment;
    private String bootstrapSas = "";
    private boolean pairingCodeBleFallbackActive;
    private DoorPairingCodeEnrollmentClient.EnrollmentAttempt pairingEnrollmentAttempt;
    private DoorPairingInvitation pairingInvitation;
    private String pairingCodeRequestId = "";
    private DoorBootstrapBleReceiver bootstrapBleReceiver;
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait pairingCodeQuiescenceWait;

    /**
     * Requires both the active flag and a matching request generation.
     */
    private boolean isCurrentPairingCodeBleFallback(long operationGeneration) {
        return pairingCodeBleFallbackActive
            && isCurrentPairingRequest(operationGeneration);
    }

    private void finishPairingCodeBleFallback(
        long operationGeneration, DoorBootstrapBleReceiver.Failure failure,
        boolean quiescenceTimeout
    ) {
        // Ignores callbacks from a replaced request or an already cancelled fallback.
        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
        // The fallback flag is cleared and the quiescence wait closed before finishOperation. Both
        // happen even if the operation turns out to be already finished.
        pairingCodeBleFallbackActive = false;
        cancelPairingCodeQuiescenceWait();
        if (!finishOperation(
            pairingRequestOperation, operationGeneration
        )) return;
        restorePairingCodeBleFallbackCancelButton();
        binding.btnPairClaim.setEnabled(true);
        showError(quiescenceTimeout
            ? "后台自动 BLE 未能在 2.5 秒内完全断开。请停留在本页后重试，"
            + "App 不会与旧连接并发读取配对信息。"
            : DoorPairingPresentationPolicy
                .pairingCodeBleFailureMessage(failure));
    }

    /**
     * Runs only while the fallback is active. bootstrapBleReceiver is cancelled on that path, so
     * it is expected to be set whenever the flag is true.
     */
    private void cancelPairingCodeBleFallback() {
        if (!pairingCodeBleFallbackActive) return;
        pairingCodeBleFallbackActive = false;
        // The quiescence wait and receiver are stopped before the operation is cancelled. The
        // request id is then reset so the next request starts fresh.
        cancelPairingCodeQuiescenceWait();
        bootstrapBleReceiver.cancel();
        cancelOperation(pairingRequestOperation);
        pairingCodeRequestId = "";
        restorePairingCodeBleFallbackCancelButton();
        binding.btnPairClaim.setEnabled(true);
        binding.textPairStatus.setText("已取消附近 BLE 查找");
        binding.textPairError.setText("");
    }

    private void restorePairingCodeBleFallbackCancelButton() {
        binding.btnPairClose.setText("返回");
    }

    /**
     * Nulling after close() makes repeated calls harmless.
     */
    private void cancelPairingCodeQuiescenceWait() {
        if (pairingCodeQuiescenceWait != null) {
            pairingCodeQuiescenceWait.close();
            pairingCodeQuiescenceWait = null;
        }
    }

    /**
     * The Wi-Fi check comes before any button is disabled or operation begun, so failing here
     * leaves the form usable. A null attempt returns without touching the UI.
     */
    private void continuePairingEnrollment() {
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt attempt =
            pairingEnrollmentAttempt;
        if (attempt == null) return;
        binding.btnPairClaim.setEnabled(false);
        binding.inputPairingCode.setEnabled(false);
        binding.textPairStatus.setText(
            DoorPairingPresentationPolicy
                .continuationStatus(attempt.stage()));
        binding.textPairError.setText("");
        long operationGeneration =
            beginOperation(pairingRequestOperation);
        beginPairingEnrollment(operationGeneration, attempt);
    }

    private void beginPairingEnrollment(
        long operationGeneration,
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt attempt
    ) {
        DoorPairingCodeEnrollmentClient.enroll(
            this, attempt,
            new DoorPairingCodeEnrollmentClient.Callback() {
                @Override
                public void onSuccess() {
                    // finishOperation is always evaluated first, so the operation is closed even
                    // when a newer attempt has replaced this one. The result is then dropped
                    // unless both the generation and the attempt are still current.
                    if (!finishOperation(
                        pairingRequestOperation,
                        operationGeneration
                    ) || pairingEnrollmentAttempt != attempt) return;
                    // On success the attempt is cleared without discard().
                    pairingEnrollmentAttempt = null;
                    pairingCodeRequestId = "";
                    complete();
                }

                @Override
                public void onFailure(
                    DoorPairingCodeEnrollmentClient.Failure failure
                ) {
                    if (!finishOperation(
                        pairingRequestOperation,
                        operationGeneration
                    ) || pairingEnrollmentAttempt != attempt) return;
                    binding.btnPairClaim.setEnabled(true);
                    showPairingEnrollmentFailure(attempt, failure);
                }
            });
    }

    private void showPairingEnrollmentFailure(
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt attempt,
        DoorPairingCodeEnrollmentClient.Failure failure
    ) {
        DoorPairingPresentationPolicy.EnrollmentFailurePresentation
            presentation =
            DoorPairingPresentationPolicy.enrollmentFailure(failure);
        binding.textPairStatus.setText(presentation.status);
        // The LAN diagnostic is cleared so the copy button, relabelled for BLE below, copies BLE
        // data.
        lanPakeDiagnostic = null;
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(
            presentation.offerWifiSettings
                ? View.VISIBLE
                : View.GONE
        );
        // A continuable failure keeps the attempt and keeps the code input locked. "继续绑定" then
        // resumes the same attempt through continuePairingEnrollment.
        if (presentation.canContinue) {
            binding.inputPairingCode.setEnabled(false);
            binding.btnPairClaim.setText("继续绑定");
            binding.textPairError.setText(presentation.error);
        } else {
            discardPairingEnrollment(attempt);
            binding.inputPairingCode.setEnabled(true);
            binding.btnPairClaim.setText("开始绑定");
            binding.textPairError.setText(presentation.error);
        }
    }

    private void discardPairingEnrollment(
        DoorPairingCodeEnrollmentClient.EnrollmentAttempt expectedAttempt
    ) {
        // Discards only the attempt that is still current, so a late failure cannot discard a
        // newer attempt.
        if (pairingEnrollmentAttempt != expectedAttempt) return;
        expectedAttempt.discard(this);
        pairingEnrollmentAttempt = null;
        pairingCodeRequestId = "";
    }

    /**
     * Does nothing unless a bootstrap enrollment is pending.
     */
    private void checkApproval() {
        if (bootstrapEnrollment != null) {
            completePhysicalAdministratorRecovery();
        }
    }

    /**
     * A recorded LAN PAKE failure takes precedence. Clearing lanPakeDiagnostic elsewhere makes
     * this copy BLE diagnostics instead.
     */
    private void copyPairingDiagnostics() {
        if (lanPakeDiagnostic != null) {
            copyLanPakeDiagnostics(lanPakeDiagnostic);
            return;
        }
        copyBleDiagnostics();
    }

    private void copyBleDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        // Without a clipboard service an error is shown and nothing is copied.
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App BLE Diagnostic",
            DoorBleClient.copyableDiagnostic()
        ));
        binding.textPairStatus.setText(
            "BLE 诊断已复制，可直接提供给技术支持。\n"
            + "不包含私钥、签名或绑定包。"
        );
    }

    /**
     * Priority is attendance export, account snapshot, endpoint recovery, radio network, then BLE.
     * This order must match the labels chosen in updateConfiguredAccountDiagnosticButton.
     */
    private void copyConfiguredAccountDiagnostics() {
        if (DoorAttendanceExportDiagnosticLog.hasFailure()) {
            copyAttendanceExportDiagnostics();
            return;
        }
        if (DoorAccountSnapshotDiagnosticLog.hasFailure()) {
            copyAccountSnapshotDiagnostics();
            return;
        }
        if (DoorEndpointRecoveryDiagnosticLog.hasFailure()) {
            copyEndpointRecoveryDiagnostics();
            return;
        }
        if (DoorRadioNetworkDiagnosticLog.hasRelevantFailure()) {
            copyRadioNetworkDiagnostics();
            return;
        }
        copyBleDiagnostics();
    }

    private void copyAttendanceExportDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Attendance Export Diagnostic",
            DoorAttendanceExportDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "考勤同步诊断已复制，可直接提供给技术支持。\n"
            + "不包含成员资料、地址、凭据、会话、证书或文件内容。"
        );
    }

    private void copyAccountSnapshotDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Account Snapshot Diagnostic",
            DoorAccountSnapshotDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "账户快照诊断已复制，可直接提供给技术支持。\n"
            + "不包含地址、Wi-Fi 名称、凭据、会话、签名或考勤内容。"
        );
    }

    private void copyRadioNetworkDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Radio Network Diagnostic",
            DoorRadioNetworkDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "局域网无线诊断已复制，可直接提供给技术支持。\n"
            + "不包含 Wi-Fi 名称、地址、证书、凭据、会话、签名或异常文本。"
        );
    }

    private void copyEndpointRecoveryDiagnostics() {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App Endpoint Recovery Diagnostic",
            DoorEndpointRecoveryDiagnosticLog.export()
        ));
        binding.textAdminWebStatus.setText(
            "局域网地址恢复诊断已复制，可直接提供给技术支持。\n"
            + "不包含地址、证书、凭据、会话、签名或 Wi-Fi 名称。"
        );
    }

    /**
     * Label order mirrors copyConfiguredAccountDiagnostics. Endpoint recovery and radio failures
     * share one LAN label.
     */
    private void updateConfiguredAccountDiagnosticButton() {
        if (
            DoorAttendanceExportDiagnosticLog
                .hasFailure()
        ) {
            binding.btnCopyBleDiagnostics.setText(
                "复制考勤同步诊断"
            );
        } else if (
            DoorAccountSnapshotDiagnosticLog
                .hasFailure()
        ) {
            binding.btnCopyBleDiagnostics.setText(
                "复制账户诊断"
            );
        } else if (
            DoorEndpointRecoveryDiagnosticLog
                .hasFailure()
            || DoorRadioNetworkDiagnosticLog
                .hasRelevantFailure()
        ) {
            binding.btnCopyBleDiagnostics.setText(
                "复制局域网诊断"
            );
        } else {
            binding.btnCopyBleDiagnostics.setText(
                "复制 BLE 诊断"
            );
        }
    }

    private void copyLanPakeDiagnostics(LanPakeDiagnostic diagnostic) {
        ClipboardManager clipboard =
            getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            showError("当前设备无法访问剪贴板。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "REFU App LAN Pairing Diagnostic",
            diagnostic.export()
        ));
        binding.textPairStatus.setText(
            "局域网绑定诊断已复制，可直接提供给技术支持。\n"
            + "不包含六码、地址、证书、会话或密码学材料。"
        );
    }

    private void showLanPakeDiagnosticButton() {
        binding.btnPairCopyBleDiagnostics.setText(
            "复制局域网绑定诊断"
        );
        binding.btnPairCopyBleDiagnostics.setVisibility(
            View.VISIBLE
        );
    }

    private void showBleDiagnosticButton() {
        binding.btnPairCopyBleDiagnostics.setText("复制 BLE 诊断");
        binding.btnPairCopyBleDiagnostics.setVisibility(
            View.VISIBLE
        );
    }

    private void recordLanPakeFailure(
        long operationGeneration, DoorLanPairingCandidate candidate,
        DoorLanPakeClient.Failure failure
    ) {
        // Stale generations and incomplete input are ignored, leaving any earlier diagnostic in
        // place.
        if (!isCurrentLanPairing(operationGeneration)
            || candidate == null || failure == null) {
            return;
        }
        byte[] address = candidate.address().getAddress();
        // A 16-byte address is reported as ipv6, for example ::1. Any other length, such as 4
        // bytes, or null is reported as ipv4.
        String family =
            (address != null && address.length == 16) ? "ipv6" : "ipv4";
        // The last argument is true once at least one rate-limit retry has happened in this
        // pairing.
        lanPakeDiagnostic = new LanPakeDiagnostic(
            operationGeneration,
            lanPairingCandidateCount,
            family,
            failure.phase,
            failure.code,
            failure.httpStatus,
            lanPakeRateRetryCount > 0
        );
    }

    /**
     * Clears bootstrap, invitation and diagnostic state before reporting RESULT_OK and switching
     * to the configured account view.
     */
    private void complete() {
        bootstrapEnrollment = null;
        bootstrapSas = "";
        pairingInvitation = null;
        lanPakeDiagnostic = null;
        binding.btnPairClaim.setText("开始绑定");
        binding.inputPairingCode.setEnabled(true);
        binding.textPairStatus.setText("此手机已完成绑定，现在可以使用近距离 BLE 开门。");
        binding.textPairError.setText("");
        binding.btnPairCheck.setVisibility(View.GONE);
        binding.btnPairClose.setText("完成");
        setResult(RESULT_OK, new Intent());
        showConfiguredAccount();
    }

    /**
     * Every error clears the LAN diagnostic, shows the BLE copy button and hides Wi-Fi settings.
     */
    private void showError(String value) {
        lanPakeDiagnostic = null;
        binding.textPairStatus.setText("绑定未完成");
        binding.textPairError.setText(value);
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(View.GONE);
    }

    private void showPairingNetworkFailure(String code) {
        lanPakeDiagnostic = null;
        binding.textPairStatus.setText("绑定未完成");
        binding.textPairError.setText(
            DoorLocalNetworkPolicy.pairingFailureMessage(code)
        );
        showBleDiagnosticButton();
        // Wi-Fi settings are offered only for codes the network policy accepts.
        binding.btnPairWifiSettings.setVisibility(
            DoorLocalNetworkPolicy.shouldOfferWifiSettings(code)
                ? View.VISIBLE
                : View.GONE
        );
    }

    private void showConfiguredAccount() {
        // The recovery log is cleared before the button label is chosen, so an old recovery
        // failure does not pick the LAN label.
        DoorEndpointRecoveryDiagnosticLog.clear();
        updateConfiguredAccountDiagnosticButton();
        binding.configuredAccountPanel.setVisibility(View.VISIBLE);
        binding.pairingIntro.setVisibility(View.GONE);
        binding.pairingPanel.setVisibility(View.GONE);
        binding.pairingStatusPanel.setVisibility(View.GONE);
        showRoleUnknown("正在确认账户权限…");
        boolean hasPinnedEndpoint = DoorLocalCredentials.hasPinnedEndpoint(this);
        binding.textAdminWebAddress.setText(hasPinnedEndpoint
                ? DoorLocalCredentials.httpsBaseUrl(this)
                : "此历史绑定缺少局域网门禁地址");
        binding.btnRecoverLanEndpoint.setVisibility(
            hasPinnedEndpoint ? View.GONE : View.VISIBLE
        );
        // Without a pinned endpoint the admin web check is skipped and recovery is offered
        // instead.
        if (!hasPinnedEndpoint) {
            showEndpointRecoveryRequired();
            return;
        }
        showAdminWebChecking();
        // A refresh is only triggered while admin web interaction is active.
        if (adminWebInteractionActive) refreshAdminWebStatus();
    }

    private void reconcileConfiguredCredential() {
        if (credentialReconciliationInFlight
            || !DoorLocalCredentials.isConfigured(this)
            || !DoorLocalCredentials.hasPinnedEndpoint(this)
            || !DoorLocalHttpsClient.hasWifiNetwork(this)
        ) {
            return;
        }
        final DoorCredentialReconciliationClient.Scope scope;
        try {
            scope = DoorCredentialReconciliationClient.capture(this);
        } catch (Exception ignored) {
            return;
        }
        // The flag is set only after capture succeeds. If capture throws, nothing is marked in
        // flight and a later call can try again.
        credentialReconciliationInFlight = true;
        // The generation is bumped before the thread starts, so results from any earlier thread
        // fail the check in finishCredentialReconciliation.
        long generation = ++credentialReconciliationGeneration;
        new Thread(() -> {
            try {
                DoorCredentialReconciliationClient.Status status =
                    DoorCredentialReconciliationClient.reconcile(this, scope);
                runOnUiThread(() -> applyCredentialReconciliation(
                    generation, scope, status));
            } catch (Exception ignored) {
                // Failure still clears the in-flight flag on the UI thread. Without this, one
                // thrown reconcile would block every later reconciliation.
                runOnUiThread(() -> finishCredentialReconciliation(generation));
            }
        }, "credential-reconciliation").start();
    }

    private void applyCredentialReconciliation(
        long generation,
        DoorCredentialReconciliationClient.Scope scope,
        DoorCredentialReconciliationClient.Status status
    ) {
        // Only the latest live run may act, and only a REVOKED status goes on to clear local
        // state.
        if (!finishCredentialReconciliation(generation)) return;
        if (status != DoorCredentialReconciliationClient.Status.REVOKED) return;
        final boolean cleared;
        try {
            cleared =
                DoorCredentialReconciliationClient.clearVerifiedRevocation(this, scope);
        } catch (Exception exception) {
            // The clear threw, so the activity stays open on the configured account and the user
            // is asked to restart.
            Toast.makeText(this,
                    "门禁已撤销本机凭据，但本地安全清理未完成。"
                            + "请重启 App 后重试："
                            + message(exception),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // If the clear reports false, the credential and the configured view stay as they are.
        if (!cleared) return;
        finishLocallyRevokedCredential("此手机凭据已被管理员撤销，现已安全解绑。");
    }

    /**
     * Accepts a reconciliation result only from the newest run while the activity is still alive.
     * A stale generation leaves the in-flight flag alone, because a newer run owns it. A finishing
     * or destroyed activity leaves the flag set, so no further run can start.
     */
    private boolean finishCredentialReconciliation(long generation) {
        if (generation != credentialReconciliationGeneration
            || isFinishing() || isDestroyed()) return false;
        credentialReconciliationInFlight = false;
        return true;
    }
}

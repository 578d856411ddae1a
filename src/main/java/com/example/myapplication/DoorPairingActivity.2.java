package com.example.myapplication;

import android.os.Handler;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;

public class DoorPairingActivity extends AppCompatActivity {
    private ActivityDoorPairingBinding binding;
    private final Handler countdownHandler = new Handler();

    private enum PendingBluetoothAction { NONE, BOOTSTRAP, ADMIN_TAKEOVER, PAIRING_CODE }

    private final PageOperation pairingRequestOperation = new PageOperation("pairing_request");
    private AutoDoorUnlockService.InteractiveBleQuiescenceWait pairingCodeQuiescenceWait;

    private PendingBluetoothAction pendingBluetoothAction = PendingBluetoothAction.NONE;
    private DoorLanPairingDiscovery.Session lanPairingDiscovery;
    private DoorLanPakeClient.Attempt lanPakeAttempt;
    private DoorPairingCodeEnrollmentClient.EnrollmentAttempt pairingEnrollmentAttempt;
    private DoorLocalHttpsClient.WifiSession lanPairingWifiSession;
    private Runnable lanPakeRateRetryRunnable;
    private LanPakeDiagnostic lanPakeDiagnostic;
    private int lanPairingCandidateCount;
    private int lanPakeRateRetryCount;
    private boolean lanPairingActive;
    private boolean pairingCodeBleFallbackActive;
    private String pairingCodeRequestId = "";
    private DoorBootstrapBleReceiver bootstrapBleReceiver;

    /**
     * Runs one six-digit LAN PAKE exchange against the chosen candidate; every callback is ignored
     * unless this pairing generation is still active and its attempt is still the current one.
     */
    private void startLanPake(long operationGeneration, String code, DoorLanPairingCandidate candidate) {
        if (!isCurrentLanPairing(operationGeneration)) return;
        // A scheduled rate-limit retry could otherwise start a second exchange alongside this one.
        cancelLanPakeRateRetry();
        binding.textPairStatus.setText("已选择门禁；正在用六码执行双向安全验证…");
        try {
            lanPakeAttempt = DoorLanPakeClient.newAttempt(code);
        } catch (IllegalArgumentException ignored) {
            finishLanPairing(operationGeneration, code, "LAN_PAIRING_INPUT_INVALID");
            return;
        }
        // Captured locally so the callbacks can tell whether a retry or cancel has since replaced
        // or cleared lanPakeAttempt.
        DoorLanPakeClient.Attempt attempt = lanPakeAttempt;
        DoorLocalHttpsClient.WifiSession wifi = lanPairingWifiSession;
        try {
            // The Wi-Fi session is checked again right before enrolling; a network change ends the
            // pairing with the code the policy maps the failure to.
            wifi.requireAvailable();
        } catch (Exception networkFailure) {
            finishLanPairing(operationGeneration, code,
                    DoorLocalNetworkPolicy.failureCode(networkFailure));
            return;
        }
        DoorLanPairingCandidate candidate1 = candidate;
        DoorLanPakeClient.enroll(wifi, candidate1, attempt,
                new DoorLanPakeClient.Callback() {
                    @Override
                    public void onSuccess(DoorBootstrapInfo discovery) {
                        // A stale success from a cancelled or replaced attempt must not trigger
                        // enrollment.
                        if (!isCurrentLanPairing(operationGeneration) || lanPakeAttempt != attempt) return;
                        lanPakeAttempt = null;
                        // LAN state is cleared before enrollment starts, so later finishLanPairing
                        // or cancelLanPairing calls become no-ops and the enrollment flow owns the
                        // operation.
                        lanPairingWifiSession = null;
                        lanPairingActive = false;
                        restoreLanPairingCancelButton();
                        binding.textPairStatus.setText("安全验证完成；正在固定证书并兑换配对码…");
                        try {
                            pairingEnrollmentAttempt = DoorPairingCodeEnrollmentClient.newAttempt(
                                    discovery, code, pairingCodeRequestId);
                            beginPairingEnrollment(operationGeneration, pairingEnrollmentAttempt);
                        } catch (IllegalArgumentException invalidCandidate) {
                            // If the operation has already moved to a newer generation, no UI is
                            // touched.
                            if (!finishOperation(pairingRequestOperation, operationGeneration)) return;
                            binding.btnPairClaim.setEnabled(true);
                            showError("门禁返回的安全绑定信息无效，未保存任何凭据。");
                        }
                    }

                    @Override
                    public void onFailure(DoorLanPakeClient.Failure failure) {
                        if (!isCurrentLanPairing(operationGeneration) || lanPakeAttempt != attempt) return;
                        lanPakeAttempt = null;
                        // The rate-limit retry happens at most once per pairing. The count is
                        // reset only in finishLanPairing and cancelLanPairing, so a failure on the
                        // retried attempt goes to the normal failure path.
                        if (failure.canRetryAfterRateLimit() && lanPakeRateRetryCount == 0) {
                            scheduleLanPakeRateRetry(operationGeneration, code, candidate1,
                                    failure.retryAfterMs);
                            return;
                        }
                        recordLanPakeFailure(operationGeneration, candidate1, failure);
                        finishLanPairing(operationGeneration, code, failure.code);
                    }
                });
    }

    /**
     * Retries the same candidate once after a short, cancellable delay; a delay outside
     * (0, 2000] ms ends the pairing as rate limited.
     */
    private void scheduleLanPakeRateRetry(long operationGeneration, String code,
            DoorLanPairingCandidate candidate, long delayMs) {
        if (!isCurrentLanPairing(operationGeneration) || delayMs <= 0
                || delayMs > 2000L) {
            finishLanPairing(operationGeneration, code, "PAIRING_RATE_LIMITED");
            return;
        }
        // Incremented before posting, so the retried startLanPake sees a count of 1.
        lanPakeRateRetryCount++;
        final long displayDelayMs = Math.max(1L, delayMs);
        // Seconds are rounded up for display; for example, 1500 ms shows 2 s and 2000 ms shows 2
        // s.
        binding.textPairStatus.setText("门禁正在短暂保护本次绑定；将在 "
                + ((displayDelayMs + 999L) / 1000L) + " 秒后安全重试一次…");
        lanPakeRateRetryRunnable = () -> {
            // Cleared first so a cancel after the runnable has run does not try to remove it.
            lanPakeRateRetryRunnable = null;
            if (isCurrentLanPairing(operationGeneration)) {
                startLanPake(operationGeneration, code, candidate);
            }
        };
        countdownHandler.postDelayed(lanPakeRateRetryRunnable, displayDelayMs);
    }

    private void cancelLanPakeRateRetry() {
        if (lanPakeRateRetryRunnable != null) {
            countdownHandler.removeCallbacks(lanPakeRateRetryRunnable);
            lanPakeRateRetryRunnable = null;
        }
    }

    private boolean isCurrentLanPairing(long generation) {
        return lanPairingActive && isCurrentPairingRequest(generation);
    }

    /**
     * Local LAN resources are torn down even when the operation is no longer current. The buttons
     * and fallback dialog are shown only if finishOperation accepts this generation.
     */
    private void finishLanPairing(long generation, String code, String reason) {
        if (!isCurrentLanPairing(generation)) return;
        lanPairingActive = false;
        cancelLanPakeRateRetry();
        if (lanPairingDiscovery != null) {
            lanPairingDiscovery.cancel();
            lanPairingDiscovery = null;
        }
        if (lanPakeAttempt != null) {
            lanPakeAttempt.cancel();
            lanPakeAttempt = null;
        }
        lanPairingWifiSession = null;
        lanPakeRateRetryCount = 0;
        if (!finishOperation(pairingRequestOperation, generation)) return;
        restoreLanPairingCancelButton();
        binding.btnPairClaim.setEnabled(true);
        showLanPairingFallbacks(code, reason);
    }

    /**
     * Maps a failure reason to a message. Unknown reasons get a generic message saying nothing
     * returned by the door was trusted.
     */
    private void showLanPairingFallbacks(String code, String reason) {
        String diagnostic;
        if ("LAN_PAIRING_FIRMWARE_UPGRADE_REQUIRED".equals(reason)) {
            diagnostic = "已发现门禁，但它的安全六码局域网绑定协议版本过旧。请先升级门禁固件，再重新输入当前六码。";
        } else if ("LAN_PAIRING_NOT_FOUND".equals(reason)) {
            diagnostic = "当前 Wi-Fi 未发现支持安全六码局域网绑定的门禁。它可能是旧固件，路由器也可能屏蔽了 mDNS。";
        } else if ("LAN_PAIRING_DISCOVERY_FAILED".equals(reason)) {
            diagnostic = "系统未能完成门禁 mDNS 搜索。请确认手机与门禁处于同一允许相互访问的 Wi-Fi，且路由器未屏蔽 mDNS。";
        } else if ("LOCAL_WIFI_REQUIRED".equals(reason)) {
            diagnostic = "局域网已切换或不可用；已取消本次安全绑定，未信任任何发现信息。";
        } else if ("DOOR_LAN_UNREACHABLE".equals(reason)) {
            diagnostic = "已发现门禁但当前 Wi-Fi 无法到达它。请检查客户端隔离、门禁电源和局域网连通性。";
        } else if ("HTTP_404".equals(reason)) {
            diagnostic = "所选门禁不支持安全六码局域网绑定（旧固件）。";
        } else if ("PAIRING_CODE_INVALID".equals(reason) || "PAIRING_CODE_LOCKED".equals(reason)
                || "PAIRING_CODE_EXPIRED".equals(reason) || "PAIRING_CODE_SUPERSEDED".equals(reason)
                || "PAIRING_ACTIVE".equals(reason)) {
            diagnostic = DoorLocalNetworkPolicy.pairingFailureMessage(reason);
        } else if ("PAIRING_BUSY".equals(reason)) {
            diagnostic = "门禁正在处理另一台手机的安全绑定，请稍后重新输入六码再试。";
        } else if ("PAIRING_UNAVAILABLE".equals(reason)) {
            diagnostic = "门禁暂时无法建立局域网安全绑定，请稍后重试。";
        } else if ("PAIRING_CRYPTO_UNAVAILABLE".equals(reason)) {
            diagnostic = "门禁安全绑定组件暂时不可用，请稍后重试。";
        } else if ("PAIRING_SESSION_EXPIRED".equals(reason)) {
            diagnostic = "安全绑定会话已失效，请重新输入当前六码。";
        } else if ("PAIRING_RATE_LIMITED".equals(reason)) {
            diagnostic = "门禁短时间内已收到多次绑定开始请求；受控重试未完成，请稍后重新输入六码。";
        } else if ("INVALID_LAN_PAKE".equals(reason)) {
            diagnostic = "门禁未接受本次安全绑定数据。请重新打开绑定页并输入当前六码后重试。";
        } else if ("PAIRING_PROOF_REJECTED".equals(reason)) {
            diagnostic = "局域网安全绑定证明校验失败，请确认 App 与门禁版本后重新尝试。";
        } else {
            diagnostic = "局域网安全验证未完成。未信任门禁证书、地址或任何返回数据。";
        }
        binding.textPairStatus.setText("绑定未完成");
        binding.textPairError.setText(diagnostic + " 可改用完整邀请，或在门禁附近手动使用 BLE。\n");
        showLanPakeDiagnosticButton();
        // The Wi-Fi settings button is shown only for reasons the policy marks as network related.
        binding.btnPairWifiSettings.setVisibility(
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(reason) ? View.VISIBLE : View.GONE);
        // The fallback choice is left to the user and never starts on its own, so the code is not
        // sent to a door the user did not pick.
        RefuDialogs.showChoice(this, "选择兼容绑定方式", diagnostic
                        + "\n\n不会自动改用 BLE，避免把同一六码发送到未选择的门禁。",
                new String[]{"使用附近 BLE", "扫描/粘贴完整邀请"}, 0,
                (dialog, which, checked) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        startNearbyBleFallback(code);
                    } else {
                        startInvitationScan();
                    }
                }, "继续");
    }

    private void restoreLanPairingCancelButton() {
        binding.btnPairClose.setText("返回");
    }

    /**
     * User-initiated cancel. Unlike finishLanPairing, it also resets the candidate count and the
     * pairing request id, and it cancels the operation instead of finishing it.
     */
    private void cancelLanPairing() {
        if (!lanPairingActive) return;
        lanPairingActive = false;
        cancelLanPakeRateRetry();
        if (lanPairingDiscovery != null) {
            lanPairingDiscovery.cancel();
            lanPairingDiscovery = null;
        }
        if (lanPakeAttempt != null) {
            lanPakeAttempt.cancel();
            lanPakeAttempt = null;
        }
        lanPairingWifiSession = null;
        lanPairingCandidateCount = 0;
        lanPakeRateRetryCount = 0;
        cancelOperation(pairingRequestOperation);
        pairingCodeRequestId = "";
        restoreLanPairingCancelButton();
        binding.btnPairClaim.setEnabled(true);
        binding.textPairStatus.setText("已取消局域网绑定");
        binding.textPairError.setText("");
    }

    private void startNearbyBleFallback(String code) {
        // Requires exactly six ASCII digits, checked before any permission prompt.
        if (!code.matches("[0-9]{6}")) {
            showError("请输入管理员提供的 6 位配对码。");
            return;
        }
        if (!hasBootstrapBluetoothPermissions()) {
            // Only the action kind is stored while the permission request runs; the code is not
            // kept in a field here.
            pendingBluetoothAction = PendingBluetoothAction.PAIRING_CODE;
            bootstrapBluetoothPermissionLauncher.launch(requiredBootstrapBluetoothPermissions());
            return;
        }
        startNearbyBleFallbackAfterPermission(code);
    }

    private void startNearbyBleFallbackAfterPermission(String code) {
        // Leftover temporary keys from an abandoned pairing must be cleared before a new attempt;
        // if that fails, nothing is started and the UI is left as it was.
        if (!DoorLocalCredentials.cleanupAbandonedPairingKeys(this)) {
            showError("无法安全清理上次未完成绑定留下的临时凭据。请重启 App 后重试。");
            return;
        }
        binding.btnPairClaim.setEnabled(false);
        lanPakeDiagnostic = null;
        showBleDiagnosticButton();
        binding.btnPairClose.setText("取消附近 BLE 查找");
        binding.textPairStatus.setText("正在等待后台自动 BLE 完全断开，再搜索附近门禁…");
        binding.textPairError.setText("");
        // A new generation makes callbacks from any earlier pairing request stale.
        final long operationGeneration = beginOperation(pairingRequestOperation);
        // Each BLE fallback attempt gets a fresh client request id for the code redemption.
        pairingCodeRequestId = DoorPairingCodeEnrollmentClient.newClientRequestId();
        pairingCodeBleFallbackActive = true;
        // Wait up to 2.5 s for background auto-unlock BLE to go idle before scanning.
        pairingCodeQuiescenceWait = AutoDoorUnlockService.awaitInteractiveBleQuiescence(
                2500L,
                new AutoDoorUnlockService.InteractiveBleQuiescenceCallback() {
                    @Override
                    public void onQuiescent() {
                        // Ignores quiescence results that arrive after a cancel or a newer
                        // request.
                        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
                        pairingCodeQuiescenceWait = null;
                        startPairingCodeBleFallback(operationGeneration, code);
                    }

                    @Override
                    public void onTimeout() {
                        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
                        pairingCodeQuiescenceWait = null;
                        finishPairingCodeBleFallback(operationGeneration,
                                DoorBootstrapBleReceiver.Failure.TIMEOUT, true);
                    }
                });
    }

    private void startPairingCodeBleFallback(long operationGeneration, String code) {
        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
        binding.textPairStatus.setText("正在搜索附近可使用该配对码的门禁…");
        bootstrapBleReceiver.request("",
                DoorBootstrapInfo.Mode.PAIRING_CODE,
                new DoorBootstrapBleReceiver.Callback() {
                    @Override
                    public void onProgress(DoorBootstrapBleReceiver.Progress progress) {}

                    @Override
                    public void onResult(DoorBootstrapInfo candidate) {
                        if (!isCurrentPairingCodeBleFallback(operationGeneration)) return;
                        // The BLE search phase ends here, before enrollment begins, so cancel
                        // paths no longer treat it as an active scan.
                        pairingCodeBleFallbackActive = false;
                        restorePairingCodeBleFallbackCancelButton();
                        binding.textPairStatus.setText("正在固定证书并兑换配对码…");
                        try {
                            pairingEnrollmentAttempt = DoorPairingCodeEnrollmentClient.newAttempt(
                                    candidate, code, pairingCodeRequestId);
                            beginPairingEnrollment(operationGeneration, pairingEnrollmentAttempt);
                        } catch (IllegalArgumentException invalidCandidate) {
                            if (!finishOperation(pairingRequestOperation, operationGeneration)) return;
                            binding.btnPairClaim.setEnabled(true);
                            showError("门禁返回的邀请码信息无效。");
                        }
                    }

                    @Override
                    public void onFailure(DoorBootstrapBleReceiver.Failure failure) {
                        finishPairingCodeBleFallback(operationGeneration, failure, false);
                    }
                });
    }

}

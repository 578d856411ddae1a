package com.example.myapplication;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.myapplication.databinding.ActivityDoorPairingBinding;

public class DoorPairingActivity extends AppCompatActivity {
    private ActivityDoorPairingBinding binding;
    /**
     * An empty string means no SAS has been received for the current enrollment.
     */
    private String bootstrapSas = "";
    private DoorBootstrapBleReceiver bootstrapBleReceiver;
    private DoorBootstrapEnrollmentClient.Enrollment bootstrapEnrollment;
    private DoorLocalCredentials.BootstrapRecoveryKey bootstrapRecoveryKey;
    private DoorAdminWebStatus currentAdminWebStatus;
    private boolean adminWebRequestInFlight;
    private boolean adminWebInteractionActive;
    private AutoDoorUnlockService.ScanOnlyNetworkLease adminWebScanLease;
    private final PageOperation bootstrapRecoveryOperation = new PageOperation("bootstrap_recovery");
    private final PageOperation adminWebRequestOperation = new PageOperation("admin_web_request");
    private DoorAdminWebClient.Operation adminWebHttpOperation;

    private void requestPhysicalAdministratorRecovery(String administratorInput) {
        // A null input is treated as empty. After trimming, the name must be 1 to 64 characters,
        // so "  Ann  " is accepted as "Ann".
        final String adminName = administratorInput == null ? "" : administratorInput.trim();
        if (adminName.isEmpty() || adminName.length() > 64) {
            showError("请输入不超过 64 个字符的管理员姓名。");
            return;
        }
        // The Wi-Fi check comes before anything is cancelled, so a missing network leaves an
        // in-progress recovery untouched.
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            showPairingNetworkFailure("LOCAL_WIFI_REQUIRED");
            return;
        }
        cancelPairingCodeBleFallback();
        // The previous attempt must be cancelled before the new key is created.
        // invalidateBootstrapEnrollment discards whatever bootstrapRecoveryKey holds, so doing
        // this later would throw away the fresh key.
        cancelPhysicalAdministratorRecovery();
        try {
            bootstrapRecoveryKey = DoorLocalCredentials.createBootstrapRecoveryKey(this);
        } catch (Exception ignored) {
            showError("无法创建用于首次管理员恢复的本机安全凭据。");
            return;
        }
        final long operationGeneration = beginOperation(bootstrapRecoveryOperation);
        setBootstrapControls(false);
        binding.textPairError.setText("");
        binding.textPairStatus.setText("正在搜索门禁并绑定本机安全密钥；收到提示后短按 GPIO9/BOOT…");
        bootstrapBleReceiver.requestBootstrap(bootstrapRecoveryKey.publicKeySha256(),
                new DoorBootstrapBleReceiver.Callback() {
            @Override
            public void onProgress(DoorBootstrapBleReceiver.Progress progress) {
                if (!isCurrentBootstrapRecovery(operationGeneration)) {
                    return;
                }
                if (progress == DoorBootstrapBleReceiver.Progress.SEARCHING) {
                    binding.textPairStatus.setText("正在搜索附近门禁…");
                } else if (progress == DoorBootstrapBleReceiver.Progress.CONNECTING) {
                    binding.textPairStatus.setText("正在连接门禁并等待 GPIO9/BOOT 实体确认…");
                } else {
                    binding.textPairStatus.setText("正在读取门身份、局域网地址和固定证书…");
                }
            }

            @Override
            public void onResult(DoorBootstrapInfo info) {
                if (!isCurrentBootstrapRecovery(operationGeneration)) {
                    return;
                }
                binding.textPairStatus.setText("正在通过同一 Wi-Fi 建立受限恢复会话…");
                DoorBootstrapEnrollmentClient.prepare(DoorPairingActivity.this,
                        info, adminName, bootstrapRecoveryKey,
                        new DoorBootstrapEnrollmentClient.PrepareCallback() {
                    @Override
                    public void onPrepared(DoorBootstrapEnrollmentClient.Enrollment enrollment) {
                        // A stale enrollment is never stored in bootstrapEnrollment, so it has to
                        // be invalidated here or nothing else would release it.
                        if (!isCurrentBootstrapRecovery(operationGeneration)) {
                            enrollment.invalidate(DoorPairingActivity.this);
                            return;
                        }
                        bootstrapEnrollment = enrollment;
                        claimPhysicalAdministratorRecovery(operationGeneration);
                    }

                    @Override
                    public void onFailure(String code) {
                        failPhysicalAdministratorRecovery(operationGeneration, code);
                    }
                });
            }

            @Override
            public void onFailure(DoorBootstrapBleReceiver.Failure reason) {
                failPhysicalAdministratorRecovery(operationGeneration,
                        DoorPairingPresentationPolicy.bootstrapBleFailureCode(reason));
            }
        });
    }

    private void claimPhysicalAdministratorRecovery(long operationGeneration) {
        final DoorBootstrapEnrollmentClient.Enrollment enrollment = bootstrapEnrollment;
        if (enrollment == null || !isCurrentBootstrapRecovery(operationGeneration)) {
            return;
        }
        binding.textPairStatus.setText("正在生成临时 Keystore 凭据并提交签名验证…");
        DoorBootstrapEnrollmentClient.claim(this, enrollment,
                new DoorBootstrapEnrollmentClient.ClaimCallback() {
            @Override
            public void onSas(String sas) {
                if (!isCurrentBootstrapRecovery(operationGeneration)) {
                    return;
                }
                bootstrapSas = sas;
                binding.textPairStatus.setText("临时凭据签名已通过。请确认下方六码后完成批准。");
                binding.textPairSas.setText(sas);
                binding.textPairSas.setVisibility(View.VISIBLE);
                binding.btnPairCheck.setText("确认六码并完成管理员恢复");
                binding.btnPairCheck.setEnabled(true);
                binding.btnPairCheck.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(String code) {
                failPhysicalAdministratorRecovery(operationGeneration, code);
            }
        });
    }

    private void completePhysicalAdministratorRecovery() {
        final DoorBootstrapEnrollmentClient.Enrollment enrollment = bootstrapEnrollment;
        final long operationGeneration = bootstrapRecoveryOperation.generation;
        // Approval needs a live enrollment and a SAS of exactly six ASCII digits. The empty string
        // left by invalidation never matches.
        if (enrollment == null || !bootstrapSas.matches("[0-9]{6}")
                || !isCurrentBootstrapRecovery(operationGeneration)) {
            return;
        }
        // Disabling the button first prevents a second approval from being sent while this one is
        // pending.
        binding.btnPairCheck.setEnabled(false);
        binding.textPairStatus.setText("正在批准并核对门禁返回的最终凭据…");
        DoorBootstrapEnrollmentClient.approveAndPromote(this, enrollment, bootstrapSas,
                new DoorBootstrapEnrollmentClient.CompletionCallback() {
            @Override
            public void onCompleted() {
                // finishOperation returns false when this generation is no longer current. In that
                // case the enrollment and key fields may belong to a newer attempt and must stay
                // untouched.
                if (!finishOperation(bootstrapRecoveryOperation, operationGeneration)) {
                    return;
                }
                bootstrapEnrollment = null;
                bootstrapRecoveryKey = null;
                bootstrapSas = "";
                // The enrollment is cleared first so that setBootstrapControls also hides the SAS
                // and resets the check button.
                setBootstrapControls(true);
                binding.textPairStatus.setText("管理员恢复已完成；旧绑定已由新凭据原子替换。");
                complete();
            }

            @Override
            public void onFailure(String code) {
                failPhysicalAdministratorRecovery(operationGeneration, code);
            }
        });
    }

    private void failPhysicalAdministratorRecovery(long operationGeneration, String code) {
        if (!isCurrentBootstrapRecovery(operationGeneration)) {
            return;
        }
        finishOperation(bootstrapRecoveryOperation, operationGeneration);
        // Invalidation runs before the controls are re-enabled, for the same reason: a null
        // enrollment lets setBootstrapControls hide the stale SAS.
        invalidateBootstrapEnrollment();
        setBootstrapControls(true);
        binding.textPairStatus.setText("管理员恢复未完成");
        binding.textPairError.setText(DoorLocalNetworkPolicy.physicalAdministratorRecoveryFailureMessage(code));
        showBleDiagnosticButton();
        binding.btnPairWifiSettings.setVisibility(
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(code) ? View.VISIBLE : View.GONE);
    }

    private void cancelPhysicalAdministratorRecovery() {
        cancelOperation(bootstrapRecoveryOperation);
        invalidateBootstrapEnrollment();
        // binding may still be null when this is called, so only the operation state is reset in
        // that case.
        if (binding != null) {
            setBootstrapControls(true);
        }
    }

    private void invalidateBootstrapEnrollment() {
        bootstrapSas = "";
        if (bootstrapBleReceiver != null) {
            bootstrapBleReceiver.cancel();
        }
        if (bootstrapEnrollment != null) {
            bootstrapEnrollment.invalidate(this);
            bootstrapEnrollment = null;
        }
        if (bootstrapRecoveryKey != null) {
            DoorLocalCredentials.discardBootstrapRecoveryKey(this, bootstrapRecoveryKey);
            bootstrapRecoveryKey = null;
        }
    }

    /**
     * A callback belongs to the current recovery only if its generation still matches, the
     * operation still holds a lease and the activity is not finishing or destroyed. Every
     * bootstrap callback checks this first, so results from a cancelled or replaced attempt are
     * dropped.
     */
    private boolean isCurrentBootstrapRecovery(long operationGeneration) {
        return bootstrapRecoveryOperation.generation == operationGeneration
                && bootstrapRecoveryOperation.lease != null
                && !isFinishing() && !isDestroyed();
    }

    private void setBootstrapControls(boolean enabled) {
        binding.btnPairBootstrap.setEnabled(enabled);
        binding.btnPairClaim.setEnabled(enabled);
        // The check button and SAS are reset only when nothing is pending. A SAS shown for a live
        // enrollment survives re-enabling.
        if (enabled && bootstrapEnrollment == null) {
            binding.btnPairCheck.setText("我已在电脑端批准，检查结果");
            binding.btnPairCheck.setVisibility(View.GONE);
            binding.textPairSas.setText("");
            binding.textPairSas.setVisibility(View.GONE);
        }
    }

    private boolean hasBootstrapBluetoothPermissions() {
        for (String permission : requiredBootstrapBluetoothPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static String[] requiredBootstrapBluetoothPermissions() {
        // Android 12 and later use the runtime Bluetooth scan and connect permissions; earlier
        // versions require fine location for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void refreshAdminWebStatus() {
        refreshAdminWebStatus(false);
    }

    private void refreshAdminWebStatus(boolean userInitiated) {
        if (adminWebRequestInFlight) {
            return;
        }
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            showEndpointRecoveryRequired();
            scheduleAdministratorRoleRefresh();
            return;
        }
        showAdminWebChecking();
        requestCurrentAdministratorStatus(userInitiated);
    }

    private void requestCurrentAdministratorStatus(boolean userInitiated) {
        requestAdminWeb(DoorAdminWebClient.Action.STATUS,
                AdminWebTransactionPolicy.statusTrigger(userInitiated));
    }

    private void showAdminWebChecking() {
        // A previously confirmed administrator keeps that status while refreshing, instead of
        // briefly dropping back to an unknown role.
        if (currentAdminWebStatus != null && currentAdminWebStatus.administrator) {
            binding.textAdminWebStatus.setText("正在刷新管理员状态；保留上次确认的权限…");
        } else {
            showRoleUnknown("正在确认账户权限…");
        }
    }

    private void requestAdminWebAction(DoorAdminWebClient.Action action) {
        binding.switchAdminWeb.setEnabled(false);
        binding.btnDisableAdminWeb.setEnabled(false);
        binding.btnOpenAdminWeb.setEnabled(false);
        binding.btnCopyDesktopAdminWebLink.setEnabled(canRequestDesktopAdminWebLink());
        binding.textAdminWebStatus.setText(adminWebActionText(action, false));
        // Every action other than ENABLE is sent with the DISABLE trigger.
        requestAdminWeb(action, action == DoorAdminWebClient.Action.ENABLE
                ? AdminWebTransactionPolicy.Trigger.ENABLE
                : AdminWebTransactionPolicy.Trigger.DISABLE);
    }

    private void requestAdminWeb(DoorAdminWebClient.Action action,
            AdminWebTransactionPolicy.Trigger trigger) {
        if (!adminWebInteractionActive || adminWebRequestInFlight) {
            return;
        }
        // The flag is raised before the early checks, so each early return below has to lower it
        // again. Otherwise every later request would be refused by the guard above.
        adminWebRequestInFlight = true;
        binding.btnRefreshAdminWebStatus.setEnabled(false);
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            adminWebRequestInFlight = false;
            showEndpointRecoveryRequired();
            scheduleAdministratorRoleRefresh();
            return;
        }
        if (!DoorLocalHttpsClient.hasWifiNetwork(this)) {
            adminWebRequestInFlight = false;
            showAdminWebUnavailable("LOCAL_WIFI_REQUIRED");
            scheduleAdministratorRoleRefresh();
            return;
        }
        binding.textAdminWebStatus.setText(adminWebActionText(action, true));
        binding.btnAdminWifiSettings.setVisibility(View.GONE);
        final long operationGeneration = beginOperation(adminWebRequestOperation);
        adminWebHttpOperation = DoorAdminWebClient.beginOperation(trigger);
        DoorEndpointRecoveryDiagnosticLog.begin(operationGeneration);
        DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
                AdminWebTransactionPolicy.diagnosticTrigger(trigger),
                AdminWebTransactionPolicy.isMutation(trigger) ? "write" : "read",
                "scan_pause",
                false, false, false);
        binding.textAdminWebStatus.setText("正在等待后台 BLE 扫描停止，再通过局域网确认…");
        final AutoDoorUnlockService.ScanOnlyNetworkLease lease =
                AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(
                this, "admin_web", operationGeneration);
        adminWebScanLease = lease;
        // Wait off the UI thread for the background BLE scanner to pause before the HTTPS request.
        new Thread(() -> {
            // This blocks for up to 2 seconds, which is why it runs on its own thread. The result
            // is posted back because views may only be touched on the UI thread.
            boolean scannerStopped = lease.awaitScannerStopped(2_000L);
            binding.getRoot().post(() -> {
                // The lease is compared by identity. A lease that lost the race to a newer
                // request, or outlived its request, is closed here and never reaches the HTTPS
                // step.
                if (!isCurrentAdminWebRequest(operationGeneration) || adminWebScanLease != lease) {
                    lease.close();
                    return;
                }
                // The HTTPS request never starts while the background scanner may still be
                // running; a timeout ends the request with its own failure code.
                if (!scannerStopped) {
                    finishAdminWebFailure(operationGeneration, "ADMIN_WEB_BLE_SCAN_PAUSE_TIMEOUT");
                    return;
                }
                startAdminWebHttpsRequest(operationGeneration, action, trigger);
            });
        }, "admin-web-scan-pause").start();
    }

    private void startAdminWebHttpsRequest(
        long operationGeneration, DoorAdminWebClient.Action action,
        AdminWebTransactionPolicy.Trigger trigger) {
        if (!isCurrentAdminWebRequest(operationGeneration) || adminWebHttpOperation == null) {
            return;
        }
        binding.textAdminWebStatus.setText(adminWebActionText(action, true));
        DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
            AdminWebTransactionPolicy.diagnosticTrigger(trigger),
            AdminWebTransactionPolicy.isMutation(trigger) ? "write" : "read",
            "challenge",
            true,
            false,
            false);
        // The supplier reports cancellation once this request is no longer current, letting the
        // client stop its own work early.
        DoorAdminWebClient.authorize(this, action, trigger, adminWebHttpOperation,
            () -> !isCurrentAdminWebRequest(operationGeneration),
            new DoorAdminWebClient.RecoveryProgress() {
            @Override
            public void onRecoveringPinnedEndpoint() {
                // Progress view updates are posted and rechecked, because the request may be
                // superseded before the post runs.
                binding.getRoot().post(() -> {
                    if (isCurrentAdminWebRequest(operationGeneration)) {
                    binding.textAdminWebStatus.setText(
                        "正在安全查找已固定证书的门禁…");
                    }
                });
            }

            @Override
            public void onReauthorizing() {
                DoorEndpointRecoveryDiagnosticLog.recordReauthorizing(
                    operationGeneration);
                binding.getRoot().post(() -> {
                    if (isCurrentAdminWebRequest(operationGeneration)) {
                    binding.textAdminWebStatus.setText(
                        "已核对门禁证书，正在重新确认管理员权限…");
                    }
                });
            }

            @Override
            public void onDiscovery(int round, int serviceCount, int candidateCount) {
                DoorEndpointRecoveryDiagnosticLog.recordDiscovery(
                    operationGeneration, round, serviceCount, candidateCount);
            }

            @Override
            public void onProbe(String addressFamily) {
                DoorEndpointRecoveryDiagnosticLog.recordProbe(
                    operationGeneration, addressFamily);
            }

            @Override
            public void onTransportRetry() {
                DoorEndpointRecoveryDiagnosticLog.recordTransportRetry(
                    operationGeneration);
            }
        },
            new DoorAdminWebClient.Callback() {
            @Override
            public void onSuccess(DoorAdminWebClient.Result result) {
                // A superseded request returns here without touching the lease or HTTP operation,
                // since both may now belong to a newer request.
                if (!finishOperation(adminWebRequestOperation, operationGeneration)) {
                    return;
                }
                releaseAdminWebScanLease();
                adminWebHttpOperation = null;
                DoorRadioNetworkDiagnosticLog.finishAdminWebTransaction(
                    "completed", "finished");
                // If the admin web interaction ended while the request was running, the result is
                // not applied and any pending action or browser grant is dropped.
                if (!adminWebInteractionActive) {
                    adminWebRequestInFlight = false;
                    clearPendingAdminWebAction();
                    clearAdminWebBrowserGrant();
                    return;
                }
                // When the write outcome was only confirmed by a read-back, no session from it is
                // usable, so the pending action and grant are cleared.
                if (result.reconciledAfterUncertainWrite) {
                    clearPendingAdminWebAction();
                    clearAdminWebBrowserGrant();
                }
                applyAdminWebStatus(result.status);
                // This must follow applyAdminWebStatus so that this message replaces the status
                // text it sets.
                if (result.reconciledAfterUncertainWrite) {
                    binding.textAdminWebStatus.setText(result.status.open
                            ? "管理窗口已开启，但本次一次性会话未取得；请重新点击以签发新会话。"
                            : "已通过只读核对确认管理窗口当前未开启。");
                }
                scheduleAdministratorRoleRefresh();
            }

            @Override
            public void onFailure(String code) {
                finishAdminWebFailure(operationGeneration, code);
            }
        });
    }
}

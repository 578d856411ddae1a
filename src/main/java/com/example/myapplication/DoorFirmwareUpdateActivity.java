/*
 * Runs an administrator's local firmware update for the door. It confirms the admin role and
 * device status through DoorFirmwareUpdateClient.inspectDevice, inspects a user-picked file on a
 * background thread, and enables install only when canInstall holds. Starting the install hands
 * the URI and inspection to DoorFirmwareUpdateClient.install, and the returned Operation is kept
 * in installation. While that field is non-null, status polling, file picking and refresh stop,
 * and installationCallback drives the progress UI. Across a configuration change, the operation,
 * selection, status and BLE pause lease travel in RetainedUpdate and are re-attached in onCreate.
 */
package com.example.myapplication;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityDoorFirmwareUpdateBinding;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理员本地固件更新页面。界面可以被系统重建，但上传属于进程级
 * {@link DoorFirmwareUpdateClient}，因此旋转屏幕不会取消本次更新。
 */
public class DoorFirmwareUpdateActivity extends AppCompatActivity {

    /**
     * Period between background status refreshes while the page is resumed and no installation
     * runs. The status call is also what keeps roleConfirmed current.
     */
    private static final long ADMIN_ROLE_REFRESH_INTERVAL_MS = 5_000L;
    /**
     * One shared worker thread for reading picked files, so inspections run one at a time off the
     * UI thread. Stale results are dropped by selectionGeneration rather than cancelled.
     */
    private static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();

    private ActivityDoorFirmwareUpdateBinding binding;
    private AutoDoorUnlockService.InteractiveBlePauseLease blePauseLease;
    private Uri selectedUri;
    /**
     * Inspection of selectedUri. It is null while the file is being read or after a read failure,
     * which keeps canInstall false.
     */
    private DoorFirmwareImage.Inspection selectedImage;
    private DoorFirmwareUpdateClient.Status deviceStatus;
    /**
     * Non-null while an install started here, or restored from a retained instance, is unfinished.
     * Only the success and failure callbacks clear it.
     */
    private DoorFirmwareUpdateClient.Operation installation;
    /**
     * Incremented on each pick. A background result applies only if its captured generation still
     * matches: picking file A (generation 1) and then B (generation 2) discards A's late result.
     */
    private long selectionGeneration;
    /**
     * Set only through setBusy. It disables the install, select and refresh buttons while a check
     * or install runs.
     */
    private boolean busy;
    private boolean roleConfirmed;
    /**
     * Prevents overlapping inspectDevice calls from onResume, the periodic runnable and the
     * refresh button. Both callback branches clear it before any other check.
     */
    private boolean statusRefreshInFlight;
    private final Handler roleRefreshHandler = new Handler();
    private final Runnable roleRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the page is closing or an install has taken over.
            // onResume posts it again.
            if (isFinishing() || isDestroyed() || installation != null) return;
            refreshDeviceStatus();
            roleRefreshHandler.postDelayed(this, ADMIN_ROLE_REFRESH_INTERVAL_MS);
        }
    };

    private final ActivityResultLauncher<String[]> filePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onFirmwareSelected);

    private final DoorFirmwareUpdateClient.Callback installationCallback =
            new DoorFirmwareUpdateClient.Callback() {
                @Override
                public void onStage(DoorFirmwareUpdateClient.Stage stage,
                                    DoorFirmwareUpdateClient.Status status) {
                    // Callbacks that arrive after the operation finished, or while the page is
                    // being torn down, are ignored.
                    if (installation == null || isFinishing() || isDestroyed()) return;
                    if (status != null) {
                        deviceStatus = status;
                        renderDeviceStatus();
                    }
                    renderStage(stage);
                }

                @Override
                public void onProgress(long sentBytes, long totalBytes) {
                    if (installation == null || isFinishing() || isDestroyed()) return;
                    // Integer percent with a zero-total guard and a cap at 100. For example,
                    // 307200 of 1228800 bytes gives 307200*100/1228800 = 25.
                    int percent = totalBytes <= 0
                            ? 0 : (int) Math.min(100L, sentBytes * 100L / totalBytes);
                    binding.firmwareProgress.setProgress(percent);
                    binding.textFirmwareProgress.setText("正在上传 " + percent + "% · "
                            + formatBytes(sentBytes) + " / " + formatBytes(totalBytes));
                }

                @Override
                public void onSuccess(DoorFirmwareUpdateClient.Status status) {
                    // Cleared before setBusy so the cancel button hides and refresh and select
                    // re-enable. Success also restores the admin role that startInstallation
                    // dropped.
                    installation = null;
                    deviceStatus = status;
                    roleConfirmed = true;
                    binding.firmwareProgress.setProgress(100);
                    binding.textFirmwareProgress.setText("更新完成 · "
                            + status.runningVersion + " · sequence " + status.runningSequence);
                    setBusy(false, "门禁已完成自检并确认新固件。 ");
                    renderDeviceStatus();
                    updateInstallAvailability();
                }

                @Override
                public void onFailure(String code) {
                    // Cleared before refreshDeviceStatus, which returns early while installation
                    // is set, so the role and status are rechecked from the door.
                    installation = null;
                    binding.firmwareProgress.setProgress(0);
                    binding.textFirmwareProgress.setText("更新未完成：" + firmwareError(code));
                    setBusy(false, firmwareError(code));
                    refreshDeviceStatus();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityDoorFirmwareUpdateBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.getRoot());
        binding.textFirmwareAppVersion.setText("App 2.55");

        binding.btnFirmwareBack.setOnClickListener(v -> finish());
        binding.btnFirmwareSelect.setOnClickListener(v -> chooseFirmware());
        binding.btnFirmwareRefresh.setOnClickListener(v -> refreshDeviceStatus());
        binding.btnFirmwareInstall.setOnClickListener(v -> showInstallConfirmation());
        binding.btnFirmwareCancel.setOnClickListener(v -> cancelInstallation());

        // A retained operation sets installation, and attach hands this instance's
        // installationCallback to it so progress reaches the new views.
        restoreRetainedUpdate();
        if (installation == null) {
            showIdleState();
        } else {
            DoorFirmwareUpdateClient.attach(installation, installationCallback);
            setBusy(true, "正在恢复本次固件更新…");
            renderSelection();
            renderDeviceStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lease is acquired once per instance or carried over from RetainedUpdate. A restart
        // after onStop while an install runs therefore takes no second lease.
        if (blePauseLease == null) {
            blePauseLease = AutoDoorUnlockService.acquireInteractiveBlePause(this, "firmware_update");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDeviceStatus();
        // Removing before posting keeps at most one pending runnable across repeated resumes.
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        roleRefreshHandler.postDelayed(roleRefreshRunnable, ADMIN_ROLE_REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onStop() {
        roleRefreshHandler.removeCallbacks(roleRefreshRunnable);
        // 更新运行中暂停会一直持有；否则在页面停止时释放。
        if (installation == null) releaseBlePause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        roleRefreshHandler.removeCallbacksAndMessages(null);
        // 仅因配置变更而重建时保留进程级上传；真正退出页面时取消上传。
        if (installation != null && isFinishing() && !isChangingConfigurations()) {
            DoorFirmwareUpdateClient.cancel(installation);
        }
        // The lease is kept only when it is being handed to the next instance, that is, when an
        // install runs across a configuration change.
        if (installation == null || (isFinishing() && !isChangingConfigurations())) {
            releaseBlePause();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only a running install is carried over. An idle page rebuilds from scratch and rechecks
        // the role in onResume.
        if (installation == null) return null;
        return new RetainedUpdate(
                selectedUri, selectedImage, deviceStatus, installation, blePauseLease);
    }

    private void chooseFirmware() {
        // 管理员身份确认前不开放文件选择。
        if (!roleConfirmed || installation != null) return;
        filePicker.launch(new String[]{"application/octet-stream", "application/x-binary"});
    }

    private void onFirmwareSelected(@Nullable Uri uri) {
        if (uri == null || installation != null) return;
        selectedUri = uri;
        selectedImage = null;
        // The captured generation ties this read to the current pick.
        long generation = ++selectionGeneration;
        setBusy(true, "正在验证选择的固件文件…");
        FILE_EXECUTOR.execute(() -> {
            try {
                // Runs on FILE_EXECUTOR. Any exception, including the null-stream case, becomes an
                // error code through code(e).
                InputStream input = getContentResolver().openInputStream(uri);
                if (input == null) throw new IllegalStateException("FIRMWARE_FILE_UNREADABLE");
                DoorFirmwareImage.Inspection image = DoorFirmwareImage.inspect(input);
                runOnUiThread(() -> {
                    // Drop results for an older pick or a closing page.
                    if (generation != selectionGeneration || isFinishing() || isDestroyed()) return;
                    selectedImage = image;
                    setBusy(false, "固件已验证；请先确认门禁当前版本。 ");
                    renderSelection();
                    updateInstallAvailability();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != selectionGeneration || isFinishing() || isDestroyed()) return;
                    // A failed read clears the selection, so install stays disabled until a new
                    // file is inspected.
                    selectedUri = null;
                    selectedImage = null;
                    setBusy(false, firmwareError(code(e)));
                    renderSelection();
                });
            }
        });
    }

    private void refreshDeviceStatus() {
        if (installation != null || statusRefreshInFlight) return;
        statusRefreshInFlight = true;
        // Captured at call time. An already confirmed admin keeps the controls usable during the
        // refresh, whereas a first check marks the page busy.
        boolean preserveConfirmedRole = roleConfirmed;
        if (preserveConfirmedRole) {
            binding.btnFirmwareRefresh.setEnabled(false);
            binding.textFirmwareStatus.setText("正在刷新门禁更新状态；保留上次确认的管理员权限…");
        } else {
            setBusy(true, "正在确认管理员身份与门禁更新状态…");
        }
        DoorFirmwareUpdateClient.inspectDevice(this,
                new DoorFirmwareUpdateClient.Callback() {
                    @Override
                    public void onSuccess(DoorFirmwareUpdateClient.Status status) {
                        statusRefreshInFlight = false;
                        if (isFinishing() || isDestroyed() || installation != null) return;
                        roleConfirmed = true;
                        deviceStatus = status;
                        setBusy(false, status.appOtaActive
                                ? "门禁仍在处理已有更新；当前页面只能等待结果，不能新建更新。"
                                : "管理员身份已确认。选择已签名固件后可继续。 ");
                        renderDeviceStatus();
                        updateInstallAvailability();
                    }

                    @Override
                    public void onFailure(String code) {
                        statusRefreshInFlight = false;
                        if (isFinishing() || isDestroyed() || installation != null) return;
                        // An administrator session failure closes the page whether or not the role
                        // had been confirmed before.
                        if (DoorAccountRolePresentation.isAdministratorSessionFailure(code)) {
                            roleConfirmed = false;
                            deviceStatus = null;
                            setBusy(false, "无法使用管理员更新功能："
                                    + firmwareError(code));
                            renderDeviceStatus();
                            updateInstallAvailability();
                            Toast.makeText(DoorFirmwareUpdateActivity.this,
                                    "管理员权限已取消，已返回账户页。",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // Other failures keep the earlier confirmation and device status when the
                        // role was confirmed before this refresh started.
                        if (preserveConfirmedRole) {
                            binding.textFirmwareStatus.setText("暂时无法刷新门禁更新状态："
                                    + firmwareError(code) + " 已保留上次确认的管理员权限。 ");
                            updateInstallAvailability();
                            return;
                        }
                        // Without a prior confirmation, any failure leaves the page locked with no
                        // device status.
                        roleConfirmed = false;
                        deviceStatus = null;
                        setBusy(false, "无法使用管理员更新功能："
                                + firmwareError(code));
                        renderDeviceStatus();
                        updateInstallAvailability();
                    }

                    @Override
                    public void onProgress(long sentBytes, long totalBytes) {}

                    @Override
                    public void onStage(DoorFirmwareUpdateClient.Stage stage,
                                        DoorFirmwareUpdateClient.Status status) {}
                });
    }

    private void showInstallConfirmation() {
        if (!canInstall()) return;
        // Locals pin the values that canInstall just checked, for building the message.
        DoorFirmwareImage.Inspection image = selectedImage;
        DoorFirmwareUpdateClient.Status status = deviceStatus;
        String message = "门禁：" + DoorLocalCredentials.httpsBaseUrl(this) + "\n"
                + "当前：" + safe(status.runningVersion)
                + " · sequence " + status.runningSequence + "\n"
                + "目标：" + image.version + " · sequence " + image.sequence + "\n"
                + "大小：" + formatBytes(image.size) + "\n"
                + "SHA-256：" + abbreviatedHash(image.sha256) + "\n\n"
                + "只写入备用应用槽。更新期间请保持门禁供电和手机 Wi-Fi 连接。";
        // startInstallation runs only from the confirm button and rechecks canInstall, because
        // state may change while the dialog is open.
        RefuDialogs.showMessage(this, "确认安装固件", message,
                "确认更新", this::startInstallation, "取消", null);
    }

    private void startInstallation() {
        if (!canInstall()) return;
        installation = DoorFirmwareUpdateClient.install(
                this, selectedUri, selectedImage, installationCallback);
        // Role confirmation is dropped for the duration of the install. It returns only through
        // onSuccess or a later status refresh.
        roleConfirmed = false;
        binding.firmwareProgress.setProgress(0);
        binding.textFirmwareProgress.setText("准备更新…");
        setBusy(true, "正在重新校验固件文件和管理员身份…");
        updateInstallAvailability();
    }

    private void cancelInstallation() {
        if (installation == null) return;
        // Only requests cancellation. installation stays set until the operation reports through
        // onFailure or onSuccess.
        DoorFirmwareUpdateClient.cancel(installation);
        binding.btnFirmwareCancel.setEnabled(false);
        binding.textFirmwareStatus.setText("正在取消本机上传…");
    }

    private void renderSelection() {
        if (selectedImage == null) {
            binding.textFirmwareFile.setText("请选择官方签名文件：firmware.local-ota.signed.bin");
            return;
        }
        binding.textFirmwareFile.setText("已选：" + selectedImage.version
                + " · sequence " + selectedImage.sequence + "\n"
                + formatBytes(selectedImage.size) + " · "
                + abbreviatedHash(selectedImage.sha256));
    }

    private void renderDeviceStatus() {
        if (deviceStatus == null) {
            binding.textFirmwareDoor.setText("门禁状态等待管理员签名确认");
            return;
        }
        binding.textFirmwareDoor.setText("当前：" + safe(deviceStatus.runningVersion)
                + " · sequence " + deviceStatus.runningSequence + "\n"
                + "已接受 sequence：" + deviceStatus.highestAcceptedSequence
                + " · pending：" + deviceStatus.pendingSequence
                + (deviceStatus.maximumImageSize > 0
                ? "\n最大镜像：" + formatBytes(deviceStatus.maximumImageSize) : "")
                + (deviceStatus.appOtaActive ? "\n已有 App 固件更新正在执行。" : ""));
    }

    private void renderStage(DoorFirmwareUpdateClient.Stage stage) {
        String text;
        switch (stage) {
            case AUTHORIZING:
                text = "正在确认管理员身份…";
                break;
            case PREPARING:
                text = "门禁正在准备备用应用槽…";
                break;
            case READY:
                text = "备用应用槽已准备完成。";
                break;
            case UPLOADING:
                text = "正在上传已签名固件…";
                break;
            case VERIFYING:
                text = "门禁正在校验哈希与镜像签名…";
                break;
            case WAITING_FOR_REBOOT:
                text = "固件已验证，正在等待门禁重启…";
                break;
            case REAUTHORIZING:
                text = "门禁已恢复，正在完成管理员确认…";
                break;
            case COMPLETE:
                text = "固件更新完成。";
                break;
            default:
                text = "正在处理固件更新…";
                break;
        }
        binding.textFirmwareStatus.setText(text);
    }

    private void showIdleState() {
        binding.firmwareProgress.setMax(100);
        binding.firmwareProgress.setProgress(0);
        binding.textFirmwareProgress.setText("尚未开始上传");
        binding.textFirmwareFile.setText("请选择官方签名文件：firmware.local-ota.signed.bin");
        binding.textFirmwareDoor.setText("正在确认管理员身份与门禁状态…");
        binding.textFirmwareStatus.setText("仅管理员可使用本地固件更新。 ");
        updateInstallAvailability();
    }

    /**
     * Ties the spinner, status text and button states to busy and installation. It ends with
     * updateInstallAvailability, so the install button is re-evaluated as well.
     */
    private void setBusy(boolean busy, String status) {
        this.busy = busy;
        binding.firmwareUpdateProgress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        binding.textFirmwareStatus.setText(status);
        binding.btnFirmwareRefresh.setEnabled(!busy && installation == null);
        binding.btnFirmwareSelect.setEnabled(!busy && installation == null && roleConfirmed);
        binding.btnFirmwareCancel.setVisibility(
                installation == null ? View.GONE : View.VISIBLE);
        binding.btnFirmwareCancel.setEnabled(installation != null && busy);
        updateInstallAvailability();
    }

    /**
     * Recomputes enable states from the current fields. It is called after changes to selection,
     * status, role or installation.
     */
    private void updateInstallAvailability() {
        binding.btnFirmwareInstall.setEnabled(!busy && canInstall());
        binding.btnFirmwareSelect.setEnabled(
                !busy && roleConfirmed && installation == null);
        binding.btnFirmwareRefresh.setEnabled(!busy && installation == null);
        binding.btnFirmwareCancel.setVisibility(
                installation == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Requires no running install, a confirmed admin, an inspected file, and isStrictUpgrade
     * accepting the image against deviceStatus.
     */
    private boolean canInstall() {
        return installation == null && roleConfirmed
                && selectedUri != null && selectedImage != null
                && DoorFirmwareUpdateClient.isStrictUpgrade(selectedImage, deviceStatus);
    }

    private void releaseBlePause() {
        if (blePauseLease != null) {
            // Nulling after close keeps repeated calls from onStop and onDestroy from closing the
            // lease twice.
            blePauseLease.close();
            blePauseLease = null;
        }
    }

    /**
     * Returns without change when no RetainedUpdate was saved, leaving installation null so
     * onCreate shows the idle state.
     */
    private void restoreRetainedUpdate() {
        Object retained = getLastCustomNonConfigurationInstance();
        if (!(retained instanceof RetainedUpdate)) return;
        RetainedUpdate value = (RetainedUpdate) retained;
        selectedUri = value.uri;
        selectedImage = value.image;
        deviceStatus = value.status;
        installation = value.operation;
        blePauseLease = value.pauseLease;
    }

    private static String safe(String value) { return value != null && !value.isEmpty() ? value : "未知版本"; }

    /**
     * Keeps the first and last 8 characters, so a 64-character hex digest shows 8 characters, an
     * ellipsis, then the last 8. Anything shorter than 16 characters is shown as invalid.
     */
    private static String abbreviatedHash(String hash) {
        return hash == null || hash.length() < 16
                ? "SHA-256 无效"
                : "SHA-256 " + hash.substring(0, 8) + "…"
                        + hash.substring(hash.length() - 8);
    }

    /**
     * Below 1 MiB it shows whole KiB, truncated, so 1023 bytes shows 0 KiB. Otherwise it shows MiB
     * to two decimals, so 1572864 bytes gives 1.50 MiB.
     */
    private static String formatBytes(long bytes) {
        return bytes < 1024L * 1024L
                ? (bytes / 1024L) + " KiB"
                : String.format(Locale.US, "%.2f MiB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Maps known error codes to user text. Any other code, including null, falls through to a
     * generic message with the raw code appended.
     */
    private static String firmwareError(@Nullable String code) {
        if ("FIRMWARE_SEQUENCE_NOT_NEWER".equals(code)) {
            return "目标 sequence 必须严格高于门禁当前和已接受的 sequence。";
        }
        if ("FIRMWARE_FILE_CHANGED".equals(code)) {
            return "固件文件在确认后发生变化，请重新选择并验证。";
        }
        if ("FIRMWARE_FILE_EMPTY".equals(code) || "FIRMWARE_FILE_UNREADABLE".equals(code)) {
            return "无法读取固件文件，请重新在系统文件选择器中选择。";
        }
        if ("FIRMWARE_IMAGE_INVALID".equals(code)
                || "FIRMWARE_APP_DESCRIPTOR_INVALID".equals(code)
                || "FIRMWARE_VERSION_INVALID".equals(code)) {
            return "这不是可识别的 ESP32 应用镜像。请选择官方签名构建输出。";
        }
        if ("ADMIN_REQUIRED".equals(code)
                || "ADMIN_SESSION_REQUIRED".equals(code)
                || "ADMIN_SESSION_EXPIRED".equals(code)) {
            return "当前手机不再具有管理员资格，更新已停止。";
        }
        if ("OTA_REBOOT_TIMEOUT".equals(code)) {
            return "已等待门禁重启，但未能在限定时间内确认新版本。请保持供电并在账户页重新检查。";
        }
        if ("OTA_CANCELLED".equals(code)) {
            return "本机已取消更新请求；若门禁已开始验证，请以门禁实际状态为准。";
        }
        return "固件更新失败：" + code;
    }
    /**
     * Exception messages serve as error codes. A missing message falls back to
     * FIRMWARE_FILE_UNREADABLE.
     */
    private static String code(Exception exception) {
        return exception != null && exception.getMessage() != null
                ? exception.getMessage() : "FIRMWARE_FILE_UNREADABLE";
    }

    /**
     * Holds everything a running install needs to survive recreation, including ownership of the
     * BLE pause lease, which moves to the new instance.
     */
    private static final class RetainedUpdate {
        final Uri uri;
        final DoorFirmwareImage.Inspection image;
        final DoorFirmwareUpdateClient.Status status;
        final DoorFirmwareUpdateClient.Operation operation;
        final AutoDoorUnlockService.InteractiveBlePauseLease pauseLease;

        RetainedUpdate(Uri uri, DoorFirmwareImage.Inspection image,
                       DoorFirmwareUpdateClient.Status status,
                       DoorFirmwareUpdateClient.Operation operation,
                       AutoDoorUnlockService.InteractiveBlePauseLease pauseLease) {
            this.uri = uri;
            this.image = image;
            this.status = status;
            this.operation = operation;
            this.pauseLease = pauseLease;
        }
    }

}

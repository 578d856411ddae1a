package com.example.myapplication;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.databinding.ActivityMainBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private long activityGeneration;
    private ActivityMainBinding binding;
    private DoorAttendanceCapability.Level attendanceCapability = DoorAttendanceCapability.Level.UNKNOWN;
    private boolean attendanceExportInFlight;
    private long attendanceExportOperation;
    private PendingAttendanceExport pendingAttendanceExport;

    private final ActivityResultLauncher<String> attendanceCsvSaveLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.CreateDocument("text/csv"),
                    this::saveAttendanceExportTo);
    private final ActivityResultLauncher<String> attendanceXlsxSaveLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.CreateDocument(
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
                    this::saveAttendanceExportTo);

    private void prepareAttendanceExport(
            DoorAttendanceExport.Request request,
            AttendanceReportCache cache,
            AttendanceReportCache.Scope cacheScope,
            AttendanceReportCache.Entry cached,
            String cacheOutcome) {
        // Only one export runs at a time: nothing starts while preparing, while saving, or while a
        // prepared file waits for a save location.
        if (cached == null || attendanceExportInFlight
                || pendingAttendanceExport != null) {
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在准备已同步报告…");
        long requestGeneration = activityGeneration;
        // Every result callback compares against this number, so work from an older operation is
        // ignored or cleaned up.
        long operation = ++attendanceExportOperation;
        DoorAttendanceExportDiagnosticLog.Operation exportDiagnostic =
                DoorAttendanceExportDiagnosticLog.begin(operation, request);
        new Thread(() -> {
            try {
                DoorAttendanceExport.CsvArtifact artifact = null;
                PendingAttendanceExport prepared = null;
                try {
                    DoorAttendanceExportDiagnosticLog.attach(exportDiagnostic);
                    DoorAttendanceExportDiagnosticLog.source("encrypted_cache");
                    DoorAttendanceExportDiagnosticLog.cacheOutcome(cacheOutcome);
                    DoorAttendanceExportDiagnosticLog.networkReleasedBeforeLocalPrepare();
                    if (!cacheScope.isCurrent(this)) {
                        throw new IllegalStateException("CREDENTIAL_CHANGED");
                    }
                    if (request.scope == DoorAttendanceExport.Scope.TEAM
                            && !AttendanceReportCache.Scope.isTeamCacheAllowed(
                                    cacheScope.teamIdentityFingerprint())) {
                        throw new IllegalStateException("ATTENDANCE_READER_REQUIRED");
                    }
                    // Scope is checked again right before decryption, so a credential change
                    // during the team check still aborts.
                    if (!cacheScope.isCurrent(this)) {
                        throw new IllegalStateException("CREDENTIAL_CHANGED");
                    }
                    DoorAttendanceExportDiagnosticLog.beginCurrentPhase("decrypt");
                    artifact = cache.materialize(cached, request, attendanceExportCacheDirectory());
                    if (request.format == DoorAttendanceExport.Format.XLSX) {
                        DoorAttendanceExportDiagnosticLog.beginCurrentPhase("convert");
                        File xlsx = File.createTempFile(
                                "refu-attendance-export-", ".xlsx", attendanceExportCacheDirectory());
                        boolean completedWrite = false;
                        try {
                            DoorAttendanceExport.writeXlsx(artifact, xlsx);
                            completedWrite = true;
                        } finally {
                            artifact.close();
                            if (!completedWrite) {
                                deletePrivateExport(xlsx);
                            }
                        }
                        // The artifact is already closed in the finally above. Nulling it stops
                        // the catch block from closing it a second time.
                        artifact = null;
                        prepared = new PendingAttendanceExport(
                                xlsx,
                                request.fileName(),
                                request.format.mimeType,
                                operation,
                                exportDiagnostic,
                                cacheScope,
                                () -> deletePrivateExport(xlsx));
                    } else {
                        // Ownership of the CSV temp file passes to the pending export, whose close
                        // runs csv::close. Nulling artifact keeps the catch block from closing it
                        // as well.
                        DoorAttendanceExport.CsvArtifact csv = artifact;
                        artifact = null;
                        prepared = new PendingAttendanceExport(
                                csv.file,
                                request.fileName(),
                                request.format.mimeType,
                                operation,
                                exportDiagnostic,
                                cacheScope,
                                csv::close);
                    }
                    PendingAttendanceExport completed = prepared;
                    runOnUiThread(() -> {
                        attendanceExportInFlight = false;
                        if (isCurrentActivity(requestGeneration)
                                && completed.operation == attendanceExportOperation) {
                            String reportName = request.scope == DoorAttendanceExport.Scope.TEAM
                                    ? "团队" : "个人";
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                                    .format(new Date(cached.syncedAtMillis()));
                            setAttendanceExportReportStatus(
                                    reportName + "导出报告：已同步 " + time + "，可离线导出最近 90 天");
                            pendingAttendanceExport = completed;
                            launchAttendanceExportSave(completed);
                        } else {
                            // The activity was recreated or a newer operation started while
                            // preparing. The prepared temp file is discarded instead of being
                            // offered for saving.
                            completed.close();
                        }
                    });
                } catch (Exception error) {
                    // Only one of prepared or artifact owns the temp file at any point, so exactly
                    // one of them is closed.
                    if (prepared != null) {
                        prepared.close();
                    } else if (artifact != null) {
                        artifact.close();
                    }
                    DoorAttendanceExportDiagnosticLog.failure(exportDiagnostic, error);
                    String message = DoorLocalNetworkPolicy.failureCode(error);
                    runOnUiThread(() -> {
                        attendanceExportInFlight = false;
                        if (isCurrentActivity(requestGeneration)
                                && operation == attendanceExportOperation) {
                            restoreAttendanceExportButton();
                            Toast.makeText(this, attendanceExportFailureMessage(message),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    DoorAttendanceExportDiagnosticLog.detach(exportDiagnostic);
                }
            } catch (Throwable undeclared) {
                throw rethrow$(undeclared);
            }
        }, "attendance-export").start();
    }

    private void updateAttendanceExportPhase(
            long requestGeneration,
            long operation,
            String phase) {
        // Phase text is shown only for the live, current, still-running operation. A null binding
        // is skipped.
        if (isCurrentActivity(requestGeneration)
                && operation == attendanceExportOperation
                && attendanceExportInFlight
                && binding != null) {
            binding.btnAttendanceExport.setText(phase);
        }
    }

    private void launchAttendanceExportSave(PendingAttendanceExport prepared) {
        // A missing temp file cannot be saved, so pending state is dropped and the user must
        // export again.
        if (prepared == null || prepared.file == null || !prepared.file.isFile()) {
            clearPendingAttendanceExport();
            restoreAttendanceExportButton();
            Toast.makeText(
                    this,
                    "考勤报告临时文件不可用，请重新导出",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPendingAttendanceExportCurrent(prepared)) {
            prepared.close();
            // Cleared only when this object is the pending one, so a different pending export is
            // left alone.
            if (pendingAttendanceExport == prepared) {
                pendingAttendanceExport = null;
            }
            restoreAttendanceExportButton();
            Toast.makeText(
                    this,
                    "门禁凭据已变化，请重新同步考勤报告",
                    Toast.LENGTH_LONG).show();
            return;
        }
        binding.btnAttendanceExport.setText("请选择保存位置");
        // Any MIME type other than CSV goes to the XLSX launcher.
        if ("text/csv".equals(prepared.mimeType)) {
            attendanceCsvSaveLauncher.launch(prepared.displayName);
        } else {
            attendanceXlsxSaveLauncher.launch(prepared.displayName);
        }
    }

    private boolean isPendingAttendanceExportCurrent(
            PendingAttendanceExport prepared) {
        if (prepared == null) {
            return false;
        }
        // Exports restored from a Bundle have no cacheScope, so they fall back to the saved scope
        // fingerprint. Team reports must also still pass the team-cache check.
        boolean bindingCurrent = prepared.cacheScope != null
                ? prepared.cacheScope.isCurrent(this)
                : AttendanceReportCache.Scope.isCurrentBinding(
                        this, prepared.scopeFingerprint);
        return bindingCurrent && (!prepared.teamReport
                || AttendanceReportCache.Scope.isTeamCacheAllowed(
                        prepared.teamIdentityFingerprint));
    }

    private void saveAttendanceExportTo(Uri uri) {
        PendingAttendanceExport prepared = pendingAttendanceExport;
        if (prepared == null) {
            return;
        }
        // The pending export is cleared before any other step, so a repeated result callback finds
        // null and returns.
        pendingAttendanceExport = null;
        // A null Uri means the save picker was cancelled. The temp file is dropped and the
        // diagnostic is still closed as a success.
        if (uri == null) {
            prepared.close();
            DoorAttendanceExportDiagnosticLog.success(prepared.diagnostic);
            restoreAttendanceExportButton();
            Toast.makeText(this, "已取消保存考勤报告", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isPendingAttendanceExportCurrent(prepared)) {
            prepared.close();
            restoreAttendanceExportButton();
            Toast.makeText(
                    this,
                    "门禁凭据已变化，请重新同步考勤报告",
                    Toast.LENGTH_LONG).show();
            return;
        }
        attendanceExportInFlight = true;
        binding.btnAttendanceExport.setEnabled(false);
        binding.btnAttendanceExport.setText("正在保存考勤报告…");
        long operation = prepared.operation;
        long saveGeneration = activityGeneration;
        new Thread(() -> {
            Exception failure = null;
            try {
                DoorAttendanceExportDiagnosticLog.attach(prepared.diagnostic);
                DoorAttendanceExportDiagnosticLog.beginCurrentPhase("save");
                copyAttendanceExportTo(
                        uri, prepared, saveGeneration, operation);
            } catch (Exception error) {
                failure = error;
            } finally {
                // The temp file is deleted whether or not the copy succeeded, so it never outlives
                // this save attempt.
                prepared.close();
            }
            Exception completedFailure = failure;
            runOnUiThread(() -> {
                attendanceExportInFlight = false;
                // The flag is reset even when stale, but the button and toast are touched only for
                // the current activity and operation.
                if (!isCurrentActivity(saveGeneration)
                        || operation != attendanceExportOperation) {
                    return;
                }
                restoreAttendanceExportButton();
                if (completedFailure != null) {
                    DoorAttendanceExportDiagnosticLog.failure(
                            prepared.diagnostic, completedFailure);
                    Toast.makeText(
                            this,
                            "保存考勤报告失败，目标文件可能未完整写入，请重新导出",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                DoorAttendanceExportDiagnosticLog.success(prepared.diagnostic);
                showAttendanceExportSaved(
                        uri, prepared.displayName, prepared.mimeType);
            });
            // This runs on the worker thread right after the UI callback is posted, not after that
            // callback has run.
            DoorAttendanceExportDiagnosticLog.detach(prepared.diagnostic);
        }, "attendance-export-save").start();
    }

    private void copyAttendanceExportTo(
            Uri uri, PendingAttendanceExport prepared,
            long activityScope, long operation) throws IOException {
        requirePendingAttendanceExportCurrent(prepared, activityScope, operation);
        // Staleness is checked before opening the streams, before every 8192-byte chunk and after
        // the flush. A stale check throws mid-copy, so the target may already hold a partial file,
        // which the failure toast warns about.
        try (InputStream input = new FileInputStream(prepared.file);
             OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) {
                throw new IOException("ATTENDANCE_EXPORT_SAVE_UNAVAILABLE");
            }
            // Writes the UTF-8 byte order mark ahead of CSV content only. XLSX is copied byte for
            // byte.
            if ("text/csv".equals(prepared.mimeType)) {
                output.write(0xEF);
                output.write(0xBB);
                output.write(0xBF);
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                requirePendingAttendanceExportCurrent(
                        prepared, activityScope, operation);
                output.write(buffer, 0, length);
            }
            output.flush();
            requirePendingAttendanceExportCurrent(
                    prepared, activityScope, operation);
        }
    }

    private void requirePendingAttendanceExportCurrent(
            PendingAttendanceExport prepared,
            long activityScope,
            long operation) throws IOException {
        if (!isCurrentActivity(activityScope)
                || operation != attendanceExportOperation
                || !isPendingAttendanceExportCurrent(prepared)) {
            throw new IOException("ATTENDANCE_EXPORT_OPERATION_STALE");
        }
    }

    private void showAttendanceExportSaved(
            Uri uri, String name, String mimeType) {
        RefuDialogs.showChoice(
                this,
                "考勤报告已保存",
                name,
                new String[]{"打开", "分享"},
                0,
                (dialog, which, selected) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        openAttendanceExport(uri, mimeType);
                    } else {
                        shareAttendanceExport(uri, mimeType);
                    }
                },
                "继续");
    }

    private void openAttendanceExport(Uri uri, String mimeType) {
        // The grant lets the viewing app read the document Uri. A missing handler shows a toast
        // instead of crashing.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this, "未找到可打开该考勤报告的应用", Toast.LENGTH_LONG).show();
        }
    }

    private void shareAttendanceExport(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read-grant flags cover the data and ClipData Uris, not extras. The ClipData carries the
        // grant for the EXTRA_STREAM Uri.
        intent.setClipData(ClipData.newRawUri("考勤报告", uri));
        try {
            startActivity(Intent.createChooser(intent, "分享考勤报告"));
        } catch (Exception ignored) {
            Toast.makeText(this, "暂时无法分享该考勤报告", Toast.LENGTH_LONG).show();
        }
    }

    private void restoreAttendanceExportButton() {
        if (binding == null || isFinishing() || isDestroyed()) {
            return;
        }
        binding.btnAttendanceExport.setText(R.string.attendance_export);
        boolean supported =
                DoorAttendanceCapability.supportsAttendance(attendanceCapability)
                        && DoorLocalCredentials.isConfigured(this);
        binding.btnAttendanceExport.setVisibility(supported ? View.VISIBLE : View.GONE);
        // Disabled while work is in flight or a prepared file awaits a save location. Hidden when
        // attendance is unsupported or credentials are not configured.
        binding.btnAttendanceExport.setEnabled(
                supported && !attendanceExportInFlight
                        && pendingAttendanceExport == null);
    }

    private void clearPendingAttendanceExport() {
        PendingAttendanceExport prepared = pendingAttendanceExport;
        // The field is cleared before close, so nothing can observe a pending export whose file is
        // already deleted.
        pendingAttendanceExport = null;
        if (prepared != null) {
            prepared.close();
        }
    }

    private void restorePendingAttendanceExport(Bundle state) {
        if (state == null) {
            return;
        }
        String path = state.getString("attendance_export_file", "");
        String displayName = state.getString("attendance_export_name", "");
        String mimeType = state.getString("attendance_export_mime", "");
        long operation = state.getLong("attendance_export_operation", 0L);
        // The Bundle is restored only with all fields present, a positive operation, and one of
        // the two MIME types the launchers handle.
        if (path.isEmpty() || displayName.isEmpty() || operation <= 0L
                || (!"text/csv".equals(mimeType)
                && !"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType))) {
            return;
        }
        File file = new File(path);
        if (!file.isFile() || !isPrivateExportCacheFile(file)) {
            return;
        }
        // Raises the counter so the restored export counts as the current operation and later
        // exports get higher numbers. For example, restoring operation 7 into a fresh activity
        // whose counter is 0 sets it to 7, and the next export gets 8.
        attendanceExportOperation = Math.max(attendanceExportOperation, operation);
        String scopeFingerprint =
                state.getString("attendance_export_scope_fingerprint", "");
        String teamFingerprint =
                state.getString("attendance_export_team_identity_fingerprint", "");
        boolean teamReport = state.getBoolean("attendance_export_team", false);
        // The team fingerprint is not checked here. It is checked later in
        // isPendingAttendanceExportCurrent before launching or saving.
        if (!AttendanceReportCache.Scope.isCurrentBinding(
                this, scopeFingerprint)) {
            deletePrivateExport(file);
            return;
        }
        pendingAttendanceExport = new PendingAttendanceExport(
                file, displayName, mimeType, operation,
                scopeFingerprint, teamFingerprint, teamReport,
                () -> deletePrivateExport(file));
    }

    private boolean isPrivateExportCacheFile(File file) {
        try {
            // Canonical paths resolve "..", so only a direct child of cache/attendance-export with
            // the temp-file prefix passes. A path that cannot be resolved is rejected.
            File parent = file.getCanonicalFile().getParentFile();
            File expected = new File(
                    getCacheDir(), "attendance-export").getCanonicalFile();
            return parent != null
                    && parent.equals(expected)
                    && file.getName().startsWith("refu-attendance-export-");
        } catch (IOException error) {
            return false;
        }
    }

    private File attendanceExportCacheDirectory() {
        File directory = new File(getCacheDir(), "attendance-export");
        // An existing directory is reused. If it cannot be created, this throws, and the prepare
        // path's catch block reports the failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_CACHE_UNAVAILABLE");
        }
        return directory;
    }

    private static void deletePrivateExport(File file) {
        // Only regular files are deleted, and the result of delete is ignored.
        if (file != null && file.isFile()) {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

}

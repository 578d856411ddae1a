/*
 * Turns exceptions from local-network door calls into short uppercase failure codes, and maps
 * those codes to Chinese user-facing messages for each flow. failureCode walks a Throwable's cause
 * chain once. Along the way it collects candidate codes from trimmed messages and notes
 * socket-level exception types, then picks one result by a fixed priority. shouldOfferWifiSettings
 * and the per-flow message methods take that code. Each message method compares the code against
 * string literals and falls back to a generic prefix plus the raw code. All members are static and
 * share no mutable state, so they can be called in any order.
 */
package com.example.myapplication;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Translates local-network failures into stable codes and user-facing messages.
 */
final class DoorLocalNetworkPolicy {
    /**
     * Each constant's value equals its name, so these codes also fit the uppercase pattern used in
     * failureCode and come back unchanged when thrown as exception messages.
     */
    static final String LOCAL_WIFI_REQUIRED = "LOCAL_WIFI_REQUIRED";
    static final String DOOR_LAN_UNREACHABLE = "DOOR_LAN_UNREACHABLE";
    static final String TLS_PIN_MISMATCH = "TLS_PIN_MISMATCH";
    static final String LOCAL_HTTPS_FAILED = "LOCAL_HTTPS_FAILED";
    static final String LOCAL_HTTPS_RESPONSE_INTERRUPTED = "LOCAL_HTTPS_RESPONSE_INTERRUPTED";
    static final String LOCAL_HTTPS_RESPONSE_INVALID = "LOCAL_HTTPS_RESPONSE_INVALID";

    /**
     * Only static helpers exist, and the private constructor blocks instantiation.
     */
    private DoorLocalNetworkPolicy() {
    }

    /**
     * Walks the cause chain and returns the first attendance export code, else the first attendance
     * cache code, else the innermost stable uppercase code. Without any such code, common socket
     * faults map to {@link #DOOR_LAN_UNREACHABLE} and everything else to {@link #LOCAL_HTTPS_FAILED}.
     */
    static String failureCode(Throwable throwable) {
        // Overwritten at every level that yields a code, so after the loop it holds the code from
        // the deepest cause that had one.
        String stableCode = null;
        // The two attendance codes are set only while still null, so unlike stableCode they keep
        // the outermost match in the chain.
        String attendanceExportCode = null;
        String attendanceCacheCode = null;
        boolean connectivityFailure = false;
        // Follows getCause from the given throwable inward. A null argument skips the loop and
        // yields LOCAL_HTTPS_FAILED.
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            String message = cursor.getMessage();
            if (message != null) {
                // Trimming lets a padded message such as " LOCAL_WIFI_REQUIRED " still match
                // exactly.
                String normalized = message.trim();
                if (isKnownCode(normalized)) {
                    stableCode = normalized;
                }
                // A pin mismatch may be embedded in a longer message.
                if (normalized.contains(TLS_PIN_MISMATCH)) {
                    // For a message like "peer check: TLS_PIN_MISMATCH", the pattern test below
                    // fails on the colon and spaces, so only this substring test records the code.
                    stableCode = TLS_PIN_MISMATCH;
                }
                // Any code-like message counts as stable; deeper causes override outer ones.
                if (normalized.matches("[A-Z][A-Z0-9_]{2,63}")) {
                    // The whole trimmed message must be one uppercase letter followed by 2 to 63
                    // uppercase letters, digits or underscores, which is 3 to 64 characters in
                    // total. "Read timed out" or "OK" do not match.
                    stableCode = normalized;
                    // Attendance codes count only when the entire message is the code; the prefix
                    // inside longer text is ignored.
                    if (attendanceExportCode == null
                            && normalized.startsWith("ATTENDANCE_EXPORT_")) {
                        attendanceExportCode = normalized;
                    }
                    if (attendanceCacheCode == null
                            && normalized.startsWith("ATTENDANCE_CACHE_")) {
                        attendanceCacheCode = normalized;
                    }
                }
            }
            // Checked on every level regardless of its message, so a timeout deep in the chain
            // still sets the flag even when an outer wrapper carries arbitrary text.
            if (cursor instanceof SocketTimeoutException
                    || cursor instanceof ConnectException
                    || cursor instanceof NoRouteToHostException
                    || cursor instanceof UnknownHostException) {
                connectivityFailure = true;
            }
        }
        // The priority is attendance export, then attendance cache, then the deepest stable code,
        // then connectivity. For example, take RuntimeException("ATTENDANCE_CACHE_WRITE_FAILED")
        // caused by IOException("LOCAL_HTTPS_RESPONSE_INVALID"), caused in turn by
        // SocketTimeoutException("Read timed out"). Here stableCode ends as
        // LOCAL_HTTPS_RESPONSE_INVALID and the connectivity flag is true, yet
        // ATTENDANCE_CACHE_WRITE_FAILED is returned.
        if (attendanceExportCode != null) {
            return attendanceExportCode;
        }
        if (attendanceCacheCode != null) {
            return attendanceCacheCode;
        }
        // A stable code beats the socket flag. An exception with message TLS_PIN_MISMATCH wrapping
        // a ConnectException reports the pin mismatch, not DOOR_LAN_UNREACHABLE.
        if (stableCode != null) {
            return stableCode;
        }
        if (connectivityFailure) {
            return DOOR_LAN_UNREACHABLE;
        }
        // Reached when no message in the chain produced a code and none of the four socket
        // exception types appeared; a null throwable also ends here.
        return LOCAL_HTTPS_FAILED;
    }

    /**
     * True only for the two codes meaning the phone is off the door's network or cannot reach it.
     * Null or any other code gives false, because equals is called on the constant.
     */
    static boolean shouldOfferWifiSettings(String code) {
        return LOCAL_WIFI_REQUIRED.equals(code) || DOOR_LAN_UNREACHABLE.equals(code);
    }

    /**
     * Used for pairing; it covers the shared network codes plus the pairing-specific codes.
     * Unmatched codes are appended after a fixed prefix so the raw code stays visible, and a null
     * code appears as the text "null".
     */
    static String pairingFailureMessage(String code) {
        if (LOCAL_WIFI_REQUIRED.equals(code)) {
            return "手机未连接门禁所在局域网。请连接 Wi-Fi 后再开始安全绑定。";
        }
        if (DOOR_LAN_UNREACHABLE.equals(code)) {
            return "已连接 Wi-Fi，但无法访问门禁。请核对门禁电源、当前 IP 和是否在同一局域网。";
        }
        if (TLS_PIN_MISMATCH.equals(code)) {
            return "门禁证书与 BLE 发现返回的信息不匹配。请靠近门禁后重新开始绑定。";
        }
        if ("PAIRING_CODE_INVALID".equals(code)) {
            return "配对码不正确。请向管理员确认后重新输入。";
        }
        if ("PAIRING_CODE_LOCKED".equals(code)) {
            return "该配对码已因连续三次错误而锁定。请管理员取消或生成新码。";
        }
        if ("PAIRING_CODE_EXPIRED".equals(code)) {
            return "该配对码已过期或已被取消。请管理员生成新码。";
        }
        if ("PAIRING_CODE_SUPERSEDED".equals(code)) {
            return "管理员已生成新的配对码，当前代码不能再使用。";
        }
        if ("PAIRING_ACTIVE".equals(code)) {
            return "另一台手机正在完成绑定。请等待其完成、取消或超时后再试。";
        }
        if ("PAIRING_PROOF_REJECTED".equals(code)) {
            return "门禁未接受本机临时 Keystore 签名。请管理员取消当前邀请码后重新生成。";
        }
        if ("DEVICE_LIMIT_OR_DUPLICATE".equals(code)) {
            return "该成员的手机数量已满，或本手机已经绑定。请管理员检查已绑定设备。";
        }
        if ("PAIRING_RESPONSE_INVALID".equals(code)) {
            return "门禁返回的绑定确认无效，未保存任何本机凭据。请管理员取消并生成新码。";
        }
        return "无法发起绑定：" + code;
    }

    /**
     * Administrator-flow messages check the DOOR_ENDPOINT_ codes before the shared network codes.
     * Every test is an exact match, so their order does not change the result. The
     * TLS_PIN_MISMATCH text here differs from the pairing text for the same code.
     */
    static String administratorFailureMessage(String code) {
        if ("DOOR_ENDPOINT_WIFI_CHANGED".equals(code)) {
            return "Wi-Fi 已断开或发生切换。请连接门禁所在 Wi-Fi 后刷新；本机凭据未修改。";
        }
        if ("DOOR_ENDPOINT_NOT_FOUND".equals(code)) {
            return "当前 Wi-Fi 未发现门禁或 mDNS 被屏蔽。请确认处于同一可互访 Wi-Fi 后刷新。";
        }
        if ("DOOR_ENDPOINT_DISCOVERY_FAILED".equals(code)) {
            return "局域网门禁发现不可用。请检查 Wi-Fi 权限和路由器是否屏蔽 mDNS。";
        }
        if ("DOOR_ENDPOINT_PIN_MISMATCH".equals(code)) {
            return "发现的候选门禁证书均不匹配，未接受任何未知证书。";
        }
        if ("DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE".equals(code)) {
            return "原证书确认的门禁地址暂时不可达，可稍后手动刷新。";
        }
        if ("DOOR_ENDPOINT_HEALTH_INVALID".equals(code)) {
            return "证书匹配的候选未返回有效门禁健康状态，未更新已保存地址。";
        }
        if (LOCAL_WIFI_REQUIRED.equals(code)) {
            return "手机未连接门禁所在局域网，无法进行管理员授权。";
        }
        if (DOOR_LAN_UNREACHABLE.equals(code)) {
            return "已连接 Wi-Fi，但无法访问门禁。请核对门禁电源、当前 IP 和是否在同一局域网。";
        }
        if (TLS_PIN_MISMATCH.equals(code)) {
            return "门禁证书校验失败，请重新绑定此手机。";
        }
        if ("LOCAL_HTTPS_NOT_CONFIGURED".equals(code)) {
            return "当前凭据没有局域网门禁地址，请重新绑定此手机。";
        }
        return "管理员局域网授权失败：" + code;
    }

    /**
     * Every branch's message, the fallback included, tells the user the local credentials were
     * kept. HTTP_404 is treated as its own case with a firmware-support message rather than
     * falling through to the generic text.
     */
    static String selfUnbindFailureMessage(String code) {
        if (LOCAL_WIFI_REQUIRED.equals(code)) {
            return "请连接门禁所在 Wi-Fi 后再安全解绑。本机凭据仍被保留。";
        }
        if (DOOR_LAN_UNREACHABLE.equals(code)) {
            return "暂时无法访问门禁，本机凭据仍被保留。请确认同一局域网后重试。";
        }
        if (TLS_PIN_MISMATCH.equals(code)) {
            return "门禁证书校验失败，未删除本机凭据。请联系管理员处理。";
        }
        if ("LAST_ADMINISTRATOR".equals(code)) {
            return "当前手机是最后一名有效管理员，不能直接解绑。请先为其他成员授予管理员权限。";
        }
        if ("MEMBER_SESSION_REQUIRED".equals(code) || "MEMBER_REQUIRED".equals(code)) {
            return "门禁未确认当前成员会话，本机凭据仍被保留。请重试或联系管理员。";
        }
        if ("MEMBER_SESSION_REESTABLISH_REQUIRED".equals(code)) {
            return "本机凭据仍有效，但成员会话未能重新建立；未删除本机凭据。请重试或联系管理员。";
        }
        if ("MEMBER_CREDENTIAL_SUSPENDED".equals(code)) {
            return "该成员当前已被停用；未删除本机凭据。请联系管理员。";
        }
        if ("CREDENTIAL_RECONCILE_RATE_LIMITED".equals(code)) {
            return "门禁撤销状态核对仍在短暂保护窗口内，请稍后重试；本机凭据仍被保留。";
        }
        if ("HTTP_404".equals(code)) {
            return "当前门禁固件尚不支持同步解绑。请升级门禁固件后再操作；本机凭据未删除。";
        }
        return "门禁未确认解绑：" + code + "。本机凭据仍被保留。";
    }

    /**
     * Several codes share one message. BOOTSTRAP_NOT_AVAILABLE, BOOTSTRAP_DEVICE_NOT_FOUND and
     * BOOTSTRAP_TIMEOUT give the same retry prompt, and the grant/session pair and the approval
     * pair are grouped the same way. The fallback appends a note that the old binding is
     * unchanged.
     */
    static String physicalAdministratorRecoveryFailureMessage(String code) {
        if (LOCAL_WIFI_REQUIRED.equals(code)) {
            return "手机未连接门禁所在局域网。连接 Wi-Fi 后重新长按 GPIO9/BOOT。";
        }
        if (DOOR_LAN_UNREACHABLE.equals(code)) {
            return "已领取恢复信息，但门禁局域网地址不可达。请确认手机仍连接同一 Wi-Fi。";
        }
        if (TLS_PIN_MISMATCH.equals(code)) {
            return "门禁 HTTPS 证书与 GPIO9/BOOT 返回的信息不一致，旧绑定未被修改。";
        }
        if ("BOOTSTRAP_BLUETOOTH_OFF".equals(code)) {
            return "请打开手机蓝牙，然后重新长按 GPIO9/BOOT。";
        }
        if ("BOOTSTRAP_PERMISSION_DENIED".equals(code)) {
            return "未获得蓝牙扫描与连接权限，无法领取实体恢复信息。";
        }
        if ("BOOTSTRAP_NOT_AVAILABLE".equals(code)
                || "BOOTSTRAP_DEVICE_NOT_FOUND".equals(code)
                || "BOOTSTRAP_TIMEOUT".equals(code)) {
            return "未发现可用恢复窗口。请确认门禁 GPIO9/BOOT 已长按 3 秒后立即重试。";
        }
        if ("BOOTSTRAP_GRANT_REJECTED".equals(code)
                || "BOOTSTRAP_SESSION_REQUIRED".equals(code)) {
            return "一次性恢复授权已失效，旧绑定保持不变；请重新长按 GPIO9/BOOT。";
        }
        if ("PAIRING_PROOF_REJECTED".equals(code)) {
            return "门禁未接受临时 Keystore 凭据签名，旧绑定保持不变。";
        }
        if ("BOOTSTRAP_APPROVAL_FAILED".equals(code)
                || "BOOTSTRAP_APPROVAL_NOT_CONFIRMED".equals(code)) {
            return "管理员批准未完成或结果未确认，临时凭据已清理，旧绑定保持不变。";
        }
        return "管理员实体恢复失败：" + code + "。旧绑定保持不变。";
    }

    /**
     * The largest mapping: groups of TAKEOVER_ codes, plus CREDENTIAL_NOT_CONFIGURED and
     * KEY_UNAVAILABLE, share single messages. The fallback appends a note that local credentials
     * and address were not modified.
     */
    static String administratorTakeoverFailureMessage(String code) {
        if (LOCAL_WIFI_REQUIRED.equals(code)) {
            return "手机未连接门禁所在局域网。请连接 Wi-Fi 后重新完成管理员接管。";
        }
        if (DOOR_LAN_UNREACHABLE.equals(code)) {
            return "已读取接管窗口，但无法通过当前 Wi-Fi 访问门禁。请确认手机仍连接同一局域网。";
        }
        if (TLS_PIN_MISMATCH.equals(code)) {
            return "门禁 HTTPS 证书与物理接管窗口返回的信息不一致，未保存任何地址。";
        }
        if ("TAKEOVER_BLUETOOTH_OFF".equals(code)) {
            return "请打开手机蓝牙，再完成电脑授权并按门禁提示开启物理接管窗口。";
        }
        if ("TAKEOVER_BLUETOOTH_UNAVAILABLE".equals(code)) {
            return "此手机无法使用低功耗蓝牙读取管理员接管窗口。";
        }
        if ("TAKEOVER_PERMISSION_DENIED".equals(code)) {
            return "未获得蓝牙扫描与连接权限，无法读取管理员接管窗口。";
        }
        if ("TAKEOVER_CONNECTION_FAILED".equals(code)) {
            return "已发现门禁，但读取管理员接管窗口失败。请靠近门禁并重新开启物理窗口。";
        }
        if ("TAKEOVER_DEVICE_NOT_FOUND".equals(code)) {
            return "未扫描到门禁设备。请打开蓝牙、靠近门禁，并确认后台自动 BLE 已暂停。";
        }
        if ("TAKEOVER_NOT_AVAILABLE".equals(code)) {
            return "已连接门禁，但电脑授权的物理接管窗口尚未打开、已过期或已被使用。请重新授权并长按 GPIO9/BOOT 10 秒。";
        }
        if ("TAKEOVER_TIMEOUT".equals(code)) {
            return "读取管理员接管窗口超时。请保持靠近门禁，并在物理窗口打开后重试。";
        }
        if ("TAKEOVER_BLE_QUIESCENCE_TIMEOUT".equals(code)) {
            return "后台自动 BLE 未能及时完全断开。请停留在本页后重试，App 不会与旧连接并发读取接管窗口。";
        }
        if ("TAKEOVER_DOOR_MISMATCH".equals(code)) {
            return "读取到的接管窗口不属于当前已绑定门禁，操作已停止。";
        }
        if ("TAKEOVER_MODE_INVALID".equals(code) || "TAKEOVER_PROTOCOL_ERROR".equals(code)) {
            return "门禁返回的不是目标绑定管理员接管窗口，请确认门禁固件已支持 signed_takeover V2。";
        }
        if ("TAKEOVER_GRANT_REJECTED".equals(code)
                || "TAKEOVER_SESSION_INVALID".equals(code)
                || "TAKEOVER_SESSION_EXPIRED".equals(code)
                || "TAKEOVER_WINDOW_CONSUMED".equals(code)) {
            return "一次性管理员接管授权已失效或已使用。请重新在电脑端授权并开启物理窗口。";
        }
        if ("TAKEOVER_TARGET_MISMATCH".equals(code)
                || "TAKEOVER_PROOF_REJECTED".equals(code)
                || "TAKEOVER_NOT_AUTHORIZED".equals(code)
                || "TARGET_CREDENTIAL_NOT_ELIGIBLE".equals(code)) {
            return "门禁未接受当前手机凭据的目标绑定证明；本机凭据和地址均未修改。";
        }
        if ("TAKEOVER_COMMIT_FAILED".equals(code)) {
            return "门禁已验证当前手机证明，但管理员状态提交失败；本机凭据和地址均未修改。";
        }
        if ("CREDENTIAL_NOT_CONFIGURED".equals(code)
                || "KEY_UNAVAILABLE".equals(code)) {
            return "当前活动手机凭据或 Keystore 私钥不可用，不能执行目标绑定管理员接管。";
        }
        if ("TAKEOVER_CLIPBOARD_UNAVAILABLE".equals(code)) {
            return "当前设备无法访问剪贴板，不能导出管理员接管请求。";
        }
        if ("TAKEOVER_ENDPOINT_STORE_FAILED".equals(code)) {
            return "管理员接管已确认，但本机保存局域网地址失败。请勿清除 App 数据，并原地重试。";
        }
        if ("TAKEOVER_CANCELLED".equals(code)) {
            return "管理员接管已取消，本机凭据和地址均未修改。";
        }
        return "管理员接管失败：" + code + "。本机凭据和地址均未修改。";
    }

    /**
     * Exact-match list of recognised codes, compared against the trimmed message. Every entry also
     * fits the uppercase pattern in failureCode, so within that method both checks set stableCode
     * to the same value.
     */
    private static boolean isKnownCode(String code) {
        return LOCAL_WIFI_REQUIRED.equals(code) || DOOR_LAN_UNREACHABLE.equals(code)
                || TLS_PIN_MISMATCH.equals(code) || LOCAL_HTTPS_FAILED.equals(code)
                || LOCAL_HTTPS_RESPONSE_INTERRUPTED.equals(code)
                || LOCAL_HTTPS_RESPONSE_INVALID.equals(code)
                || "ATTENDANCE_EXPORT_HTTP_ERROR".equals(code)
                || "ATTENDANCE_EXPORT_CONTENT_TYPE_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_DECLARED_LENGTH_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_BODY_TRUNCATED".equals(code)
                || "ATTENDANCE_EXPORT_BODY_TOO_LARGE".equals(code)
                || "ATTENDANCE_EXPORT_CSV_UTF8_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_HEADER_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_ROW_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_UNTERMINATED_QUOTE".equals(code)
                || "ATTENDANCE_EXPORT_IDLE_TIMEOUT".equals(code)
                || "ATTENDANCE_EXPORT_TOTAL_TIMEOUT".equals(code)
                || "ATTENDANCE_EXPORT_NETWORK_LOST".equals(code)
                || "ATTENDANCE_EXPORT_CANCELLED".equals(code)
                || "ATTENDANCE_CACHE_KEY_UNAVAILABLE".equals(code)
                || "ATTENDANCE_CACHE_IV_UNAVAILABLE".equals(code)
                || "ATTENDANCE_CACHE_ENCRYPT_FAILED".equals(code)
                || "ATTENDANCE_CACHE_WRITE_FAILED".equals(code)
                || "ATTENDANCE_CACHE_COMMIT_FAILED".equals(code)
                || "INVALID_LOCAL_HTTPS_ENDPOINT".equals(code);
    }
}

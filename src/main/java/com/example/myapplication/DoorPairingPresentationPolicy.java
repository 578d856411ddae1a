/*
 * Builds the user-facing pairing texts and failure codes. Enrollment stages become stage labels
 * inside status and failure messages, and BLE receiver failures become either a fixed message or a
 * code with a prefix. Failure details from the enrollment client are packed into an
 * EnrollmentFailurePresentation for the UI.
 */
package com.example.myapplication;

final class DoorPairingPresentationPolicy {
    private DoorPairingPresentationPolicy() {
    }

    static String continuationStatus(DoorPairingEnrollmentPolicy.Stage stage) {
        // The resume text names the stage and says that the pairing code will not be redeemed
        // again and no use of it will be deducted.
        return "正在继续" + stageLabel(stage) + "，不会再次兑换或扣除配对码次数…";
    }

    /**
     * The base error text comes from DoorLocalNetworkPolicy by failure code. Only retryable
     * failures get the extra note that "继续绑定" reuses the temporary session. canContinue mirrors
     * failure.retryable, and the Wi-Fi settings offer is decided by the failure code alone.
     */
    static EnrollmentFailurePresentation enrollmentFailure(
            DoorPairingCodeEnrollmentClient.Failure failure) {
        String error = DoorLocalNetworkPolicy.pairingFailureMessage(failure.code);
        if (failure.retryable) {
            error += " 点击“继续绑定”会复用本次临时会话，不会再次扣除配对码次数。";
        }
        return new EnrollmentFailurePresentation(
                "绑定在" + stageLabel(failure.stage) + "未完成",
                error,
                failure.retryable,
                DoorLocalNetworkPolicy.shouldOfferWifiSettings(failure.code));
    }

    static String bootstrapBleFailureCode(DoorBootstrapBleReceiver.Failure failure) {
        // The code is BOOTSTRAP plus the mapped suffix, so TIMEOUT becomes "BOOTSTRAP_TIMEOUT".
        return bleFailureCode("BOOTSTRAP", failure);
    }

    static String administratorTakeoverBleFailureCode(
            DoorBootstrapBleReceiver.Failure failure) {
        // The same mapping as bootstrap with a TAKEOVER prefix, so BLUETOOTH_OFF becomes
        // "TAKEOVER_BLUETOOTH_OFF".
        return bleFailureCode("TAKEOVER", failure);
    }

    static String pairingCodeBleFailureMessage(DoorBootstrapBleReceiver.Failure failure) {
        // A null failure throws NullPointerException from the enum switch. Any constant not
        // listed, such as BOOTSTRAP_NOT_AVAILABLE, falls to the generic "ask the administrator to
        // regenerate the code" message.
        switch (failure) {
            case PAIRING_INFO_NOT_AVAILABLE:
                return "已连接门禁，但当前配对码不可用、已过期，或门禁 Wi-Fi/HTTPS 尚未就绪。"
                        + "请让管理员重新生成配对码，并确认门禁已连接局域网。";
            case PAIRING_INFO_BUSY:
                return "门禁正在向另一台手机提供配对信息。请等待对方完成、取消或超时后再试。";
            case DEVICE_NOT_FOUND:
                return "未扫描到附近门禁。请靠近门禁、打开蓝牙并确认门禁已通电后重试。";
            case CONNECTION_FAILED:
                return "已发现门禁，但蓝牙连接或读取配对信息失败（CONNECTION_FAILED）。"
                        + "请靠近门禁后重试；可复制 BLE 诊断提供给技术支持。";
            case TIMEOUT:
                return "读取附近门禁的配对信息超时。请保持靠近门禁后重试。";
            case BLUETOOTH_OFF:
                return "请打开手机蓝牙后重新开始绑定。";
            case PERMISSION_DENIED:
                return "未获得蓝牙扫描与连接权限，无法读取附近门禁的配对信息。";
            case BLUETOOTH_UNAVAILABLE:
                return "此手机无法使用低功耗蓝牙读取附近门禁的配对信息。";
            case PROTOCOL_ERROR:
                return "门禁返回的配对信息无效。请确认门禁固件已更新后重试。";
            default:
                return "门禁未提供可用的配对信息。请让管理员重新生成配对码后重试。";
        }
    }

    private static String stageLabel(DoorPairingEnrollmentPolicy.Stage stage) {
        // A stage with no case, if any, gets the generic "安全绑定" label, and a null stage throws
        // NullPointerException.
        switch (stage) {
            case HEALTH:
                return "固定证书健康检查";
            case EXCHANGE:
                return "配对码兑换";
            case CLAIM:
                return "手机签名验证";
            case COMPLETE:
                return "自动批准";
            case RESULT:
                return "最终凭据确认";
            default:
                return "安全绑定";
        }
    }

    private static String bleFailureCode(
            String prefix, DoorBootstrapBleReceiver.Failure failure) {
        // BOOTSTRAP_NOT_AVAILABLE drops its enum name and yields prefix + "_NOT_AVAILABLE". Every
        // unlisted constant, including CONNECTION_FAILED and both PAIRING_INFO_ values, collapses
        // to "_CONNECTION_FAILED". For example, TAKEOVER with PAIRING_INFO_BUSY gives
        // "TAKEOVER_CONNECTION_FAILED".
        switch (failure) {
            case DEVICE_NOT_FOUND:
                return prefix + "_DEVICE_NOT_FOUND";
            case TIMEOUT:
                return prefix + "_TIMEOUT";
            case BLUETOOTH_OFF:
                return prefix + "_BLUETOOTH_OFF";
            case PERMISSION_DENIED:
                return prefix + "_PERMISSION_DENIED";
            case BLUETOOTH_UNAVAILABLE:
                return prefix + "_BLUETOOTH_UNAVAILABLE";
            case PROTOCOL_ERROR:
                return prefix + "_PROTOCOL_ERROR";
            case BOOTSTRAP_NOT_AVAILABLE:
                return prefix + "_NOT_AVAILABLE";
            default:
                return prefix + "_CONNECTION_FAILED";
        }
    }

    /**
     * An immutable result: status is the headline, error the detail, canContinue enables resuming,
     * and offerWifiSettings shows a Wi-Fi shortcut.
     */
    static final class EnrollmentFailurePresentation {
        final String status;
        final String error;
        final boolean canContinue;
        final boolean offerWifiSettings;

        EnrollmentFailurePresentation(
                String status, String error, boolean canContinue, boolean offerWifiSettings) {
            this.status = status;
            this.error = error;
            this.canContinue = canContinue;
            this.offerWifiSettings = offerWifiSettings;
        }
    }
}

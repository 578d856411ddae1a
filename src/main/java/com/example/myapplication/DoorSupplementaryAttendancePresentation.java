/*
 * Turns error code strings from supplementary attendance requests into user-facing messages.
 * Related codes are grouped onto one message, such as network, certificate pin, member session,
 * invalid input and attendance service codes.
 */
package com.example.myapplication;

final class DoorSupplementaryAttendancePresentation {
    private DoorSupplementaryAttendancePresentation() {}

    /**
     * Each test calls equals on the constant, so a null code matches nothing and reaches the
     * fallback. Any unmatched code is embedded in the fallback text in parentheses, which a null
     * code renders as "null".
     */
    static String failureMessage(String errorCode) {
        if ("LOCAL_WIFI_REQUIRED".equals(errorCode)
                || "DOOR_LAN_UNREACHABLE".equals(errorCode)
                || "LOCAL_HTTPS_FAILED".equals(errorCode)) {
            return "补卡申请失败，请连接门禁局域网后重试";
        }
        if ("TLS_PIN_MISMATCH".equals(errorCode)) {
            return "门禁证书校验失败，请重新绑定此手机后重试";
        }
        if ("MEMBER_SESSION_REQUIRED".equals(errorCode)
                || "MEMBER_SESSION_EXPIRED".equals(errorCode)
                || "MEMBER_REQUIRED".equals(errorCode)) {
            return "补卡申请未获授权，请重新确认当前成员身份后重试";
        }
        if ("SUPPLEMENTARY_REQUEST_INVALID".equals(errorCode)
                || "INVALID_SUPPLEMENTARY_REQUEST".equals(errorCode)) {
            return "补卡申请参数无效，请检查日期、时段和补卡原因";
        }
        if ("SUPPLEMENTARY_REQUEST_DUPLICATE".equals(errorCode)) {
            return "该日期和时段已有待审批补卡申请，请勿重复提交";
        }
        if ("SUPPLEMENTARY_DATE_NOT_ALLOWED".equals(errorCode)) {
            return "该补卡日期不在允许范围内，请检查日期或联系管理员";
        }
        if ("SUPPLEMENTARY_REQUEST_ALREADY_DECIDED".equals(errorCode)) {
            return "该补卡申请已处理，请刷新待审批列表后再试";
        }
        if ("ATTENDANCE_NOT_ALLOWED".equals(errorCode)) {
            return "补卡申请被门禁考勤规则拒绝，请检查当前考勤条件或联系管理员";
        }
        if ("CLOCK_UNTRUSTED".equals(errorCode)) {
            return "门禁时间尚未可信，暂时不能提交补卡申请";
        }
        if ("ATTENDANCE_UNAVAILABLE".equals(errorCode)
                || "ATTENDANCE_QUEUE_FULL".equals(errorCode)) {
            return "门禁考勤服务暂不可用，请稍后重试";
        }
        return "补卡申请失败，请稍后重试（" + errorCode + "）";
    }
}

package com.example.myapplication;

/**
 * Failure handling of the admin page's pinned-endpoint preflight.
 */
final class AdminWebPreflightPolicy {
    private AdminWebPreflightPolicy() {
    }

    /** A transport failure at the saved endpoint is retried once before anything else. */
    static boolean shouldRetrySavedEndpoint(Throwable failure) {
        return DoorLocalHttpsClient.isEndpointTransportFailure(failure);
    }

    /** Transport failures and pin mismatches fall through to authenticated recovery. */
    static boolean shouldRecoverEndpoint(Throwable failure) {
        return DoorPinnedEndpointRecoveryPolicy.shouldRecover(failure);
    }

    /**
     * Text for the page's status line and toast. Recovery codes read as in the administrator
     * flow; unlisted codes get a generic message.
     */
    static String userMessage(String code) {
        if (DoorLocalNetworkPolicy.LOCAL_WIFI_REQUIRED.equals(code)) {
            return "手机未连接门禁所在局域网，请连接 Wi-Fi 后重试";
        }
        if (DoorLocalNetworkPolicy.DOOR_LAN_UNREACHABLE.equals(code)) {
            return "已连接 Wi-Fi，但无法访问门禁，请确认同一局域网后重试";
        }
        if (DoorLocalNetworkPolicy.TLS_PIN_MISMATCH.equals(code)) {
            return "门禁证书与固定证书不一致，未打开管理网页";
        }
        if ("DOOR_ENDPOINT_HEALTH_INVALID".equals(code)) {
            return "门禁健康响应无效，未打开管理网页";
        }
        if ("LOCAL_HTTPS_OPERATION_TIMEOUT".equals(code)
                || "LOCAL_HTTPS_QUEUE_TIMEOUT".equals(code)) {
            return "门禁响应超时，请稍后重试";
        }
        if (code != null && code.startsWith("DOOR_ENDPOINT_")) {
            return DoorLocalNetworkPolicy.administratorFailureMessage(code);
        }
        return "无法验证门禁固定证书连接，请重试";
    }
}

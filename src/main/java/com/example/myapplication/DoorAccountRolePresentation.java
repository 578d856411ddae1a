package com.example.myapplication;

final class DoorAccountRolePresentation {

    enum Role {
        UNKNOWN,
        MEMBER,
        ATTENDANCE_OFFICER,
        ADMINISTRATOR
    }

    private DoorAccountRolePresentation() {
    }

    /**
     * A null profile gives UNKNOWN. Administrator wins over attendance officer; Profile already
     * clears the officer flag for administrators.
     */
    static Role roleForLiveProfile(DoorAttendanceStore.Profile profile) {
        if (profile == null) {
            return Role.UNKNOWN;
        }
        if (profile.administrator) {
            return Role.ADMINISTRATOR;
        }
        if (profile.attendanceOfficer) {
            return Role.ATTENDANCE_OFFICER;
        }
        return Role.MEMBER;
    }

    static boolean showAdministratorControls(Role role) {
        return role == Role.ADMINISTRATOR;
    }

    /**
     * Administrators and attendance officers may read the team report.
     */
    static boolean showAttendanceReaderControls(Role role) {
        return role == Role.ADMINISTRATOR || role == Role.ATTENDANCE_OFFICER;
    }

    /**
     * The member-session codes: MEMBER_REQUIRED, MEMBER_SESSION_REQUIRED and
     * MEMBER_SESSION_EXPIRED, the same set that triggers credential reconciliation.
     */
    static boolean isLiveRoleSessionFailure(String code) {
        return DoorCredentialReconciliationClient.shouldReconcile(code);
    }

    /**
     * ADMIN_REQUIRED, plus the session codes ADMIN_SESSION_REQUIRED and ADMIN_SESSION_EXPIRED.
     */
    static boolean isAdministratorSessionFailure(String code) {
        return "ADMIN_REQUIRED".equals(code)
                || DoorAppAdminClient.isAdminSessionReauthorizationCode(code);
    }

    /**
     * True when the edited member is this phone's member and the save removes administrator
     * rights or disables the member.
     */
    static boolean selfMemberLosesAdministratorAccess(String activeMemberId, String editedMemberId,
                                                      boolean administrator, boolean enabled) {
        return sameId(activeMemberId, editedMemberId) && (!administrator || !enabled);
    }

    static boolean currentCredentialRevoked(String activeCredentialId, String revokedCredentialId) {
        return sameId(activeCredentialId, revokedCredentialId);
    }

    static boolean currentMemberArchived(String activeMemberId, String archivedMemberId) {
        return sameId(activeMemberId, archivedMemberId);
    }

    /**
     * Hex ids are compared case-insensitively. An empty id (no stored member, or a member not
     * yet created) never matches.
     */
    private static boolean sameId(String activeId, String otherId) {
        return !activeId.isEmpty() && activeId.equalsIgnoreCase(otherId);
    }
}

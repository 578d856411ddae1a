/*
 * Checks DoorAccountRolePresentation, the plain rules that turn a live profile into a Role, choose
 * which controls a role may see, sort server codes into member-session or administrator-session
 * failures, and detect when a change touches this phone's own member or credential. Each rule is
 * checked over every Role value or over a fixed list of codes, so both sides of each decision are
 * fixed.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.myapplication.DoorAccountRolePresentation.Role;

import org.junit.Test;

/** The role rules the screens rest on: profile to role, visible controls, session ends, self-changes. */
public class DoorAccountRolePresentationTest {

    /**
     * Only the administrator and officer flags vary between calls; the other three values are the
     * same each time.
     */
    private static DoorAttendanceStore.Profile profile(boolean administrator, boolean officer) {
        return new DoorAttendanceStore.Profile("A", "1", "D", administrator, officer);
    }

    @Test
    public void roleRules() {
        // Profile to role: administrator wins over the officer flag.
        assertEquals(Role.UNKNOWN, DoorAccountRolePresentation.roleForLiveProfile(null));
        // Both flags set still gives ADMINISTRATOR, so the administrator flag decides first.
        assertEquals(Role.ADMINISTRATOR,
                DoorAccountRolePresentation.roleForLiveProfile(profile(true, true)));
        assertEquals(Role.ATTENDANCE_OFFICER,
                DoorAccountRolePresentation.roleForLiveProfile(profile(false, true)));
        assertEquals(Role.MEMBER,
                DoorAccountRolePresentation.roleForLiveProfile(profile(false, false)));

        // Administrator controls only for administrators; the team report also for officers.
        for (Role role : Role.values()) {
            // Looping over every Role keeps the rule exact: UNKNOWN and MEMBER see neither set of
            // controls.
            assertEquals(role == Role.ADMINISTRATOR,
                    DoorAccountRolePresentation.showAdministratorControls(role));
            assertEquals(role == Role.ADMINISTRATOR || role == Role.ATTENDANCE_OFFICER,
                    DoorAccountRolePresentation.showAttendanceReaderControls(role));
        }

        // Codes that end a member session or an administrator session, and no others.
        for (String code : new String[] {
                "MEMBER_REQUIRED", "MEMBER_SESSION_REQUIRED", "MEMBER_SESSION_EXPIRED"}) {
            // MEMBER_ codes end only the member session and ADMIN_ codes only the administrator
            // session; no code counts for both.
            assertTrue(code, DoorAccountRolePresentation.isLiveRoleSessionFailure(code));
            assertFalse(code, DoorAccountRolePresentation.isAdministratorSessionFailure(code));
        }
        for (String code : new String[] {
                "ADMIN_REQUIRED", "ADMIN_SESSION_REQUIRED", "ADMIN_SESSION_EXPIRED"}) {
            assertTrue(code, DoorAccountRolePresentation.isAdministratorSessionFailure(code));
            assertFalse(code, DoorAccountRolePresentation.isLiveRoleSessionFailure(code));
        }
        // An unrelated code, the empty string and null count as neither, so a null code must not
        // throw.
        for (String code : new String[] {"LOCAL_WIFI_REQUIRED", "", null}) {
            assertFalse(DoorAccountRolePresentation.isLiveRoleSessionFailure(code));
            assertFalse(DoorAccountRolePresentation.isAdministratorSessionFailure(code));
        }
    }

    @Test
    public void selfChangesAreDetected() {
        // Demotion or disabling of this phone's own member, ids compared case-insensitively.
        assertTrue(DoorAccountRolePresentation.selfMemberLosesAdministratorAccess(
                "0A0B", "0a0b", false, true));
        // Equal ids with only one of the two flags true count as a loss; both true, or different
        // ids, do not.
        assertTrue(DoorAccountRolePresentation.selfMemberLosesAdministratorAccess(
                "0A0B", "0A0B", true, false));
        assertFalse(DoorAccountRolePresentation.selfMemberLosesAdministratorAccess(
                "0A0B", "0A0B", true, true));
        assertFalse(DoorAccountRolePresentation.selfMemberLosesAdministratorAccess(
                "0A0B", "0C0D", false, false));
        // A new member (empty id) never matches a phone without a stored member.
        assertFalse(DoorAccountRolePresentation.selfMemberLosesAdministratorAccess(
                "", "", false, false));

        // Credential ids are compared ignoring case, and two empty ids never count as revoked.
        assertTrue(DoorAccountRolePresentation.currentCredentialRevoked("ABCD", "abcd"));
        assertFalse(DoorAccountRolePresentation.currentCredentialRevoked("ABCD", "ABCE"));
        assertFalse(DoorAccountRolePresentation.currentCredentialRevoked("", ""));

        // Archiving follows the same rule: a case-insensitive match, and empty ids never match.
        assertTrue(DoorAccountRolePresentation.currentMemberArchived("0A0B", "0a0b"));
        assertFalse(DoorAccountRolePresentation.currentMemberArchived("0A0B", "0C0D"));
        assertFalse(DoorAccountRolePresentation.currentMemberArchived("", ""));
    }
}

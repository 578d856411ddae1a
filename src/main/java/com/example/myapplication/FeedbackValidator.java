/*
 * Holds the feedback form's limits and checks message length and whether another attachment fits.
 */
package com.example.myapplication;

final class FeedbackValidator {
    static final int MIN_MESSAGE_LENGTH = 1;
    static final int MAX_MESSAGE_LENGTH = 2000;
    static final int MAX_ATTACHMENTS = 3;

    private FeedbackValidator() {
    }

    static boolean isMessageValid(String message) {
        // Length counts after trimming, so null or whitespace-only input fails.
        int length = message == null ? 0 : message.trim().length();
        return length >= MIN_MESSAGE_LENGTH && length <= MAX_MESSAGE_LENGTH;
    }

    static boolean canAddAttachments(int currentCount) {
        return currentCount < MAX_ATTACHMENTS;
    }
}

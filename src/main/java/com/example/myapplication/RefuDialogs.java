/*
 * Builds and shows modal cards (a plain Dialog) and bottom sheets (BottomSheetDialog) for
 * messages, danger confirmations, text entry and single choice, and returns a handle that callers
 * use to drive the open dialog. Each show method first checks that the Activity can still show UI,
 * and returns an already-dismissed handle if it cannot. Otherwise it inflates a layout, wires the
 * buttons to a submit helper, binds cancel and dismiss listeners through bindLifecycle, and shows
 * the dialog. The handles share one lifecycle rule: isCurrent gates every UI change,
 * beginSubmission lets only one button action be claimed per stage, and bindLifecycle runs the
 * optional dismissal callback at most once and only when no button action was claimed. The submit
 * helpers lock the controls with setSubmitting(true) before calling the caller's listener, which
 * then either dismisses the handle or unlocks the controls.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Card dialogs and bottom sheets for messages, confirmations, text input and choices.
 */
public final class RefuDialogs {
    /**
     * Shared by all handles, including unavailable ones; getAndIncrement hands out 1, 2, 3 and so
     * on, so each handle created in this process gets a distinct, increasing generation number.
     */
    private static final AtomicLong NEXT_GENERATION = new AtomicLong(1L);

    /**
     * Returns the error to show for a value; submitText treats a null or blank result as valid,
     * and any other text is shown under the input and stops the submission.
     */
    public interface TextValidator {
        String validate(String value);
    }

    /**
     * Called after validation, with the controls already locked; once the listener returns
     * normally submitText does nothing more, so the listener must either dismiss the handle or
     * unlock it.
     */
    public interface TextSubmitListener {
        void onSubmit(TextInputHandle handle, String value);
    }

    /**
     * Called on confirm with the current index and its label; the sheet stays open and locked
     * until the listener dismisses it or calls setSubmitting(false), which also releases the
     * confirm claim for another tap.
     */
    public interface ChoiceSubmitListener {
        void onSelected(ChoiceHandle handle, int selectedIndex, String selectedLabel);
    }

    /**
     * Receives the card's handle, so the action itself decides whether to dismiss the card, keep
     * it locked or unlock it.
     */
    public interface CardAction {
        void onAction(CardHandle handle);
    }

    /**
     * Wraps one dialog, which is null for unavailable handles, and holds the Activity only weakly.
     * It tracks whether the handle counts as dismissed, whether a button action has been claimed,
     * and the pending action for dismissThen.
     */
    public static class Handle {
        /**
         * When the referent has been cleared, get() returns null and canShow reports false, so a
         * handle that outlives its Activity behaves as not current.
         */
        private final WeakReference<Activity> activity;
        private final Dialog dialog;
        private final long generation;

        /**
         * Set by dismissThen and consumed once by runAfterDismissAction.
         */
        private Runnable afterDismissAction;
        /**
         * The one-claim latch behind beginSubmission; resetForNextUiStage clears it.
         */
        private boolean actionStarted;
        /**
         * Once set to true it is never set back to false, so a dismissed handle stays non-current
         * even if isShowing were true again.
         */
        private boolean dismissed;

        private Handle(Activity activity, Dialog dialog) {
            this.activity = new WeakReference<>(activity);
            this.dialog = dialog;
            this.generation = NEXT_GENERATION.getAndIncrement();
        }

        /**
         * Returned when the Activity cannot show UI. With no dialog and dismissed already true,
         * isCurrent is false and every guarded method does nothing, yet callers still get a
         * non-null handle with a fresh generation.
         */
        private static Handle unavailable(Activity activity) {
            Handle handle = new Handle(activity, null);
            handle.dismissed = true;
            return handle;
        }

        public final long getGeneration() {
            return generation;
        }

        /**
         * Reflects only the dialog's own state; unlike isCurrent, it ignores the dismissed flag
         * and the Activity.
         */
        public final boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        /**
         * True while the dialog is showing, not yet dismissed, and its host Activity is neither finishing
         * nor destroyed.
         */
        public final boolean isCurrent() {
            return !dismissed && isShowing() && canShow(activity.get());
        }

        /**
         * On an already closed dialog the isShowing check skips the second dismiss and only the
         * flag is set again.
         */
        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Marking here, and not only in the dismiss listener, makes isCurrent false straight
            // away, so UI calls made right after dismiss() are ignored.
            markDismissed();
        }

        /**
         * Runs the action only if the Activity can still show UI at that moment. When the dialog
         * is already closed or was never created, the action runs at once on the calling thread.
         * Otherwise the action is stored, the dialog is dismissed and the run is posted to the
         * main looper.
         */
        public void dismissThen(Runnable action) {
            if (dialog == null || !dialog.isShowing()) {
                markDismissed();
                if (action != null && canShow(activity.get())) {
                    action.run();
                }
                return;
            }
            // The handle is not marked dismissed on this path; the dismiss listener installed by
            // bindLifecycle does that.
            afterDismissAction = action;
            dialog.dismiss();
            // The action is posted rather than run here, so it executes on a later main-loop turn,
            // after this call and the dismissal it requested have returned.
            new Handler(Looper.getMainLooper()).post(this::runAfterDismissAction);
        }

        /**
         * The first caller wins: it returns true once per UI stage and only while the handle is
         * current. For example, a confirm tap claims the action and a cancel tap right after it
         * gets false and returns early.
         */
        protected final boolean beginSubmission() {
            if (!isCurrent() || actionStarted) {
                return false;
            }
            actionStarted = true;
            return true;
        }

        /**
         * Whether an action button has already been claimed; a started action suppresses the dismissal
         * callback.
         */
        protected final boolean hasStartedAction() {
            return actionStarted;
        }

        /**
         * Allows another action to be claimed when the same dialog is reused for a new step.
         */
        protected final void resetForNextUiStage() {
            actionStarted = false;
        }

        /**
         * True only while the handle is not marked dismissed and the Activity can still show UI;
         * the dismiss listener samples it before it marks the handle dismissed.
         */
        private boolean canDeliverDismissCallback() {
            return !dismissed && canShow(activity.get());
        }

        /**
         * Gives subclasses the raw dialog so they can switch cancelability on or off while locked.
         */
        protected final Dialog dialogReference() {
            return dialog;
        }

        protected final void markDismissed() {
            dismissed = true;
        }

        /**
         * Clears the field before running, so this post runs the stored action at most once, and
         * skips it if the Activity began finishing or was destroyed while the post was queued.
         */
        private void runAfterDismissAction() {
            Runnable action = afterDismissAction;
            afterDismissAction = null;
            if (action != null && canShow(activity.get())) {
                action.run();
            }
        }
    }

    /**
     * Handle for the text-entry sheet. Its view fields are all null on an unavailable handle,
     * which is why each mutator checks isCurrent and a view before touching them.
     */
    public static final class TextInputHandle extends Handle {
        private final EditText input;
        private final TextView error;
        private final ProgressBar progress;
        private final Button cancel;
        private final Button confirm;

        /**
         * Optional observer fed by the sheet's text watcher; it is called only while the handle is
         * current.
         */
        private TextChangedListener textChangedListener;
        /**
         * Mirrors the lock applied by setSubmitting; submitText reads it to ignore a second submit
         * while the first one is in progress.
         */
        private boolean submitting;

        private TextInputHandle(
                Activity activity,
                Dialog dialog,
                EditText input,
                TextView error,
                ProgressBar progress,
                Button cancel,
                Button confirm
        ) {
            super(activity, dialog);
            this.input = input;
            this.error = error;
            this.progress = progress;
            this.cancel = cancel;
            this.confirm = confirm;
        }

        private static TextInputHandle unavailable(Activity activity) {
            TextInputHandle handle = new TextInputHandle(activity, null, null, null, null, null, null);
            handle.markDismissed();
            return handle;
        }

        /**
         * Still readable after dismissal; it returns "" on an unavailable handle.
         */
        public String getText() {
            return input == null || input.getText() == null ? "" : input.getText().toString();
        }

        public String value() {
            return getText();
        }

        /**
         * A null value becomes "" and the cursor moves to the end of the new text; the text
         * watcher then clears any error and notifies the text listener.
         */
        public void setText(String value) {
            if (!isCurrent() || input == null) {
                return;
            }
            input.setText(orEmpty(value));
            input.setSelection(input.length());
        }

        /**
         * Also unlocks the controls, so reporting a failure with setError needs no separate
         * setSubmitting(false) call; a blank message hides the error line instead of leaving empty
         * space.
         */
        public void setError(String message) {
            if (!isCurrent() || error == null) {
                return;
            }
            setSubmitting(false);
            error.setText(orEmpty(message));
            error.setVisibility(isBlank(message) ? View.GONE : View.VISIBLE);
        }

        public void clearError() {
            if (!isCurrent() || error == null) {
                return;
            }
            error.setText("");
            error.setVisibility(View.GONE);
        }

        public boolean isSubmitting() {
            return submitting;
        }

        /**
         * Locks or unlocks the input, both buttons and the progress bar together. On a bottom
         * sheet it also turns off back-press and outside-touch cancelling while locked, so the
         * user cannot close it that way during a submission.
         */
        public void setSubmitting(boolean submitting) {
            if (!isCurrent() || input == null) {
                return;
            }
            this.submitting = submitting;
            input.setEnabled(!submitting);
            cancel.setEnabled(!submitting);
            confirm.setEnabled(!submitting);
            progress.setVisibility(submitting ? View.VISIBLE : View.GONE);
            Dialog dialog = dialog();
            if (dialog instanceof BottomSheetDialog) {
                ((BottomSheetDialog) dialog).setCancelable(!submitting);
                ((BottomSheetDialog) dialog).setCanceledOnTouchOutside(!submitting);
            }
        }

        /**
         * A blank label falls back to the same default confirm text used when the sheet was built.
         */
        public void setConfirmLabel(String label) {
            if (isCurrent() && confirm != null) {
                confirm.setText(orDefault(label, "确认"));
            }
        }

        public void requestFocus() {
            if (isCurrent() && input != null) {
                input.requestFocus();
            }
        }

        /**
         * When the handle is current, the listener fires once straight away with the current text,
         * so it can set up dependent UI without waiting for an edit; passing null stops
         * notifications.
         */
        public void setOnTextChangedListener(TextChangedListener listener) {
            textChangedListener = listener;
            if (listener != null && isCurrent()) {
                listener.onTextChanged(getText());
            }
        }

        /**
         * Called from afterTextChanged, which also runs for setText calls, not only for typing.
         */
        private void notifyTextChanged() {
            if (textChangedListener != null && isCurrent()) {
                textChangedListener.onTextChanged(getText());
            }
        }

        private Dialog dialog() {
            return dialogReference();
        }
    }

    public interface TextChangedListener {
        void onTextChanged(String value);
    }

    /**
     * Handle for the single-choice sheet. labels and choiceViews are parallel lists (button i
     * shows label i) and selectedIndex points into both. configureChoice can rebuild all three on
     * the same open sheet through replaceChoice.
     */
    public static final class ChoiceHandle extends Handle {
        /**
         * Strong reference used as the context for new choice buttons whenever the list is
         * rebuilt.
         */
        private final Activity owner;
        private final TextView titleView;
        private final TextView messageView;
        private final LinearLayout choicesView;
        private final ProgressBar progress;
        private final Button cancel;
        private final Button confirm;
        /**
         * Rebuilt by each configureChoice call and cleared together with the container's child
         * views, so indexes stay aligned with labels.
         */
        private final List<Button> choiceViews = new ArrayList<>();

        /**
         * Starts empty, so the bounds checks in setSelectedIndex and getSelectedLabel reject every
         * index on an unavailable handle.
         */
        private List<String> labels = Collections.emptyList();
        private ChoiceSubmitListener onSelected;
        private boolean submitting;
        /**
         * Stays -1 until configureChoice runs; configureChoice then leaves it in range for a
         * non-empty list.
         */
        private int selectedIndex = -1;

        private ChoiceHandle(
                Activity activity,
                Dialog dialog,
                TextView titleView,
                TextView messageView,
                LinearLayout choicesView,
                ProgressBar progress,
                Button cancel,
                Button confirm
        ) {
            super(activity, dialog);
            this.owner = activity;
            this.titleView = titleView;
            this.messageView = messageView;
            this.choicesView = choicesView;
            this.progress = progress;
            this.cancel = cancel;
            this.confirm = confirm;
        }

        private static ChoiceHandle unavailable(Activity activity) {
            ChoiceHandle handle = new ChoiceHandle(activity, null, null, null, null, null, null, null);
            handle.markDismissed();
            return handle;
        }

        /**
         * Replaces the title, message, choices and listener on the sheet that is already open.
         * resetForNextUiStage releases the earlier confirm claim so the new step can be confirmed;
         * null or empty labels leave the current step untouched.
         */
        public void replaceChoice(
                String title,
                String message,
                String[] labels,
                int initialIndex,
                ChoiceSubmitListener listener,
                String primaryLabel
        ) {
            if (!isCurrent() || labels == null || labels.length == 0) {
                return;
            }
            resetForNextUiStage();
            configureChoice(title, message, Arrays.asList(labels), initialIndex, listener, primaryLabel);
        }

        /**
         * Handles a null title or message, but expects the view fields to be set; it is called
         * only from showChoice and, for current handles, from replaceChoice.
         */
        private void configureChoice(
                String title,
                String message,
                List<String> labels,
                int initialIndex,
                ChoiceSubmitListener listener,
                String primaryLabel
        ) {
            if (labels == null || labels.isEmpty()) {
                return;
            }
            // Copies the labels, so later changes to the caller's list or array do not change what
            // getSelectedLabel returns.
            this.labels = new ArrayList<>(labels);
            this.onSelected = listener;
            titleView.setText(orEmpty(title));
            setOptionalText(messageView, message);
            choicesView.removeAllViews();
            choiceViews.clear();
            for (int index = 0; index < this.labels.size(); index++) {
                // A final copy made on each pass lets each click lambda capture its own index.
                final int choiceIndex = index;
                Button choice = createChoiceButton(owner, this.labels.get(index));
                choice.setOnClickListener(view -> setSelectedIndex(choiceIndex));
                choicesView.addView(choice);
                choiceViews.add(choice);
            }
            // Out-of-range initial indexes fall back to the first choice: with three labels,
            // initialIndex 5 or -1 selects index 0, while 2 selects the third.
            selectedIndex = initialIndex >= 0 && initialIndex < this.labels.size() ? initialIndex : 0;
            // A rebuilt step always starts unlocked, even if replaceChoice was called while the
            // previous step was submitting.
            submitting = false;
            for (int index = 0; index < choiceViews.size(); index++) {
                Button choice = choiceViews.get(index);
                boolean selected = index == selectedIndex;
                choice.setSelected(selected);
                choice.setEnabled(true);
                choice.setTextColor(choice.getContext().getColor(selected ? R.color.primary : R.color.text_primary));
            }
            // Re-enables every control and makes the sheet cancelable again, undoing any lock left
            // by the previous step.
            confirm.setText(orDefault(primaryLabel, "确认"));
            confirm.setEnabled(true);
            cancel.setEnabled(true);
            progress.setVisibility(View.GONE);
            Dialog dialog = dialogReference();
            if (dialog instanceof BottomSheetDialog) {
                ((BottomSheetDialog) dialog).setCancelable(true);
                ((BottomSheetDialog) dialog).setCanceledOnTouchOutside(true);
            }
        }

        /**
         * Ignored while submitting, so the selection cannot change under the listener; only the
         * selected state and text colour are refreshed, not whether the choice buttons are
         * enabled.
         */
        public void setSelectedIndex(int index) {
            if (!isCurrent() || submitting || index < 0 || index >= labels.size()) {
                return;
            }
            selectedIndex = index;
            for (int current = 0; current < choiceViews.size(); current++) {
                Button choice = choiceViews.get(current);
                boolean selected = current == index;
                choice.setSelected(selected);
                choice.setTextColor(choice.getContext().getColor(selected ? R.color.primary : R.color.text_primary));
            }
            confirm.setEnabled(true);
        }

        /**
         * Once configured this is always 0 or more; it stays -1 only on an unavailable handle.
         */
        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Returns "" instead of throwing when no valid index is selected.
         */
        public String getSelectedLabel() {
            return selectedIndex >= 0 && selectedIndex < labels.size() ? labels.get(selectedIndex) : "";
        }

        public boolean isSubmitting() {
            return submitting;
        }

        /**
         * Unlocking also releases the confirm claim through resetForNextUiStage, so after a failed
         * attempt the user can pick again and tap confirm once more. Locking disables every choice
         * button as well as cancel and confirm.
         */
        public void setSubmitting(boolean submitting) {
            if (!isCurrent() || confirm == null) {
                return;
            }
            this.submitting = submitting;
            if (!submitting) {
                resetForNextUiStage();
            }
            for (Button choice : choiceViews) {
                choice.setEnabled(!submitting);
            }
            cancel.setEnabled(!submitting);
            confirm.setEnabled(!submitting && selectedIndex >= 0);
            progress.setVisibility(submitting ? View.VISIBLE : View.GONE);
            Dialog dialog = dialogReference();
            if (dialog instanceof BottomSheetDialog) {
                ((BottomSheetDialog) dialog).setCancelable(!submitting);
                ((BottomSheetDialog) dialog).setCanceledOnTouchOutside(!submitting);
            }
        }
    }

    /**
     * Handle for the danger cards built by showDangerCard; whether its primary button is enabled
     * also depends on a claimed action.
     */
    public static final class CardHandle extends Handle {
        private final ProgressBar progress;
        private final Button primary;
        private final Button secondary;

        private boolean submitting;

        private CardHandle(
                Activity activity,
                Dialog dialog,
                ProgressBar progress,
                Button primary,
                Button secondary
        ) {
            super(activity, dialog);
            this.progress = progress;
            this.primary = primary;
            this.secondary = secondary;
        }

        private static CardHandle unavailable(Activity activity) {
            CardHandle handle = new CardHandle(activity, null, null, null, null);
            handle.markDismissed();
            return handle;
        }

        public boolean isSubmitting() {
            return submitting;
        }

        /**
         * The primary button's enabled state is !submitting && !hasStartedAction(), so it is
         * enabled only when this call happens with no claimed action. Unlike the sheet handles, it
         * switches cancelability on any dialog, not only on bottom sheets.
         */
        public void setSubmitting(boolean submitting) {
            if (!isCurrent() || primary == null) {
                return;
            }
            this.submitting = submitting;
            primary.setEnabled(!submitting && !hasStartedAction());
            secondary.setEnabled(!submitting);
            progress.setVisibility(submitting ? View.VISIBLE : View.GONE);
            Dialog dialog = dialogReference();
            if (dialog != null) {
                dialog.setCancelable(!submitting);
                dialog.setCanceledOnTouchOutside(!submitting);
            }
        }
    }

    /**
     * Holds only static helpers and cannot be instantiated.
     */
    private RefuDialogs() {
    }

    /**
     * Non-destructive message card with an optional secondary button.
     */
    public static Handle showMessage(
            Activity activity,
            String title,
            String message,
            String positiveText,
            Runnable onPositive,
            String negativeText,
            Runnable onNegative
    ) {
        // Delegates with dangerous set to false, so the primary button keeps its layout style.
        return showCard(activity, title, message, positiveText, onPositive, negativeText, onNegative, false);
    }

    public static Handle showMessage(
            Activity activity,
            String title,
            String message,
            String positiveText,
            Runnable onPositive
    ) {
        // With no negative text, showCard hides the secondary button.
        return showMessage(activity, title, message, positiveText, onPositive, null, null);
    }

    /** Danger confirmation that dismisses the card and then runs the confirm callback. */
    public static Handle showDangerConfirmation(
            Activity activity,
            String title,
            String message,
            String confirmText,
            Runnable onConfirm
    ) {
        // Wraps the Runnable in a CardAction that dismisses the card before onConfirm runs; a
        // one-parameter lambda cannot be a Runnable, so this call resolves to the CardAction
        // overload.
        return showDangerConfirmation(activity, title, message, confirmText, handle -> {
            handle.dismiss();
            if (onConfirm != null) {
                onConfirm.run();
            }
        }, "取消", null);
    }

    /** Card-level action API; the confirm action decides when the card is dismissed. */
    public static CardHandle showDangerConfirmation(
            Activity activity,
            String title,
            String message,
            String confirmText,
            CardAction onConfirm
    ) {
        // Here the action gets the CardHandle and must dismiss or unlock it; until then
        // runDangerAction keeps the card locked.
        return showDangerConfirmation(activity, title, message, confirmText, onConfirm, "取消", null);
    }

    public static CardHandle showDangerConfirmation(
            Activity activity,
            String title,
            String message,
            String confirmText,
            CardAction onConfirm,
            String cancelText,
            CardAction onCancel
    ) {
        // Passes no dismissal callback, so closing the card by back press or an outside touch runs
        // nothing.
        return showDangerCard(activity, title, message, confirmText, onConfirm, cancelText, onCancel);
    }

    public static Handle showDangerConfirmation(
            Activity activity,
            String title,
            String message,
            String confirmText,
            Runnable onConfirm,
            String cancelText,
            Runnable onCancel
    ) {
        // Passes null as the dismissal callback.
        return showDangerConfirmation(activity, title, message, confirmText, onConfirm, cancelText, onCancel, null);
    }

    /** Same as above, with a callback for dismissal without any button action. */
    public static Handle showDangerConfirmation(
            Activity activity,
            String title,
            String message,
            String confirmText,
            Runnable onConfirm,
            String cancelText,
            Runnable onCancel,
            Runnable onDismiss
    ) {
        // Both buttons are wrapped to dismiss first and then call the caller's Runnable; onDismiss
        // is left to bindLifecycle, which runs it only for a close that no button claimed.
        return showDangerConfirmation(activity, title, message, confirmText, handle -> {
            handle.dismiss();
            if (onConfirm != null) {
                onConfirm.run();
            }
        }, cancelText, handle -> {
            handle.dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        }, onDismiss);
    }

    /**
     * Private bridge that lets the Runnable overloads pass a dismissal callback, which the public
     * CardAction overloads do not take.
     */
    private static Handle showDangerConfirmation(
            Activity activity,
            String title,
            String message,
            String confirmText,
            CardAction onConfirm,
            String cancelText,
            CardAction onCancel,
            Runnable onDismiss
    ) {
        return showDangerCard(activity, title, message, confirmText, onConfirm, cancelText, onCancel, onDismiss);
    }

    /**
     * Same as the full overload, without a dismissal callback.
     */
    public static TextInputHandle showTextInput(
            Activity activity,
            String title,
            String message,
            String hint,
            String initialValue,
            String confirmText,
            TextValidator validator,
            TextSubmitListener listener
    ) {
        return showTextInput(activity, title, message, hint, initialValue, confirmText, validator, listener, null);
    }

    /**
     * Builds the text-entry sheet. Confirm, or the keyboard's done or enter key, calls submitText,
     * which validates the text, locks the sheet and hands the value to the listener. Typing clears
     * the error and notifies the text listener. Cancel only dismisses the handle and claims no
     * action.
     */
    public static TextInputHandle showTextInput(
            Activity activity,
            String title,
            String message,
            String hint,
            String initialValue,
            String confirmText,
            TextValidator validator,
            TextSubmitListener listener,
            Runnable onDismiss
    ) {
        // With no usable Activity nothing is inflated, and the caller gets an inert handle whose
        // getText returns "".
        if (!canShow(activity)) {
            return TextInputHandle.unavailable(activity);
        }

        BottomSheetDialog dialog = new BottomSheetDialog(
                activity,
                R.style.ThemeOverlay_MyApplication_RefuBottomSheetDialog
        );
        View root = activity.getLayoutInflater().inflate(R.layout.sheet_refu_text_input, null, false);

        TextView titleView = root.findViewById(R.id.refuTextInputTitle);
        TextView messageView = root.findViewById(R.id.refuTextInputMessage);
        EditText input = root.findViewById(R.id.refuTextInputValue);
        TextView error = root.findViewById(R.id.refuTextInputError);
        ProgressBar progress = root.findViewById(R.id.refuTextInputProgress);
        Button cancel = root.findViewById(R.id.refuTextInputCancel);
        Button confirm = root.findViewById(R.id.refuTextInputConfirm);

        titleView.setText(orEmpty(title));
        setOptionalText(messageView, message);
        input.setHint(orEmpty(hint));
        input.setText(orEmpty(initialValue));
        input.setSelection(input.length());
        confirm.setText(orDefault(confirmText, "确认"));

        // The handle is created before the listeners so each lambda can capture it.
        TextInputHandle handle = new TextInputHandle(activity, dialog, input, error, progress, cancel, confirm);
        cancel.setOnClickListener(view -> handle.dismiss());
        confirm.setOnClickListener(view -> submitText(handle, validator, listener));
        // A done action or an enter key goes through performClick, so it takes the same path and
        // guards as a tap on confirm; returning true consumes the event only in those cases.
        input.setOnEditorActionListener((view, actionId, event) -> {
            boolean keyboardSubmit = actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (keyboardSubmit) {
                confirm.performClick();
            }
            return keyboardSubmit;
        });
        // Any edit, whether typed or made through setText, hides an old validation error before
        // the text listener is notified.
        input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                handle.clearError();
                handle.notifyTextChanged();
            }
        });

        dialog.setContentView(root);
        // Keeps the action buttons clear of the system bars, the keyboard and the app's bottom
        // navigation; see applyBottomSheetActionSafeArea.
        applyBottomSheetActionSafeArea(activity, root);
        // Runs once the sheet is shown: it expands the sheet and focuses the input, and the soft
        // input mode asks for the keyboard to be visible and the window to resize around it.
        dialog.setOnShowListener(ignored -> {
            expandSheet(dialog, false);
            input.requestFocus();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                );
            }
        });
        // Bound before show() so the listeners are in place for any close after showing.
        bindLifecycle(handle, dialog, onDismiss);
        dialog.show();
        return handle;
    }

    /**
     * Danger card without a dismissal callback.
     */
    private static CardHandle showDangerCard(
            Activity activity,
            String title,
            String message,
            String confirmText,
            CardAction onConfirm,
            String cancelText,
            CardAction onCancel
    ) {
        return showDangerCard(activity, title, message, confirmText, onConfirm, cancelText, onCancel, null);
    }

    /**
     * Builds a centred card with a danger-styled primary button and an always-visible secondary
     * button. The primary goes through runDangerAction, which locks the card and leaves dismissal
     * to the action. The secondary claims the action, dismisses the card, then calls onCancel with
     * the already dismissed handle.
     */
    private static CardHandle showDangerCard(
            Activity activity,
            String title,
            String message,
            String confirmText,
            CardAction onConfirm,
            String cancelText,
            CardAction onCancel,
            Runnable onDismiss
    ) {
        if (!canShow(activity)) {
            return CardHandle.unavailable(activity);
        }

        Dialog dialog = new Dialog(activity, R.style.ThemeOverlay_MyApplication_RefuDialog);
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_refu_card, null, false);
        TextView titleView = root.findViewById(R.id.refuDialogTitle);
        TextView messageView = root.findViewById(R.id.refuDialogMessage);
        ProgressBar progress = root.findViewById(R.id.refuDialogProgress);
        Button primary = root.findViewById(R.id.refuDialogPrimary);
        Button secondary = root.findViewById(R.id.refuDialogSecondary);

        titleView.setText(orEmpty(title));
        setOptionalText(messageView, message);
        primary.setText(orDefault(confirmText, "确认"));
        primary.setBackgroundResource(R.drawable.bg_danger_button);
        primary.setTextColor(activity.getColor(R.color.danger));
        secondary.setText(orDefault(cancelText, "取消"));
        secondary.setVisibility(View.VISIBLE);

        CardHandle handle = new CardHandle(activity, dialog, progress, primary, secondary);
        primary.setOnClickListener(view -> runDangerAction(handle, onConfirm));
        secondary.setOnClickListener(view -> {
            // Claiming first means a cancel tap after a confirm tap, or the other way round, is
            // ignored, and the claim also stops bindLifecycle from running onDismiss for this
            // close.
            if (!handle.beginSubmission()) {
                return;
            }
            handle.dismiss();
            if (onCancel != null) {
                onCancel.onAction(handle);
            }
        });
        dialog.setContentView(root);
        bindLifecycle(handle, dialog, onDismiss);
        dialog.show();
        // Window sizing and background are applied after show().
        configureCardWindow(activity, dialog);
        return handle;
    }

    /**
     * With a null action the card is simply dismissed; otherwise it stays open and locked until
     * the action dismisses or unlocks it.
     */
    private static void runDangerAction(CardHandle handle, CardAction action) {
        if (!handle.beginSubmission()) {
            return;
        }
        // Lock the card before the callback runs.
        handle.setSubmitting(true);
        try {
            if (action == null) {
                handle.dismiss();
            } else {
                action.onAction(handle);
            }
        } catch (RuntimeException ignored) {
            // Do not let a confirmation callback leave the modal card permanently locked.
            handle.setSubmitting(false);
            handle.resetForNextUiStage();
        }
    }

    /**
     * Array variant: a null array becomes an empty list, which the full overload turns into an
     * unavailable handle.
     */
    public static ChoiceHandle showChoice(
            Activity activity,
            String title,
            String message,
            String[] labels,
            int initialIndex,
            ChoiceSubmitListener listener,
            String confirmText
    ) {
        List<String> choiceLabels = labels == null
                ? Collections.<String>emptyList()
                : Arrays.asList(labels);
        return showChoice(activity, title, message, choiceLabels, initialIndex, listener, confirmText, null);
    }

    public static ChoiceHandle showChoice(
            Activity activity,
            String title,
            String message,
            List<String> labels,
            int initialIndex,
            ChoiceSubmitListener listener,
            String confirmText
    ) {
        // Forwards with no cancel callback.
        return showChoice(activity, title, message, labels, initialIndex, listener, confirmText, null);
    }

    public static ChoiceHandle showChoice(
            Activity activity,
            String title,
            String message,
            String[] labels,
            int initialIndex,
            ChoiceSubmitListener listener,
            String confirmText,
            Runnable onCancel
    ) {
        List<String> choiceLabels = labels == null
                ? Collections.<String>emptyList()
                : Arrays.asList(labels);
        return showChoice(activity, title, message, choiceLabels, initialIndex, listener, confirmText, onCancel);
    }

    /**
     * Builds the single-choice sheet; null or empty labels, or an Activity that cannot show UI,
     * give an unavailable handle. onCancel runs either from the cancel button or, through
     * bindLifecycle, for any other close without a claimed action. The claim made by the cancel
     * button keeps bindLifecycle from running it a second time.
     */
    public static ChoiceHandle showChoice(
            Activity activity,
            String title,
            String message,
            List<String> labels,
            int initialIndex,
            ChoiceSubmitListener listener,
            String confirmText,
            Runnable onCancel
    ) {
        if (!canShow(activity) || labels == null || labels.isEmpty()) {
            return ChoiceHandle.unavailable(activity);
        }

        BottomSheetDialog dialog = new BottomSheetDialog(
                activity,
                R.style.ThemeOverlay_MyApplication_RefuBottomSheetDialog
        );
        View root = activity.getLayoutInflater().inflate(R.layout.sheet_refu_choice, null, false);

        TextView titleView = root.findViewById(R.id.refuChoiceTitle);
        TextView messageView = root.findViewById(R.id.refuChoiceMessage);
        LinearLayout choicesView = root.findViewById(R.id.refuChoiceItems);
        ProgressBar progress = root.findViewById(R.id.refuChoiceProgress);
        Button cancel = root.findViewById(R.id.refuChoiceCancel);
        Button confirm = root.findViewById(R.id.refuChoiceConfirm);

        ChoiceHandle handle = new ChoiceHandle(
                activity,
                dialog,
                titleView,
                messageView,
                choicesView,
                progress,
                cancel,
                confirm
        );
        // Fills the title, message and buttons and selects the initial choice before the sheet is
        // shown.
        handle.configureChoice(title, message, labels, initialIndex, listener, confirmText);

        cancel.setOnClickListener(view -> {
            if (!handle.beginSubmission()) {
                return;
            }
            handle.dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        });
        // handle.onSelected is read at click time, so a listener installed later by replaceChoice
        // is the one that receives the next confirm.
        confirm.setOnClickListener(view -> submitChoice(handle, handle.onSelected));

        dialog.setContentView(root);
        applyBottomSheetActionSafeArea(activity, root);
        // Only expands the sheet; there is no focus or keyboard handling, unlike the text sheet.
        dialog.setOnShowListener(ignored -> expandSheet(dialog, false));
        bindLifecycle(handle, dialog, onCancel);
        dialog.show();
        return handle;
    }

    /**
     * Builds a message card whose two buttons both go through runCardAction; the secondary button
     * is hidden when negativeText is blank, and the primary falls back to a default label.
     */
    private static Handle showCard(
            Activity activity,
            String title,
            String message,
            String positiveText,
            Runnable onPositive,
            String negativeText,
            Runnable onNegative,
            boolean dangerous
    ) {
        if (!canShow(activity)) {
            return Handle.unavailable(activity);
        }

        Dialog dialog = new Dialog(activity, R.style.ThemeOverlay_MyApplication_RefuDialog);
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_refu_card, null, false);
        TextView titleView = root.findViewById(R.id.refuDialogTitle);
        TextView messageView = root.findViewById(R.id.refuDialogMessage);
        Button primary = root.findViewById(R.id.refuDialogPrimary);
        Button secondary = root.findViewById(R.id.refuDialogSecondary);

        titleView.setText(orEmpty(title));
        setOptionalText(messageView, message);
        primary.setText(orDefault(positiveText, "知道了"));
        if (dangerous) {
            primary.setBackgroundResource(R.drawable.bg_danger_button);
            primary.setTextColor(activity.getColor(R.color.danger));
        }
        if (isBlank(negativeText)) {
            secondary.setVisibility(View.GONE);
        } else {
            secondary.setText(negativeText);
            secondary.setVisibility(View.VISIBLE);
        }

        Handle handle = new Handle(activity, dialog);
        primary.setOnClickListener(view -> runCardAction(handle, onPositive));
        secondary.setOnClickListener(view -> runCardAction(handle, onNegative));
        dialog.setContentView(root);
        // No dismissal callback, so closing the card without a button runs neither Runnable.
        bindLifecycle(handle, dialog);
        dialog.show();
        configureCardWindow(activity, dialog);
        return handle;
    }

    /**
     * Claims the action so only the first tap runs, then dismisses; the action gets no handle, so
     * it cannot keep the card open.
     */
    private static void runCardAction(Handle handle, Runnable action) {
        if (!handle.beginSubmission()) {
            return;
        }
        // Dismiss before dispatch because an action may synchronously show another card.
        handle.dismiss();
        if (action != null) {
            action.run();
        }
    }

    /**
     * The transparent window background leaves only the inflated layout's own background visible;
     * the width comes from cardWidth and the height wraps the content.
     */
    private static void configureCardWindow(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(cardWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Unlike the card and choice paths, this does not call beginSubmission; the submitting flag
     * alone rejects a second submit. It reads the text and runs the validator. On an error it
     * shows it and stops; otherwise it locks the sheet and hands the value on.
     */
    private static void submitText(TextInputHandle handle, TextValidator validator, TextSubmitListener listener) {
        if (!handle.isCurrent() || handle.isSubmitting()) {
            return;
        }
        String value = handle.getText();
        // Example: a validator that returns "" or null lets the value through, while a non-blank
        // message becomes the visible error.
        String validationError = validator == null ? null : validator.validate(value);
        if (!isBlank(validationError)) {
            handle.setError(validationError);
            return;
        }
        handle.setSubmitting(true);
        try {
            if (listener == null) {
                handle.dismiss();
            } else {
                // The listener owns dismissal.
                listener.onSubmit(handle, value);
            }
        } catch (RuntimeException ignored) {
            // setError also unlocks the controls, so the user can edit and submit again after a
            // listener throws.
            handle.setError("操作未完成，请重试。");
        }
    }

    /**
     * Passes the index and label read at confirm time; with no listener, the sheet closes right
     * after locking.
     */
    private static void submitChoice(ChoiceHandle handle, ChoiceSubmitListener listener) {
        // The claim comes first; a second confirm tap is refused until setSubmitting(false).
        if (!handle.beginSubmission() || handle.isSubmitting() || handle.getSelectedIndex() < 0) {
            return;
        }
        handle.setSubmitting(true);
        try {
            if (listener == null) {
                handle.dismiss();
            } else {
                listener.onSelected(handle, handle.getSelectedIndex(), handle.getSelectedLabel());
            }
        } catch (RuntimeException ignored) {
            // Unlocking also releases the claim, so confirm can be tapped again.
            handle.setSubmitting(false);
        }
    }

    /**
     * Looks up the Material sheet container inside the dialog and returns quietly if it is absent.
     * setSkipCollapsed together with STATE_EXPANDED opens the sheet fully rather than at peek
     * height, and a drag down then hides it without stopping at the collapsed state.
     */
    private static void expandSheet(BottomSheetDialog dialog, boolean fullHeight) {
        FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        // A transparent container leaves the inflated layout's own background visible.
        sheet.setBackgroundColor(Color.TRANSPARENT);
        if (fullHeight) {
            sheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            sheet.requestLayout();
        }
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Captures the layout's original padding once, so each later pass adds the inset to the same
     * base rather than to padding already added. The padding is applied on each inset dispatch,
     * once after the view's pending layout through post, and then a fresh dispatch is requested.
     */
    private static void applyBottomSheetActionSafeArea(Activity activity, View root) {
        final int initialLeft = root.getPaddingLeft();
        final int initialTop = root.getPaddingTop();
        final int initialRight = root.getPaddingRight();
        final int initialBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            applyBottomSheetActionPadding(activity, view, initialLeft, initialTop, initialRight, initialBottom, insets);
            return insets;
        });
        // The posted pass uses the root's current insets and runs after pending layout, when the
        // navigation view's height can be measured instead of reading 0.
        root.post(() -> applyBottomSheetActionPadding(
                activity,
                root,
                initialLeft,
                initialTop,
                initialRight,
                initialBottom,
                ViewCompat.getRootWindowInsets(root)
        ));
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Bottom padding becomes the larger of the combined system-bar and keyboard inset and the
     * visible bottom navigation height, plus the original bottom padding. Example: with
     * initialBottom 16, a system bottom of 48 and a navigation height of 168, the result is 168 +
     * 16 = 184; with the keyboard open at 900 it is 916.
     */
    private static void applyBottomSheetActionPadding(
            Activity activity,
            View root,
            int initialLeft,
            int initialTop,
            int initialRight,
            int initialBottom,
            WindowInsetsCompat insets
    ) {
        Insets system = insets == null
                ? Insets.NONE
                : insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        // A null Activity, a missing view or a view that is not VISIBLE adds no extra padding.
        View appNavigation = activity == null ? null : activity.findViewById(R.id.bottomNavigation);
        int appActionRegionHeight = appNavigation != null
                && appNavigation.getVisibility() == View.VISIBLE
                ? appNavigation.getHeight()
                : 0;
        root.setPadding(
                initialLeft,
                initialTop,
                initialRight,
                Math.max(system.bottom, appActionRegionHeight) + initialBottom
        );
    }

    /**
     * Each choice is a full-width button, 48dp tall, with an 8dp gap below and 14dp of horizontal
     * padding; dp converts the sizes to pixels.
     */
    private static Button createChoiceButton(Activity activity, String label) {
        Button choice = new Button(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 48)
        );
        params.bottomMargin = dp(activity, 8);
        choice.setLayoutParams(params);
        choice.setBackgroundResource(R.drawable.bg_refu_choice);
        choice.setGravity(Gravity.CENTER_VERTICAL);
        choice.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        choice.setText(orEmpty(label));
        choice.setTextColor(activity.getColor(R.color.text_primary));
        choice.setTextSize(15f);
        return choice;
    }

    /**
     * Binds with no dismissal callback; the handle is still marked dismissed when the dialog
     * closes.
     */
    private static void bindLifecycle(Handle handle, Dialog dialog) {
        bindLifecycle(handle, dialog, null);
    }

    /**
     * A fresh flag for each dialog makes the callback one-shot, even though both the cancel and
     * the dismiss listener can reach it for the same close, as with a back press that cancels and
     * then dismisses.
     */
    private static void bindLifecycle(Handle handle, Dialog dialog, Runnable onDismiss) {
        AtomicBoolean dismissCallbackDelivered = new AtomicBoolean(false);
        // Cancellation and dismissal share one callback, delivered at most once.
        dialog.setOnCancelListener(ignored -> deliverDismissCallback(handle, onDismiss, dismissCallbackDelivered));
        dialog.setOnDismissListener(ignored -> {
            // Check ownership before marking the handle dismissed.
            boolean wasCurrent = handle.canDeliverDismissCallback();
            handle.markDismissed();
            // A handle already marked dismissed, for example by Handle.dismiss, or one whose
            // Activity is finishing or destroyed, gets no callback from this listener.
            if (wasCurrent) {
                deliverDismissCallback(handle, onDismiss, dismissCallbackDelivered);
            }
        });
    }

    private static void deliverDismissCallback(
            Handle handle,
            Runnable onDismiss,
            AtomicBoolean dismissCallbackDelivered
    ) {
        // Only a dismissal without a started button action runs the callback.
        if (onDismiss == null || handle == null || handle.hasStartedAction()) {
            return;
        }
        // Checks again at delivery time that the handle is not dismissed and its Activity is
        // usable; compareAndSet lets only the first caller run onDismiss.
        if (handle.canDeliverDismissCallback() && dismissCallbackDelivered.compareAndSet(false, true)) {
            onDismiss.run();
        }
    }

    /**
     * Blank text hides the view entirely, so no empty line takes up space.
     */
    private static void setOptionalText(TextView view, String value) {
        boolean visible = !isBlank(value);
        view.setText(visible ? value : "");
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Gate for every show method, for isCurrent and for deferred actions: a null, finishing or
     * destroyed Activity gets no new dialog and no callbacks.
     */
    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Screen width minus 20dp on each side, clamped to between 280dp and 392dp. Example at density
     * 2 on a 1080px screen: margins 80, available 1000, bounds 560 and 784, result 784. On a 600px
     * screen the available 520 is raised to 560.
     */
    private static int cardWidth(Activity activity) {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        int availableWithMargins = screen - dp(activity, 40);
        return Math.min(dp(activity, 392), Math.max(dp(activity, 280), availableWithMargins));
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.75 is 38.5, which rounds to 39.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Whitespace-only text counts as blank, so "  " hides optional text and falls back to default
     * labels.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Example: orDefault("  ", fallback) returns fallback, while orDefault(" Save ", fallback)
     * keeps " Save " with its spaces.
     */
    private static String orDefault(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /**
     * Empty beforeTextChanged and onTextChanged bodies leave only afterTextChanged abstract for
     * anonymous watchers to implement.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }
}

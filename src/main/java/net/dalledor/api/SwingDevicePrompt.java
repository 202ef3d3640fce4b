/*
 * Implements the device-authorisation prompt as a non-modal Swing dialog showing the user code, a
 * live expiry countdown and buttons to open the completion URI, copy the code or cancel. show may
 * be called again for a reissued code; the first call builds the dialog and starts a one-second
 * timer that re-renders the text from the stored fields and the injected clock. Dialog fields are
 * touched inside onEdt, while the cancellation flag is atomic so cancelled() can be read from any
 * thread. Cancelling or closing stops the timer and disposes the dialog.
 */
package net.dalledor.api;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Shows the confirmation code and both completion entry points. */
final class SwingDevicePrompt implements DeviceAuthorization.Prompt {
    static final String TITLE = "BUYER ASSIST｜このパソコンの承認";
    static final String OPEN = "ブラウザで承認ページを開く";
    static final String COPY = "承認コードをコピー";
    static final String CANCEL = "承認をやめる";

    /**
     * Once set it is never cleared, so later show calls on the same instance do nothing.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Must share a time base with the expiresAtNanos passed to show; the default is
     * System.nanoTime.
     */
    private final LongSupplier clock;
    private JDialog dialog;
    private JLabel text;
    private JButton copy;
    private Timer timer;
    /**
     * complete is what the browser button opens; plain is only printed in the text for someone
     * entering the code by hand.
     */
    private URI complete;
    private URI plain;
    private String userCode;
    private long expiresAtNanos;
    private boolean reissued;

    SwingDevicePrompt() {
        this(System::nanoTime);
    }

    /** Takes the clock used for the countdown. */
    SwingDevicePrompt(LongSupplier clock) {
        this.clock = clock;
    }

    /** Builds the HTML instruction text shown in the dialog. */
    static String message(URI plainUri, String userCode, long secondsRemaining, boolean reissued) {
        return "<html><div style='width: 640px'>"
                + "このパソコンでツールを使うには、最初に 1 回だけ承認が必要です。<br><br>"
                + "承認コード<br><font face='Monospaced' style='font-size: 32pt'><b>"
                + escape(userCode) + "</b></font><br>"
                + "有効期限: あと " + formatRemaining(secondsRemaining) + "<br><br>"
                + (reissued ? "新しいコードに変わりました。前のコードはもう使えません<br><br>" : "")
                + "■ ご自身が契約者の場合<br>"
                + "［ブラウザで承認ページを開く］を押し、BUYER ASSIST のマイページにログインして"
                + "［この端末を承認する］を押してください。<br><br>"
                + "■ 外注先の方など、ご自身でログインできない場合<br>"
                + "上の承認コードを契約者の方に伝えて、承認を頼んでください。<br>"
                + "契約者の方は " + escape(plainUri.toString()) + " を開き、"
                + "マイページにログインしてコードを入力します。<br><br>"
                + "承認されると、この画面は自動で閉じて作業が始まります。<br>"
                + "有効期限が切れたら新しいコードに自動で替わります。前のコードは使えなくなります。"
                + "</div></html>";
    }

    /** Renders the device-code countdown as minutes:seconds. */
    static String formatRemaining(long secondsRemaining) {
        long seconds = Math.max(0, secondsRemaining);
        // Example: 125 seconds gives 02:05 and negative inputs give 00:00; minutes are not capped.
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Computes display seconds while treating any non-positive monotonic difference as expired. */
    static long remainingSeconds(long expiresAtNanos, long nowNanos) {
        long remaining = expiresAtNanos - nowNanos;
        // Rounds up to whole seconds so 00:00 appears only once expired: 1 ns left shows 1,
        // exactly 1_000_000_000 shows 1, and 1_000_000_001 shows 2.
        return remaining <= 0 ? 0 : 1 + (remaining - 1) / 1_000_000_000L;
    }

    /**
     * Escapes the user code and URI before they go into the HTML label, so markup characters show
     * as text.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void show(URI completeUri, URI plainUri, String userCode, long expiresAtNanos, boolean reissued) {
        // Without a display no code can be shown, so it fails as UNAUTHENTICATED before touching
        // Swing.
        if (GraphicsEnvironment.isHeadless()) {
            throw new ApiException(ApiException.Result.UNAUTHENTICATED);
        }
        onEdt(() -> {
            // A cancel that happened before this runs keeps the dialog from reappearing.
            if (cancelled.get()) {
                return;
            }
            this.complete = completeUri;
            this.plain = plainUri;
            this.userCode = userCode;
            this.expiresAtNanos = expiresAtNanos;
            this.reissued = reissued;

            if (dialog == null) {
                createDialog();
            }
            // Resets the copy button label, which may still say the previous code was copied.
            copy.setText(COPY);
            updateMessage();
            // Later calls only refresh the text; placing, showing and starting the timer happen
            // once per dialog.
            if (!dialog.isVisible()) {
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                timer.start();
            }
        });
    }

    private void createDialog() {
        text = new JLabel();
        text.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        JButton open = new JButton(OPEN);
        open.addActionListener(event -> openBrowser());
        copy = new JButton(COPY);
        copy.addActionListener(event -> {
            // userCode is read when the listener runs, so the code current at click time is
            // copied.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(userCode), null);
            copy.setText("コピーしました");
        });
        JButton cancel = new JButton(CANCEL);
        cancel.addActionListener(event -> cancel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(open);
        buttons.add(copy);
        buttons.add(cancel);
        // Non-modal with no owner, so setVisible returns without blocking the calling thread.
        dialog = new JDialog((Frame) null, TITLE, false);
        dialog.add(text, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(open);
        // The window close button is routed to cancel through the listener below instead of hiding
        // the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                cancel();
            }

        });
        // Created but not started here; show starts it when it first makes the dialog visible.
        timer = new Timer(1000, event -> updateMessage());
    }

    private void updateMessage() {
        text.setText(message(plain, userCode, remainingSeconds(expiresAtNanos, clock.getAsLong()), reissued));
        // pack resizes the dialog when the text length changes, such as when the reissued notice
        // appears.
        dialog.pack();
    }

    private void openBrowser() {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(complete);
            }
        } catch (Exception ignored) {
            // The visible device code and plain URL remain available.
        }
    }

    /** Both the cancel button and closing the window cancel the authorisation wait. */
    private void cancel() {
        cancelled.set(true);
        dispose();
    }

    /**
     * The null checks let close run after cancel or before any dialog exists.
     */
    private void dispose() {
        if (timer != null) {
            timer.stop();
        }
        if (dialog != null) {
            dialog.dispose();
        }
        dialog = null;
    }

    @Override
    public boolean cancelled() {
        return cancelled.get();
    }

    @Override
    public void close() {
        onEdt(this::dispose);
    }

    /** Runs dialog mutations synchronously so callbacks observe a complete visual state. */
    static void onEdt(Runnable command) {
        // On the Swing thread the command runs directly, where invokeAndWait would throw.
        if (SwingUtilities.isEventDispatchThread()) {
            command.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(command);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(ApiException.Result.CANCELLED);
        } catch (InvocationTargetException e) {
            throw Json.invalid();
        }
    }
}

/*
 * start() copies a version reply into a temporary folder that GameServer serves over plain HTTP,
 * puts that file's URL in the upgrade.link system property, launches the launcher activity, then
 * pumps the main looper through settle until the splash finishes or a dialog or toast shows. It
 * then reports the splash views, the showing dialog and its visible buttons, the latest toast, and
 * the next started intent with its extras. For an intent naming a component, openGame builds that
 * activity and loadedUrl reads the URL its WebView last loaded.
 */
package com.jalmezo.navigation.age;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android starts it, with Robolectric as its host, against the game-server
 * stand-in serving the file that -Dversion.json names as the version reply, and prints what a
 * user sees once it settles. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File root = Files.createTempDirectory("game-server").toFile();
        // The default path is relative to the working directory, and the copy is named
        // version.php, so the served URL ends in version.php.
        Files.copy(Paths.get(System.getProperty("version.json", "stubs/version.json")), new File(root, "version.php").toPath());
        // A null keystore gives plain HTTP on a port the system picks, so the address is only
        // known through server.url.
        GameServer server = new GameServer(root, null, null);
        // This is set before launch so that the property already holds the local URL while the
        // activity starts.
        System.setProperty("upgrade.link", server.url("version.php"));
        SplashActivity splash = launch();
        // The result of settle is ignored, so after 5 s the report is printed with whatever state
        // the app has reached.
        settle(() -> splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                || ShadowToast.getLatestToast() != null);
        StringBuilder out = new StringBuilder("\nSplashActivity");
        out.append(splash.isFinishing() ? " (finished)" : "").append("\n  progressBar: ")
                .append(splash.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                .append("\n  loadingTip: ").append(((TextView) splash.findViewById(R.id.loadingTip)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can be one that was already dismissed, so only a dialog that is still
        // showing is printed.
        if (dialog != null && dialog.isShowing()) {
            out.append("\nDialog: ").append(shadowOf(dialog).getTitle()).append("\n  ").append(shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // AlertDialog hides a button that was given no text, so only the buttons the
                // dialog set are listed.
                if (button.getVisibility() == View.VISIBLE) {
                    out.append("\n  [").append(button.getText()).append("]");
                }
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
        }
        // This peeks and does not consume, so the intent stays queued for the reads below.
        Intent started = shadowOf(splash).peekNextStartedActivity();
        if (started != null) {
            out.append("\nStarted: ").append(started.getComponent() != null ? started.getComponent().getShortClassName() : started);
            // getExtras is null when the intent carries no extras, so the empty set skips the
            // loop.
            for (String key : started.getExtras() == null ? Collections.<String>emptySet() : started.getExtras().keySet()) {
                out.append("\n  ").append(key).append(" = ").append(started.getExtras().get(key));
            }
            // openGame loads the class by its component name, so an implicit intent is reported
            // but not opened.
            if (started.getComponent() != null) {
                out.append("\n  WebView loaded: ").append(loadedUrl(openGame(started)));
            }
        }
        System.out.println(out.append("\n"));
        server.stop();
    }

    /** Launches the app's launcher activity, as the home screen does. */
    static SplashActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for 5 s at most; gives the condition. */
    public static boolean settle(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper, tests the condition, then sleeps 20 ms, which gives at most
        // about 250 rounds in 5 s.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling runs the tasks queued on the main looper, including those posted from
            // background threads since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Opens the game screen that the intent names. */
    @SuppressWarnings("unchecked")
    static Activity openGame(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String loadedUrl(Activity game) {
        // The WebView must be the first child of the content view, or the cast throws
        // ClassCastException.
        WebView webView = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }
}

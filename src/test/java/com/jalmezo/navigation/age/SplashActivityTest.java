/*
 * Tests the splash's start-up against a stub server that serves version.php and the update package
 * from a temporary folder. Each launch writes the reply, resets the dialog and toast shadows,
 * starts the splash through StartApp and waits for what it starts or shows. The reply's runtime
 * picks the game screen, failures keep the splash or fall back to the last saved reply, and a
 * reply with apkVerCode 2 instead of 1 brings the update dialog, then a web page, the store or a
 * download checked against the app's signature.
 */
package com.jalmezo.navigation.age;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Arbitrary bytes; the signature check is faked through the package manager shadow, so the
     * content never has to be a real package.
     */
    private static final byte[] APK = "not really an apk".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(folder.getRoot(), null, null);
        // The splash takes its version url from this system property, here pointed at the stub.
        System.setProperty("upgrade.link", server.url("version.php"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a version reply with the game url and the update fields; apkVerCode 1 with no force,
     * mode, url or content is the plain reply.
     */
    private static String reply(String runtime, int apkVerCode, int force, String mode, String url, String content) {
        return String.format("{\"gameurl\":\"https://game.example/play\",\"runtime\":\"%s\",\"apkVerCode\":%d,"
                + "\"apkForceUpdate\":%d,\"apkUpdateMode\":\"%s\",\"apkUpdateUrl\":\"%s\",\"apkUpdateContent\":\"%s\"}",
                runtime, apkVerCode, force, mode, url, content);
    }

    private static String reply(String runtime) {
        return reply(runtime, 1, 0, "", "", "");
    }

    private static String update(int force, String mode, String url, String content) {
        return reply("online", 2, force, mode, url, content);
    }

    private SplashActivity launch(String reply) throws Exception {
        Files.write(new File(folder.getRoot(), "version.php").toPath(), reply.getBytes());
        // Reset so the checks below see only this launch's dialogs and toasts.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        return StartApp.launch();
    }

    private static Intent started(SplashActivity splash) throws Exception {
        // settle waits for the condition and reports whether it held; peek leaves the intent for
        // getNextStartedActivity to take.
        assertTrue(StartApp.settle(() -> shadowOf(splash).peekNextStartedActivity() != null));
        return shadowOf(splash).getNextStartedActivity();
    }

    private static AlertDialog dialog() throws Exception {
        assertTrue(StartApp.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so work queued by the click runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches on an update reply and presses UPDATE. */
    private SplashActivity pressUpdate(String mode, String url) throws Exception {
        SplashActivity splash = launch(update(0, mode, url, ""));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        return splash;
    }

    @Test
    public void onlineReplyOpensTheGameScreen() throws Exception {
        SplashActivity splash = launch(reply("online"));
        Intent game = started(splash);
        assertEquals(OLRuntimeActivity.class.getName(), game.getComponent().getClassName());
        // preloadPath points at games/ under the app's files dir, trailing slash included.
        assertEquals(app.getFilesDir() + "/games/", game.getStringExtra("preloadPath"));
        assertEquals("online", JsonUtils.fromJson(game.getStringExtra("upgradeInfo"), UpgradeInfo.class).getRuntime());
        // The splash finishes after starting the game, and the online screen loads the reply's
        // game url.
        assertTrue(splash.isFinishing());
        assertEquals("https://game.example/play", StartApp.loadedUrl(StartApp.openGame(game)));
    }

    @Test
    public void hybridReplyOpensThePreloadedPageWhenItIsThere() throws Exception {
        Intent game = started(launch(reply("hybrid")));
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("https://game.example/play", StartApp.loadedUrl(StartApp.openGame(game)));

        File index = new File(game.getStringExtra("preloadPath"), "index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html></html>".getBytes());
        assertEquals("file://" + index.getPath(), StartApp.loadedUrl(StartApp.openGame(game)));
    }

    @Test
    public void repliesThatLeadNowhereKeepTheSplash() throws Exception {
        SplashActivity local = launch(reply("local"));
        // A "local" runtime saves the reply but starts nothing and leaves the splash open.
        assertTrue(StartApp.settle(() -> SPUtil.getUpgradeInfo(app) != null));
        assertNull(shadowOf(local).getNextStartedActivity());
        assertFalse(local.isFinishing());

        // An err reply shows errmsg as a toast and keeps the splash.
        SplashActivity failed = launch("{\"err\":1,\"errmsg\":\"Server busy\",\"runtime\":\"\"}");
        assertTrue(StartApp.settle(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing());

        SplashActivity garbled = launch("<html>busy</html>");
        // A body that is not JSON is only logged, under an event id starting 310002, with no toast
        // and no new screen.
        assertTrue(StartApp.settle(() -> ShadowLog.getLogsForTag("DHLogger").stream()
                .anyMatch(line -> line.msg.startsWith("310002"))));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(garbled).getNextStartedActivity());
    }

    @Test
    public void unreachableServerFallsBackToTheLastGoodReply() throws Exception {
        // With the server down the splash shows a failure dialog naming the exception, and its
        // button finishes the splash.
        server.stop();
        SplashActivity splash = launch(reply("hybrid"));
        AlertDialog failed = dialog();
        assertTrue(shadowOf(failed).getMessage().toString().contains("ConnectException"));
        click(failed, AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());

        server = new GameServer(folder.getRoot(), null, null);
        System.setProperty("upgrade.link", server.url("version.php"));
        // A good hybrid launch saves its reply; with the server down again, the next launch uses
        // that saved hybrid reply rather than the online one now in the folder, so the hybrid
        // screen opens.
        started(launch(reply("hybrid")));
        server.stop();
        Intent game = started(launch(reply("online")));
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void updateDialogOffersCancelUnlessForced() throws Exception {
        // An optional update shows its title, the reply's content and an UPDATE button; the
        // neutral button or cancelling the dialog goes on to the game.
        SplashActivity splash = launch(update(0, "openurl", "https://game.example/age.apk", "Faster ships"));
        AlertDialog dialog = dialog();
        assertEquals("New Version Available", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster ships", shadowOf(dialog).getMessage().toString());
        assertEquals("UPDATE", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(OLRuntimeActivity.class.getName(), started(splash).getComponent().getClassName());

        splash = launch(update(0, "openurl", "https://game.example/age.apk", ""));
        dialog = dialog();
        // An empty content gives a default message starting "Good news!".
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Good news!"));
        dialog.cancel();
        assertEquals(OLRuntimeActivity.class.getName(), started(splash).getComponent().getClassName());

        // apkForceUpdate 1 hides the neutral button and makes the dialog not cancelable.
        launch(update(1, "openurl", "https://game.example/age.apk", ""));
        dialog = dialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * Registers a fake activity that takes VIEW intents with the scheme, so such intents resolve
     * to it.
     */
    private void installViewer(String pkg, String scheme) throws Exception {
        ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void updateOpensThePageOrTheStore() throws Exception {
        installViewer("com.example.browser", "https");
        // openurl views the update url in whatever handles https.
        Intent page = started(pressUpdate("openurl", "https://game.example/age.apk"));
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://game.example/age.apk", page.getDataString());

        // openappdetail with no market: handler opens the store's web page for the package; once
        // one is installed it opens the market: url aimed at that handler's package.
        page = started(pressUpdate("openappdetail", "com.jalmezo.navigation.age"));
        assertEquals("https://play.google.com/store/apps/details?id=com.jalmezo.navigation.age", page.getDataString());

        installViewer("com.android.vending", "market");
        Intent store = started(pressUpdate("openappdetail", "com.jalmezo.navigation.age"));
        assertEquals("market://details?id=com.jalmezo.navigation.age", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    private File downloadTarget(Signature archiveSigner) {
        // The app's own signature; downloadTarget sets the archive's signer, so the same signature
        // passes the check and any other fails it.
        Signature[] ours = {new Signature("0a0b")};
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = ours;
        // The update is saved as age.apk in the public Downloads folder, and the shadow answers
        // archive info for that path.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "age.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {archiveSigner};
        shadowOf(pm).setPackageArchiveInfo(target.getPath(), archive);
        return target;
    }

    @Test
    public void downloadInstallsOnlyAPackageSignedLikeTheApp() throws Exception {
        Files.write(new File(folder.getRoot(), "age.apk").toPath(), APK);
        File target = downloadTarget(new Signature("0a0b"));
        // While downloading, the splash shows the progress bar and the updating tip.
        SplashActivity splash = pressUpdate("downloadapk", server.url("age.apk"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        assertEquals(app.getString(R.string.game_updating_tip), ((TextView) splash.findViewById(R.id.loadingTip)).getText().toString());
        // A matching download opens the installer with a content uri and read permission, finishes
        // the splash and leaves the served bytes in the target.
        Intent install = started(splash);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(splash.isFinishing());
        assertArrayEquals(APK, Files.readAllBytes(target.toPath()));

        target.delete();
        // With a different signer the toast reports failed verification, the file is deleted and
        // nothing is started.
        downloadTarget(new Signature("0c0d"));
        splash = pressUpdate("downloadapk", server.url("age.apk"));
        assertTrue(StartApp.settle(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Update package verification failed", ShadowToast.getTextOfLatestToast());
        assertFalse(target.exists());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void downloadFailureInstallsAFinishedFileOrShowsTheError() throws Exception {
        Files.write(new File(folder.getRoot(), "age.apk").toPath(), APK);
        File target = downloadTarget(new Signature("0a0b"));
        target.getParentFile().mkdirs();
        byte[] finished = "NOT REALLY AN APK".getBytes();
        // With a file already at the target, the installer is opened and the file keeps its own
        // bytes, not the served ones.
        Files.write(target.toPath(), finished);
        Intent install = started(pressUpdate("downloadapk", server.url("age.apk")));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(finished, Files.readAllBytes(target.toPath()));

        // A package missing on the server shows a dialog with the HTTP reason and code, Not
        // Found(404), and keeps the splash open.
        SplashActivity splash = pressUpdate("downloadapk", server.url("missing.apk"));
        assertTrue(StartApp.settle(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("Not Found(404)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(splash.isFinishing());
    }
}

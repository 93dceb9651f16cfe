/*
 * Tests the shared game screen through OLRuntimeActivity: SDK setup on creation, the restart path
 * and the DH log helpers. openScreen builds the screen with an upgradeInfo extra holding only a
 * game url, which the screen parses in onCreate.
 */
package com.jalmezo.navigation.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.dh.framework.manager.CacheManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static OLRuntimeActivity openScreen() {
        Intent intent = new Intent().putExtra("upgradeInfo", "{\"gameurl\":\"https://game.example/play\"}");
        return Robolectric.buildActivity(OLRuntimeActivity.class, intent).setup().get();
    }

    @Test
    public void creatingAScreenInitialisesTheSdkOnce() {
        openScreen();
        // 1001 comes from the shipped config copied at creation; a changed stored value surviving
        // a second screen shows the copy is not redone for the same application, as
        // DHSDKHelper.onCreate compares the application context.
        assertEquals("1001", CacheManager.getString("dh_appId"));
        RuntimeEnvironment.getApplication().getSharedPreferences("dh_sdk_setting", Context.MODE_PRIVATE)
                .edit().putString("dh_appId", "2002").commit();
        openScreen();
        assertEquals("2002", CacheManager.getString("dh_appId"));
    }

    @Test
    public void restartAppStartsTheSplashInANewTaskAndEndsTheProcess() {
        OLRuntimeActivity screen = openScreen();
        // restartApp must start the splash in a new task and kill this process.
        screen.restartApp();
        Intent splash = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void dhLogsCarryTheEventIdAndItsLastPart() {
        OLRuntimeActivity screen = openScreen();
        ShadowLog.clear();
        // With one argument the part after the last "::" becomes "log"; a second argument becomes
        // sub_event_id for dhDLog but the log text for dhELog. Each line is the event id, 401 and
        // the JSON.
        screen.dhDLog("110000::GAME_CLIENT_LAUNCH");
        screen.dhDLog("Main::Login", "7");
        screen.dhELog("310001::CONNECT_FAILED", "timeout(0)");
        screen.dhELog("Main::Fail");
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("DHLogger");
        assertEquals("110000::GAME_CLIENT_LAUNCH 401 {\"log\":\"GAME_CLIENT_LAUNCH\"}", lines.get(0).msg);
        assertEquals("Main::Login 401 {\"sub_event_id\":\"7\",\"log\":\"Login\"}", lines.get(1).msg);
        assertEquals("310001::CONNECT_FAILED 401 {\"log\":\"timeout(0)\"}", lines.get(2).msg);
        // dhELog writes at error level.
        assertEquals(Log.ERROR, lines.get(2).type);
        assertEquals("Main::Fail 401 {\"log\":\"Fail\"}", lines.get(3).msg);
    }
}

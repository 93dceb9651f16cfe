/*
 * Tests the game log handler against a local stub server. Each test builds a handler from a
 * DHInitEntity holding the test activity, a log url, a config JSON and a fixed base JSON, calls
 * log, then polls the server's recorded requests for the POSTs it should have made. POST bodies
 * are JSON arrays of log objects, which posted flattens in arrival order. The cases cover merged
 * fields, account data kept between logs, pay counting, fields dropped per log type, logs that
 * send nothing, the dev_test path, the offline file and the ping report.
 */
package com.dh.log.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dh.log.base.info.DHInitEntity;
import com.dh.log.base.util.DHUtils;

import gameserver.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DHGameHandlerTest {

    /**
     * Device fields each log starts from; the field-dropping test checks that some log types leave
     * parts of them out.
     */
    private static final String BASE = "{\"dev_brand\":\"Pixel\",\"pkg_name\":\"com.jalmezo.navigation.age\","
            + "\"dev_os_custom\":\"15\",\"user_ip\":\"10.0.0.1\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Serves and records requests under the temporary folder; with no keystore it speaks plain
        // http, which the https test depends on.
        server = new GameServer(folder.getRoot(), null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DHGameHandler handler(String url, String config) {
        DHGameHandler handler = new DHGameHandler();
        // The default handler gets an empty config string; the dev_test and ping cases pass JSON
        // here instead.
        handler.setEntity(new DHInitEntity(activity, url, config, BASE));
        return handler;
    }

    private DHGameHandler handler() {
        return handler(server.url("log/"), "");
    }

    /** Waits for count POSTs to the path and gives each one's objects. */
    private List<JSONObject> posted(String path, int count) throws Exception {
        // Recorded lines hold the method, the path, a space and the body, so the trailing space
        // makes "log/" not match "log/dev_test/" or "log/ping_ip_list/".
        String prefix = "POST /" + path + " ";
        List<JSONObject> logs = new ArrayList<JSONObject>();
        // Polls every 20 ms for up to 10 s, rebuilding the list on each pass because it rereads
        // every recorded request; on timeout it returns what it has, so callers check the size or
        // fail on the index.
        for (long end = System.currentTimeMillis() + 10000; logs.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            logs.clear();
            for (String line : server.requests()) {
                if (line.startsWith(prefix)) {
                    // One POST may carry several logs in its array.
                    JSONArray array = new JSONArray(line.substring(prefix.length()));
                    for (int i = 0; i < array.length(); i++) {
                        logs.add(array.getJSONObject(i));
                    }
                }
            }
        }
        return logs;
    }

    @Test
    public void logPostsTheBaseAndDataFieldsWithItsStamps() throws Exception {
        handler().log("login", "101", "{\"zid\":\"3\",\"level\":\"12\"}");
        JSONObject log = posted("log/", 1).get(0);
        assertEquals("Pixel", log.getString("dev_brand"));
        assertEquals("12", log.getString("level"));
        assertEquals("login", log.getString("log_type"));
        // client_time is local date-time text, timestamp is whole seconds (ten digits), and both
        // ids are 32 random letters and digits.
        assertTrue(log.getString("client_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(log.getString("timestamp").matches("\\d{10}"));
        assertTrue(log.getString("session_id").matches("[A-Za-z0-9]{32}"));
        assertTrue(log.getString("record_id").matches("[A-Za-z0-9]{32}"));
    }

    @Test
    public void roleNameIsEncodedAndTheAccountIsKeptForLaterLogs() throws Exception {
        DHGameHandler handler = handler();
        handler.log("create_char", "101", "{\"role_name\":\"Hero\",\"zid\":\"9\",\"account_id\":\"42\","
                + "\"account_name\":\"kim\",\"account_type\":\"1\"}");
        handler.log("logout", "101", "{\"zid\":\"9\"}");
        List<JSONObject> logs = posted("log/", 2);
        // The role name must arrive in this encoded form, not as sent; the account fields given
        // with create_char must reappear on the later logout, which did not carry them.
        assertEquals("SGVybw==", logs.get(0).getString("role_name"));
        assertEquals("42", logs.get(1).getString("account_id"));
        assertEquals("kim", logs.get(1).getString("account_name"));
        assertEquals("1", logs.get(1).getString("account_type"));
    }

    @Test
    public void payCountsUpFromOnePayToTheNext() throws Exception {
        DHGameHandler handler = handler();
        handler.log("pay", "101", "{\"amount\":\"600\"}");
        handler.log("pay", "101", "{\"amount\":\"300\"}");
        List<JSONObject> logs = posted("log/", 2);
        // pay_cnt_all counts this handler's pay logs from 1, and each pay log gets currency_unit
        // 100.
        assertEquals("1", logs.get(0).getString("pay_cnt_all"));
        assertEquals("2", logs.get(1).getString("pay_cnt_all"));
        assertEquals("100", logs.get(1).getString("currency_unit"));
    }

    @Test
    public void eachLogTypeDropsItsListedFields() throws Exception {
        DHGameHandler handler = handler();
        handler.log("gmoney", "101", "{\"gold\":\"5\"}");
        handler.log("login", "101", "{\"gold\":\"5\"}");
        List<JSONObject> logs = posted("log/", 2);
        // gmoney drops the brand, package name and ip, while login keeps the brand but drops the
        // os custom field and the ip.
        assertFalse(logs.get(0).has("dev_brand"));
        assertFalse(logs.get(0).has("pkg_name"));
        assertFalse(logs.get(0).has("user_ip"));
        assertEquals("Pixel", logs.get(1).getString("dev_brand"));
        assertFalse(logs.get(1).has("dev_os_custom"));
        assertFalse(logs.get(1).has("user_ip"));
    }

    @Test
    public void uplinkLogsEmptyUrlsAndBadDataSendNothing() throws Exception {
        // None of these three may reach the server: an ups_delay log, an empty url and a body that
        // is not JSON; the bad body is only logged, under event 000000 with 401 and the raw text
        // as "log".
        handler().log("ups_delay", "101", "{\"delay\":\"30\"}");
        handler("", "").log("login", "101", "{\"zid\":\"1\"}");
        handler().log("login", "101", "not json");
        assertTrue(ShadowLog.getLogsForTag("DHLogger").stream()
                .anyMatch(line -> line.msg.equals("000000::SDK_CLIENT_TRACK_POST 401 {\"log\":\"not json\"}")));
        // posted stops at the first log it sees, so the size check shows only the logout had got
        // through by then.
        handler().log("logout", "101", "{\"zid\":\"1\"}");
        List<JSONObject> logs = posted("log/", 1);
        assertEquals(1, logs.size());
        assertEquals("logout", logs.get(0).getString("log_type"));
    }

    @Test
    public void devTestSendsToTheTestPath() throws Exception {
        // A dev_test status of "true" in the config adds dev_test/ to the log url's path.
        handler(server.url("log/"), "{\"dev_test\":{\"status\":\"true\"}}").log("login", "101", "{\"zid\":\"1\"}");
        assertEquals("login", posted("log/dev_test/", 1).get(0).getString("log_type"));
    }

    @Test
    public void failedHttpsPostsNeverFallBackToHttpAndAreKeptForTheNextStart() throws Exception {
        // https to the plain http server cannot complete, so the log must land in the local file
        // and the server must see no request at all, not a retry over http.
        DHGameHandler offline = handler(server.url("log/").replace("http:", "https:"), "");
        offline.log("logout", "101", "{\"zid\":\"2\"}");
        String localFile = offline.getLocalFilePath();
        // Each TLS attempt on the plain server waits out the 5 s read timeout.
        for (long end = System.currentTimeMillis() + 40000; DHUtils.readFile(localFile).isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertEquals(1, DHUtils.readFile(localFile).size());
        assertTrue(server.requests().isEmpty());

        // The next handler that posts successfully sends its own log and then the saved one, in
        // that order, and leaves the file empty.
        handler().log("login", "101", "{\"zid\":\"3\"}");
        List<JSONObject> logs = posted("log/", 2);
        assertEquals("3", logs.get(0).getString("zid"));
        assertEquals("2", logs.get(1).getString("zid"));
        assertEquals(0, DHUtils.readFile(localFile).size());
    }

    @Test
    public void pingReportPostsTheAverageOfEachIpEveryTimeInterval() throws Exception {
        // One target ip with its alias, and a time_interval of 1.
        String config = "{\"ping_ip_list\":{\"iplist\":[{\"ip\":\"127.0.0.1\",\"alias\":\"local\"}],\"time_interval\":\"1\"}}";
        handler(server.url("log/"), config).log("login", "101", "{\"zid\":\"1\"}");
        // Waiting for the login post first means the handler has started before the clock is
        // moved.
        posted("log/", 1);
        // Advances Robolectric's clock by 60 s on the main looper so the scheduled ping work comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject report = posted("log/ping_ip_list/", 1).get(0);
        assertEquals("comm_delay", report.getString("log_type"));
        assertEquals("127.0.0.1", report.getString("p_ip"));
        assertEquals("local", report.getString("p_alias"));
        // p_server is expected as a decimal number, and the report also carries the base device
        // fields.
        assertTrue(report.getString("p_server").matches("\\d+\\.\\d+"));
        assertEquals("Pixel", report.getString("dev_brand"));
    }
}

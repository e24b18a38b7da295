/*
 * Runs MainActivity's approval dialog against a live MQTT broker and checks, through a second
 * client subscribed to the test's topics, what each gate button publishes. Each test writes a hub
 * and its devices into the database, submits a visit so the dialog appears, then presses buttons
 * in the dialog's list. After each press it polls the recorded messages until they arrive or a
 * timeout passes. Topics, database keys and client ids all carry a random per-test suffix so runs
 * do not see each other's data.
 */
package com.cysarel.appsecurity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The approval dialog's gate buttons, as MainActivity shows the dialog after a visit is submitted,
 * against Debian's mosquitto on 127.0.0.1 (started here when nothing listens on its port): the hub
 * record in iot/hubs points at it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApproveDialogGateTest {
    private static final String BROKER_HOST = "127.0.0.1";
    private static final int BROKER_PORT = 1883;
    /**
     * Set only when this class launched the broker itself, so stopBroker never kills a broker that
     * was already running.
     */
    private static Process sBroker;

    /**
     * The first 8 characters of a random UUID, used in every topic, database path and client id
     * this test creates.
     */
    private final String mId = UUID.randomUUID().toString().substring(0, 8);
    /** The approval dialog MainActivity shows once the visit is submitted. */
    private Dialog mDialog;
    private MqttClient mSubscriber;
    /** Each entry is "topic=payload@millis" as the subscriber on the broker got it. */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());

    /**
     * Reuses a broker already listening; otherwise starts one and polls up to 100 times, 100 ms
     * apart (10 s), until its port accepts connections, without failing if it never does.
     */
    @BeforeClass
    public static void startBroker() throws Exception {
        if (listening()) return;
        sBroker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(BROKER_PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    @AfterClass
    public static void stopBroker() {
        if (sBroker != null) sBroker.destroy();
    }

    private static boolean listening() {
        // A plain TCP connect with a 500 ms timeout; any IOException, refused or timed out, counts
        // as not listening.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(BROKER_HOST, BROKER_PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Connected before submitVisit so that even the dialog's first message, the empty state
     * request, is captured; the "/#" wildcard covers every device topic and the doorState topic.
     */
    @Before
    public void subscribe() throws Exception {
        mSubscriber = new MqttClient("tcp://" + BROKER_HOST + ":" + BROKER_PORT, "sub-" + mId, null);
        mSubscriber.connect();
        mSubscriber.subscribe("gate-" + mId + "/#", (topic, message) ->
                mReceived.add(topic + "=" + new String(message.getPayload()) + "@" + System.currentTimeMillis()));
    }

    @After
    public void closeDialog() throws Exception {
        // DONE: MainActivity's listener closes the dialog's hub connections
        if (mDialog != null && mDialog.isShowing()) ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs after the dialog is closed, so messages the dialog sends while closing can still be
        // recorded.
        mSubscriber.disconnect();
        mSubscriber.close();
    }

    /**
     * Idling the main looper lets the database listeners run before the next record is written or
     * read.
     */
    private void put(String path, Map<String, Object> values) {
        FirebaseDatabase.getInstance().getReference().child(path).updateChildren(values);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a map from alternating key and value arguments, so map("host", h, "port", p) gives
     * {host=h, port=p}; keys must be Strings and the count must be even, or the last index is out
     * of range.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /**
     * A hub at the given port and, on it, a device per row {name, type, value, triggerValue,
     * subscribe}, at a site whose house auto-approves or not; the guard submits a visit on
     * MainActivity and its approval dialog shows the devices.
     */
    private RecyclerView submitVisit(int hubPort, boolean autoApprove, String[]... devices) {
        // The port is a parameter so unreachableHubShowsItsErrorState can point the hub at a port
        // where nothing listens.
        put("iot/hubs/hub-" + mId, map("host", BROKER_HOST, "port", hubPort));
        Map<String, Object> complexDevices = new HashMap<>();
        for (String[] d : devices) {
            // Row fields go in order: d[0] name, d[1] type, d[2] value, d[3] triggerValue, d[4]
            // subscribe topic; each device publishes on gate-<id>/<name>.
            put("iot/devices/" + d[0] + "-" + mId, map("name", d[0], "topic", "gate-" + mId + "/" + d[0],
                    "type", d[1], "value", d[2], "triggerValue", d[3], "subscribe", d[4], "iotHubId", "hub-" + mId));
            complexDevices.put(d[0] + "-" + mId, true);
        }
        Map<String, Object> complex = GateSite.flags();
        complex.put("iotDevices", complexDevices);
        GateSite site = new GateSite("gate-" + mId + "@example.com", complex, autoApprove);
        VisitFlowTest.chooseDestination(site);
        site.click(R.id.btnMainActivity_Submit);
        // Auto-approving sites mark the visit approved at once; others leave it pending, which the
        // second test relies on.
        assertEquals(autoApprove ? "approved" : "pending",
                GateSite.read("visits/" + site.onlyChild("complexVisits") + "/status").getValue());
        mDialog = ShadowDialog.getLatestDialog();
        return mDialog.findViewById(R.id.Approve_lvIotDevices);
    }

    private Button button(RecyclerView list, int position) {
        // Measuring with unspecified specs and laying out into fixed bounds makes the RecyclerView
        // create its rows, so getChildAt finds them; all rows must fit in 2000 px.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return (Button) list.getChildAt(position);
    }

    /**
     * The drawable resource a button's background came from, which is how these tests read a
     * device's connection state.
     */
    private static int background(Button b) {
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    /**
     * Polls every 20 ms, idling the main looper so MQTT callbacks posted to it run; it never fails
     * on timeout, so callers assert afterwards, and negative tests wait out the whole period.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the text between the first '=' and the last '@', so "gate-x/door=on@123" gives "on";
     * the trailing '=' in the prefix keeps door from matching doorState.
     */
    private List<String> payloads(String device) {
        List<String> result = new ArrayList<>();
        synchronized (mReceived) {
            for (String r : mReceived) {
                if (r.startsWith("gate-" + mId + "/" + device + "="))
                    result.add(r.substring(r.indexOf('=') + 1, r.lastIndexOf('@')));
            }
        }
        return result;
    }

    /** The payloads other than the empty state requests. */
    private List<String> sent(String device) {
        List<String> result = payloads(device);
        result.removeIf(String::isEmpty);
        return result;
    }

    /**
     * The index counts every message on the device's topic, the empty state requests included.
     */
    private long time(String device, int index) {
        List<String> mine = new ArrayList<>();
        synchronized (mReceived) {
            for (String r : mReceived) if (r.startsWith("gate-" + mId + "/" + device + "=")) mine.add(r);
        }
        return Long.parseLong(mine.get(index).substring(mine.get(index).lastIndexOf('@') + 1));
    }

    @Test
    public void approvedVisitButtonsPublishAsTheirTypeSays() throws Exception {
        RecyclerView list = submitVisit(BROKER_PORT, true,
                new String[]{"boom", "trigger", "open", "close", ""},
                new String[]{"door", "toggle", "on", "off", "gate-" + mId + "/doorState"},
                new String[]{"light", "single", "flash", "", ""});
        // Waits for all three rows, a connected first button and the door's empty state request,
        // which proves the dialog subscribed to doorState.
        waitFor(() -> list.getChildCount() == 3 && background(button(list, 0)) == R.drawable.button_primary_rounded_corners
                && !payloads("door").isEmpty(), 5000);
        assertEquals(R.drawable.button_primary_rounded_corners, background(button(list, 2)));
        // Subscribing to its state topic asks the toggle for its state with an empty message.
        assertEquals("", payloads("door").get(0));

        button(list, 0).performClick();
        button(list, 2).performClick();
        // The toggle reports "on" (its value): the next press sends its trigger value, then its value.
        mSubscriber.publish("gate-" + mId + "/doorState", new MqttMessage("on".getBytes()));
        waitFor(() -> button(list, 1).getText().toString().contains("{on}"), 3000);
        button(list, 1).performClick();
        mSubscriber.publish("gate-" + mId + "/doorState", new MqttMessage("off".getBytes()));
        waitFor(() -> button(list, 1).getText().toString().contains("{off}"), 3000);
        button(list, 1).performClick();

        // Six seconds allows for the boom's second message, which must come at least 2900 ms after
        // the first.
        waitFor(() -> payloads("boom").size() == 2 && sent("door").size() == 2, 6000);
        assertEquals(List.of("open", "close"), payloads("boom"));
        assertTrue(time("boom", 1) - time("boom", 0) >= 2900);
        // The state "on" made the first door press send "off", and "off" made the second send
        // "on".
        assertEquals(List.of("off", "on"), sent("door"));
        assertEquals(List.of("flash"), payloads("light"));
    }

    @Test
    public void beforeApprovalNothingIsPublished() throws Exception {
        RecyclerView list = submitVisit(BROKER_PORT, false, new String[]{"boom", "single", "open", "", ""});
        waitFor(() -> list.getChildCount() == 1 && background(button(list, 0)) == R.drawable.button_primary_rounded_corners, 5000);
        assertEquals(R.drawable.button_primary_rounded_corners, background(button(list, 0)));

        button(list, 0).performClick();
        // Expected to time out; the full second gives a wrongly sent message time to arrive.
        waitFor(() -> !payloads("boom").isEmpty(), 1000);
        assertEquals(List.of(), payloads("boom"));
        assertEquals("Please wait for state to be approved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableHubShowsItsErrorState() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port that was just freed, so connecting
        // to it should be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        RecyclerView list = submitVisit(closedPort, true, new String[]{"boom", "single", "open", "", ""});
        waitFor(() -> list.getChildCount() == 1 && background(button(list, 0)) == R.drawable.button_with_error_rounded_corners, 5000);
        assertEquals(R.drawable.button_with_error_rounded_corners, background(button(list, 0)));

        // Pressing it publishes nothing; it only asks the hub to connect again.
        button(list, 0).performClick();
        // Like the other negative wait, this one is meant to run its full 500 ms with no message
        // arriving.
        waitFor(() -> !payloads("boom").isEmpty(), 500);
        assertEquals(List.of(), payloads("boom"));
    }
}

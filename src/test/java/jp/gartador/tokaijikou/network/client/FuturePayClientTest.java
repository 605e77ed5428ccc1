/*
 * Sends a JSON payment request through FuturePayClient to the stub server and checks that the
 * listener receives the reply text. That reply is a JSON object that echoes the amount and order
 * id and carries an unpaid result.
 */
package jp.gartador.tokaijikou.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.tokaijikou.RootActivityImpl;
import stub.AppServer;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class FuturePayClientTest {

    @Test
    public void postsJsonAndDeliversAnswer() throws Exception {
        AppServer.start(8443);
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        final String[] answer = {null};
        FuturePayClient client = new FuturePayClient(activity);
        client.setListener(result -> answer[0] = result);
        // The non-ASCII order id checks that the text comes back unchanged after the round trip.
        client.submitRequest(activity, new JSONObject().put("amount", 1200).put("order_id", "注文A-1"));
        // The answer arrives asynchronously, so the test waits up to 15 seconds for the listener
        // to run.
        assertTrue(Host.await(() -> answer[0] != null, 15000));
        JSONObject json = new JSONObject(answer[0]);
        assertEquals("unpaid", json.getString("result"));
        assertFalse(json.getBoolean("paid"));
        assertEquals(1200, json.getInt("amount"));
        assertEquals("注文A-1", json.getString("order_id"));
    }
}

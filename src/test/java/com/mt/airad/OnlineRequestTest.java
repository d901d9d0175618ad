/*
 * Checks that the online config request sends device fields such as D on the first request, when
 * NU is "1", or when a stored value such as O no longer matches the device, and leaves them out
 * otherwise. Each request stores the current values back in PreferenceStore.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OnlineRequestTest extends AirAdTestBase {

	@Test
	public void deviceFieldsGoOnlyWhenAskedForOrChanged() throws Exception {
		AdState.appId = "10001";
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceStore settings = PreferenceStore.getInstance(host);
		AdConfigRequester requester = new AdConfigRequester(host);

		// The server answers CF "1", and the first request stores the device name under D.
		assertEquals("1", requester.fetchOnlineConfig(false).get("CF"));
		assertEquals("robolectric", settings.getString("D"));
		requester.fetchOnlineConfig(false);
		settings.put("NU", "1");
		settings.put("O", "old operator");
		requester.fetchOnlineConfig(false);
		settings.put("NU", "0");
		requester.fetchOnlineConfig(false);

		JSONObject first = server.bodies("online").get(0), unchanged = server.bodies("online").get(1);
		JSONObject asked = server.bodies("online").get(2), changed = server.bodies("online").get(3);
		assertTrue(first.has("D") && asked.has("D") && changed.has("O"));
		// The second request has nothing asked for and nothing changed, so it carries the app id
		// but no D.
		assertFalse(unchanged.has("D"));
		assertEquals("10001", unchanged.getString("AI"));
		// After the changed request, O holds the current operator, which is empty under
		// Robolectric.
		assertEquals("", settings.getString("O"));
	}
}

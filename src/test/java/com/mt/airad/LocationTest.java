/*
 * Checks location reporting. A GPS fix or a GSM cell becomes a longLat report, the server answers
 * with a place, and that place goes out as a location report and with the next ad request. A fix
 * outside China reports only the country, and a small move sends no new location.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocationTest extends AirAdTestBase {

	private static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void aGpsFixInChinaIsReportedAndGoesWithTheNextAdRequest() throws Exception {
		fix(31.2301, 121.4737);
		// Simulator mode: the app "123456789", whose one ad empties the queue, so the next ad is requested.
		AirAD.setGlobalParameter("any", true);
		// A null APPID is passed because simulator mode sets the app itself.
		start(null);
		waitFor("location", () -> !server.bodies("location").isEmpty());
		JSONObject position = server.bodies("longLat").get(0), place = server.bodies("location").get(0);
		assertEquals("121.4737", position.getString("LO"));
		assertEquals("31.2301", position.getString("LA"));
		// The place comes back as province P, city C and district A.
		assertEquals("{\"P\":\"Shanghai\",\"C\":\"Shanghai\",\"A\":\"Huangpu\"}", place.toString());

		finishPage(1);
		waitFor("the next ad request", () -> server.bodies("ad").size() == 2);
		JSONObject adRequest = server.bodies("ad").get(1);
		// The second ad request carries both the district and the latitude found for the fix.
		assertEquals("Huangpu", adRequest.getString("A"));
		assertEquals("31.2301", adRequest.getString("LA"));
	}

	@Test
	public void cellTowersForeignPlacesAndSmallMoves() throws Exception {
		AdState.appId = "10001";
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LocationResolver resolver = new LocationResolver(host);
		resolver.updateLocation();
		// With neither a GPS fix nor a cell location, updateLocation sends nothing.
		assertTrue("no position, no report", server.requests.isEmpty());

		TelephonyManager phone = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// A GSM cell (LAC and CID) plus the SIM operator code give the resolver a position without
		// GPS, which it reports as longLat and then turns into a place.
		cell.setLacAndCid(4120, 20571);
		shadowOf(phone).setSimOperator("46000");
		shadowOf(phone).setCellLocation(cell);
		resolver.updateLocation();
		assertEquals("31.2335", server.bodies("longLat").get(0).getString("LA"));
		assertEquals("Shanghai", server.bodies("location").get(0).getString("P"));

		fix(35.6895, 139.6917);
		resolver.updateLocation();
		// A place outside China keeps only the country in P and sends "0" for city and district.
		assertEquals("{\"P\":\"Japan\",\"C\":\"0\",\"A\":\"0\"}", server.bodies("location").get(1).toString());
		// A move of 0.4 degrees in latitude and longitude sends no new location report, so there
		// are still two.
		fix(35.6895 + 0.4, 139.6917 - 0.4);
		resolver.updateLocation();
		assertEquals(2, server.bodies("location").size());
	}
}

/*
 * Robolectric tests, run once for each of the two BuddyRushActivity classes, that drive the
 * activity through the calls Unity makes and check the text found in host.messages(). Before each
 * test, a NateApiServer is started on friends.json and the nate.api property is pointed at it.
 * Afterwards the server stops, and the activity is finished unless the test destroyed it. A Market
 * object is passed to start, and some tests subclass it to make isPaid true or to change every
 * answer's RESPONSE_CODE. count() checks how often a piece of text appears.
 */
package com.normevan;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;

import com.android.vending.billing.Market;
import com.nate.openapi.NateApiServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each call that Unity makes, through either build of the activity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BuddyRushActivityTest {
	/**
	 * The address OauthLogin watches for, carrying token t1 and uid 5001; 5001 then leads the
	 * SetFriends string the Cyworld tests expect.
	 */
	static final String NATE_LOGIN = "https://openauth.nate.com/Application/LoginSuccess?access_token=t1&uid=5001";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> activities() {
		// Each run is named after its activity class, so every test runs against both builds.
		return Arrays.asList(new Object[] { com.normevan.BuddyRushR.BuddyRushActivity.class },
				new Object[] { com.normevan.BuddyRushCyworld.BuddyRushActivity.class });
	}

	private final Class<? extends Activity> mActivityClass;
	private final UnityHost host = new UnityHost();
	private ActivityController<? extends Activity> controller;
	private NateApiServer nate;

	public BuddyRushActivityTest(Class<? extends Activity> activityClass) {
		mActivityClass = activityClass;
	}

	@Before
	public void startNate() throws Exception {
		nate = new NateApiServer(new File("stubs/nate-data/friends.json"));
		// Set before start, so NatePlugin's friend requests go to this server instead of the
		// default address.
		System.setProperty("nate.api", nate.getUrl());
	}

	@After
	public void finish() {
		// Skips finishing when a test has already destroyed the activity itself.
		if (!controller.get().isDestroyed()) {
			host.finish();
		}
		nate.stop();
	}

	private void start(Market market) throws Exception {
		controller = host.start(mActivityClass, market);
	}

	private void start() throws Exception {
		start(new Market(RuntimeEnvironment.getApplication()));
	}

	static int count(String text, String part) {
		// Pattern.quote makes part literal, and limit -1 keeps trailing empty pieces. For example,
		// count("a,b,", ",") splits into "a", "b" and "", giving 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void startSendsDeviceIdAndTapjoyCallbackAndBillingIsSupportedUntilDestroy() throws Exception {
		start();
		assertThat(host.messages(), containsString("session.SetDeviceId(356938035643809)\n"));
		assertThat(host.messages(), containsString("session.TapjoyCallback()\n"));
		// The billing check answers true at start, and after finish exactly one service connection
		// is unbound.
		assertThat(host.messages(), containsString("supported: true"));
		host.finish();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void callButtonIsLoggedAndSystemInfoIsTheFingerprint() throws Exception {
		start();
		host.call("callButtonPressed");
		assertThat(host.messages(), containsString("I/Unity: Call button is pressed."));
		assertEquals(Build.FINGERPRINT, host.call("getSystemInfo"));
	}

	@Test
	public void tapjoyOnlyWarnsBeforeInitializeAndInitializesOnce() throws Exception {
		start();
		host.call("setUserId", "u");
		host.call("moveDisplayAd", "1", "2");
		host.call("loadDisplayAd");
		host.call("showDisplayAd");
		host.call("hideDisplayAd");
		host.call("showOffer");
		host.call("completePPA");
		// Seven calls came before initializeTapjoy, so there are seven warnings and no
		// TapjoyConnect output.
		assertEquals(7, count(host.messages(), "W/Unity: Tapjoy is not initialized."));
		assertThat(host.messages(), not(containsString("TapjoyConnect")));
		host.call("initializeTapjoy");
		host.call("initializeTapjoy");
		assertThat(host.messages(), containsString("W/UnityTest: Tapjoy is already initialized."));
		// The second initialize only warns, and the content view still holds one child.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void tapjoyShowsTheGreyDummyThenTheLoadedBannerAtTheMovedPosition() throws Exception {
		start();
		host.call("initializeTapjoy");
		host.call("setUserId", "player-7");
		host.call("moveDisplayAd", "20", "40");
		host.call("showDisplayAd");
		ViewGroup overlay = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// Before loadDisplayAd the overlay shows a grey view, and moveDisplayAd(20, 40) becomes
		// its left and top padding.
		assertEquals(Color.GRAY, ((ColorDrawable) overlay.getChildAt(0).getBackground()).getColor());
		assertEquals(20, overlay.getPaddingLeft());
		assertEquals(40, overlay.getPaddingTop());
		host.call("hideDisplayAd");
		// hideDisplayAd empties the overlay; after loading, showing it gives a blue banner 640
		// wide.
		assertEquals(0, overlay.getChildCount());
		host.call("loadDisplayAd");
		host.call("showDisplayAd");
		assertThat(host.messages(), containsString("session.LoadDisplayAdFinished()"));
		assertEquals(Color.BLUE, ((ColorDrawable) overlay.getChildAt(0).getBackground()).getColor());
		assertEquals(640, overlay.getChildAt(0).getLayoutParams().width);
		host.call("showOffer");
		host.call("completePPA");
		host.call("completePPA");
		assertThat(host.messages(), containsString("user id player-7"));
		assertThat(host.messages(), containsString("show offers"));
		// completePPA is called twice, yet "action complete" must appear only once.
		assertEquals(1, count(host.messages(), "action complete"));
	}

	@Test
	public void facebookFriendListSendsNameAndFriends() throws Exception {
		start();
		host.call("requestFriendList");
		// One string pins the order: ReadyToLoad, then the GET of me, then SetMyName.
		assertThat(host.messages(), containsString("session.ReadyToLoad()\nI/Facebook: GET me Bundle[{}]\n"
				+ "session.SetMyName(Mina Park)\n"));
		assertThat(host.messages(), containsString("session.SetFriends(100001,100002/Joon Kim,100003/Sora Lee)\n"));
	}

	@Test
	public void facebookPublishPostsTheFeed() throws Exception {
		start();
		host.call("requestPublish", "Level 3", "Cleared", "Join me", "http://img/a.png");
		assertThat(host.messages(), containsString("POST me/feed"));
		assertThat(host.messages(), containsString("picture=http://img/a.png"));
		assertThat(host.messages(), containsString("session.didPublish()\n"));
	}

	@Test
	public void facebookLogoutEndsTheStoredSession() throws Exception {
		start();
		// A publish comes before logout; afterwards the facebook-session preferences that
		// SessionStore writes must be empty.
		host.call("requestPublish", "c", "d", "m", null);
		host.call("requestLogout");
		assertThat(host.messages(), containsString("I/Facebook: logout"));
		assertEquals(0, controller.get().getSharedPreferences("facebook-session", 0).getAll().size());
	}

	@Test
	public void cyworldFriendListLogsInThenSendsFriends() throws Exception {
		start();
		host.call("requestFriendListCyworld");
		assertThat(host.messages(), containsString("[OauthLogin] https://openauth.nate.com/oauth/authorize"));
		// Moving the login page to NATE_LOGIN completes the Cyworld login, and the friends from
		// friends.json follow uid 5001.
		host.page(NATE_LOGIN);
		assertThat(host.messages(), containsString("session.SetFriends(5001,5002/Hana,5003/Dong)\n"));
	}

	@Test
	public void cyworldLogoutMakesTheNextCallLogInAgain() throws Exception {
		start();
		host.call("requestFriendListCyworld");
		host.page(NATE_LOGIN);
		host.call("requestFriendListCyworld");
		// The second request reuses the held token, so OauthLogin opens only once; after logout it
		// opens again.
		assertEquals(1, count(host.messages(), "[OauthLogin]"));
		host.call("requestLogoutCyworld");
		host.call("requestFriendListCyworld");
		assertEquals(2, count(host.messages(), "[OauthLogin]"));
	}

	@Test
	public void resultGoesToFacebookOnceItWasUsed() throws Exception {
		start();
		host.call("requestFriendList");
		host.call("requestFriendListCyworld");
		// Facebook's friend request came first, so the login result goes to Facebook's
		// authorizeCallback and no Cyworld list for 5001 is sent.
		host.page(NATE_LOGIN);
		assertThat(host.messages(), containsString("D/Facebook: authorizeCallback"));
		assertThat(host.messages(), not(containsString("SetFriends(5001")));
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception {
		start();
		host.call("requestPurchase", "gem_pack_10", "player-7");
		// With the default Market the purchase stays unpaid, and Unity is told PurchaseCancelled.
		assertThat(host.messages(), containsString("I/Market: gem_pack_10 unpaid"));
		assertThat(host.messages(), containsString("session.PurchaseCancelled()\n"));
	}

	@Test
	public void verifyFinishedConfirmsWithTheMarketAndIgnoresBadBase64() throws Exception {
		start();
		host.call("verifyFinished", "not base64!");
		host.call("verifyFinished", Base64.encodeToString("{\"nonce\": 5}".getBytes(), Base64.NO_WRAP));
		// Neither the malformed Base64 nor the JSON with nonce 5 may lead to
		// CONFIRM_NOTIFICATIONS.
		assertThat(host.messages(), not(containsString("CONFIRM_NOTIFICATIONS")));
		host.call("verifyFinished", "eyJub25jZSI6IDEyMywgIm5vdGlmeV9pZHMiOiBbIm5vdGlmeS0xIl19");
		// The encoded argument before this must produce a confirmation of notify-1.
		assertThat(host.messages(), containsString("I/Market: confirmed [notify-1]"));
	}

	@Test
	public void paidPurchaseIsVerifiedThenConfirmed() throws Exception {
		start(new Market(RuntimeEnvironment.getApplication()) {
			protected boolean isPaid() {
				return true;
			}
		});
		host.call("requestPurchase", "gem_pack_10", "player-7");
		// The message's argument is JSON whose signed_data is itself a JSON string, hence the two
		// parses.
		Matcher verify = Pattern.compile("session\\.GoogleCheckoutVerifyPurchase\\((.*)\\)\n").matcher(host.messages());
		verify.find();
		JSONObject signedData = new JSONObject(new JSONObject(verify.group(1)).getString("signed_data"));
		JSONObject order = signedData.getJSONArray("orders").getJSONObject(0);
		assertEquals("gem_pack_10", order.getString("productId"));
		assertEquals("player-7", order.getString("developerPayload"));
		assertThat(host.messages(), containsString("itemId: gem_pack_10 PURCHASED, player-7"));
		long nonce = signedData.getLong("nonce");
		// The argument for verifyFinished is built from the real order's nonce and notification
		// id, then Base64-encoded without line breaks.
		String params = "{\"nonce\": " + nonce + ", \"notify_ids\": [\"" + order.getString("notificationId") + "\"]}";
		host.call("verifyFinished", Base64.encodeToString(params.getBytes(), Base64.NO_WRAP));
		// Expects exactly this notification id to be confirmed, with nothing left held.
		assertThat(host.messages(), containsString("confirmed [" + order.getString("notificationId") + "], holding []"));
		// The nonce is forgotten, so the same signed data sent again is not taken.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.setPackage("com.normevan.BuddyRushR").putExtra("inapp_signed_data", signedData.toString()));
		host.settle();
		// Only the first delivery may produce GoogleCheckoutVerifyPurchase.
		assertEquals(1, count(host.messages(), "GoogleCheckoutVerifyPurchase"));
	}

	@Test
	public void purchaseFailsWhileBillingIsUnsupported() throws Exception {
		start(new Market(RuntimeEnvironment.getApplication()) {
			public Bundle sendBillingRequest(Bundle request) {
				Bundle response = super.sendBillingRequest(request);
				// 3 is RESULT_BILLING_UNAVAILABLE's ordinal in ResponseCode, so the billing check
				// fails and REQUEST_PURCHASE is never sent.
				response.putInt("RESPONSE_CODE", 3);
				return response;
			}
		});
		host.call("requestPurchase", "gem_pack_10", "player-7");
		assertThat(host.messages(), containsString("session.PurchaseFailed()\n"));
		assertThat(host.messages(), not(containsString("REQUEST_PURCHASE")));
	}

	@Test
	public void noBillingAnswerReachesAStoppedActivity() throws Exception {
		start();
		// While the activity is stopped, the Market still logs the unpaid purchase, but
		// PurchaseCancelled must not reach Unity.
		controller.pause().stop();
		host.call("requestPurchase", "gem_pack_10", "player-7");
		assertThat(host.messages(), containsString("gem_pack_10 unpaid"));
		assertThat(host.messages(), not(containsString("PurchaseCancelled")));
		// The test destroys the activity itself, so finish() skips it.
		controller.destroy();
	}
}

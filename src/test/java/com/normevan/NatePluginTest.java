/*
 * Runs BuddyRushCyworld's activity under UnityHost against a local NateApiServer serving
 * stubs/nate-data/friends.json. The server's address reaches the plugin through the nate.api
 * property, which is set before the activity starts. The pay helper asks for a payment, then moves
 * the opened WebView through the login page and one end page. The tests read the outcome from the
 * session messages and the logged pages in the captured console text. One test calls
 * Payment.getPayString directly, with no activity involved.
 */
package com.normevan;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.Market;
import com.nate.openapi.NateApiServer;
import com.normevan.BRPlugins.Nate.Payment;
import com.normevan.BuddyRushCyworld.BuddyRushActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NatePlugin's login, friends and payment, and Payment's pages, through BuddyRushCyworld. */
@RunWith(RobolectricTestRunner.class)
public class NatePluginTest {
	private final UnityHost host = new UnityHost();
	private NateApiServer nate;

	@Before
	public void start() throws Exception {
		// A relative path, resolved against the working directory.
		nate = new NateApiServer(new File("stubs/nate-data/friends.json"));
		System.setProperty("nate.api", nate.getUrl());
		host.start(BuddyRushActivity.class, new Market(RuntimeEnvironment.getApplication()));
	}

	@After
	public void finish() {
		host.finish();
		// Each test starts a server on its own free port, so each test stops its own.
		nate.stop();
	}

	private void pay(String endPage) throws Exception {
		// Seven text arguments, as Unity passes them; UnityHost's call picks the public method
		// with that name and argument count.
		host.call("requestPaymentCyworld", "ITEM", "301", "Gold Helmet", "5", "http://img/h.png", "pt", "http://cb/");
		// The first page change completes the login, so the second reaches the payment flow.
		host.page(BuddyRushActivityTest.NATE_LOGIN);
		host.page(endPage);
	}

	@Test
	public void paymentLogsInThenOpensThePayPageAndFinishes() throws Exception {
		// The close page's mixed-case path still counts as the end of a finished payment.
		pay("https://openauth.nate.com/Application/Close");
		// UnityHost's settle logs each page activity it starts together with its first loaded URL;
		// here that is the pay page, carrying the token and item id 301.
		assertThat(host.messages(), containsString("[Payment] https://openauth.nate.com/application/payment?oauth_token=t1&item_id=301"));
		assertThat(host.messages(), containsString("session.PurchaseFinished()\n"));
	}

	@Test
	public void paymentCancelPageSendsPurchaseCancelled() throws Exception {
		// A query string after the cancel page does not stop it being recognized.
		pay("https://openauth.nate.com/application/PaymentCancel?x=1");
		assertThat(host.messages(), containsString("session.PurchaseCancelled()\n"));
	}

	@Test
	public void paymentExceptionPageSendsPurchaseFailed() throws Exception {
		pay("https://openauth.nate.com/Application/Exception");
		assertThat(host.messages(), containsString("session.PurchaseFailed()\n"));
	}

	@Test
	public void anOrdinaryPaymentPageIsLeftToTheWebView() throws Exception {
		pay("https://openauth.nate.com/application/payment/confirm");
		// The plugin's WebViewClient declined this URL, so page loaded it into the WebView itself.
		assertEquals("https://openauth.nate.com/application/payment/confirm", shadowOf(host.openPage()).getLastLoadedUrl());
		assertFalse(host.messages().contains("session.Purchase"));
	}

	@Test
	public void payStringEncodesNameTypeThumbnailAndCallbackOnly() {
		// Shows which fields getPayString URL-encodes: a b&c becomes a+b%26c and the non-ASCII
		// name character becomes its three UTF-8 bytes, while the token t&1, the id with its
		// space, 1/2 and p?q go in unchanged.
		assertEquals("https://openauth.nate.com/application/payment?oauth_token=t&1&item_id=i d&item_type=a+b%26c"
				+ "&item_name=%EA%B0%80+x&item_dotori=1/2&thumbnail=http%3A%2F%2Fh%2Fa.png&passthrough=p?q"
				+ "&callback_url=http%3A%2F%2Fc%2F%3Fd%3De&user_agent=TSTR",
				new Payment().getPayString("a b&c", "i d", "\uac00 x", "1/2", "http://h/a.png", "p?q", "http://c/?d=e", "t&1"));
	}

	@Test
	public void cancelledLoginSendsErrorGetAppUsersOrPurchaseFailed() throws Exception {
		host.call("requestFriendListCyworld");
		// Going back on the login page cancels the login.
		host.back();
		assertThat(host.messages(), containsString("session.ErrorGetAppUsers(Login Canceled)\n"));
		host.call("requestPaymentCyworld", "ITEM", "301", "Gold Helmet", "5", "http://img/h.png", "pt", "http://cb/");
		// A login page answering access_denied fails the payment rather than cancelling it.
		host.page("https://openauth.nate.com/Application/LoginSuccess?error=access_denied");
		assertThat(host.messages(), containsString("session.PurchaseFailed()\n"));
	}

	@Test
	public void refusedFriendsRequestSendsErrorGetAppUsers() throws Exception {
		// Changed after start, yet the next request uses it. The server has no handler under
		// /missing and answers 404, which reaches the session as the FileNotFoundException checked
		// below.
		System.setProperty("nate.api", nate.getUrl() + "/missing");
		host.call("requestFriendListCyworld");
		host.page(BuddyRushActivityTest.NATE_LOGIN);
		assertThat(host.messages(), containsString("session.ErrorGetAppUsers(java.io.FileNotFoundException"));
	}
}

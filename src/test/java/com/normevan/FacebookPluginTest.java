/*
 * Runs BuddyRushR's activity under UnityHost against the Facebook stub. The stub reads its account
 * and answers from a fresh temporary folder, which start fills with the files each test needs.
 * Each test calls the activity's public methods as Unity would. It then checks the captured
 * console text, which holds the session messages and the stub's Facebook log lines, or it checks
 * the latest alert dialog. The facebook.data property ties the stub to the folder and is cleared
 * after every test.
 */
package com.normevan;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.Market;
import com.normevan.BuddyRushR.BuddyRushActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** FacebookPlugin's branches: failed logins and requests, retries, and the stored session. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Not final because the session test swaps in new hosts, and finish then ends whichever host
	 * is current.
	 */
	private UnityHost host = new UnityHost();

	@After
	public void finish() {
		host.finish();
		// Without this, later tests would keep reading this deleted folder instead of the stub's
		// default stubs/facebook-data.
		System.clearProperty("facebook.data");
	}

	/** Starts the activity on a data folder holding the given files, name then content. */
	private ActivityController<? extends Activity> start(String... files) throws Exception {
		// Arguments come in name, content pairs; an odd count throws at files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(folder.getRoot(), files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
		}
		// Set before the activity starts, so its first Facebook call already sees the folder.
		System.setProperty("facebook.data", folder.getRoot().getPath());
		return host.start(BuddyRushActivity.class, new Market(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void failedLoginShowsTheDialogOrErrorPublishAndFriendListCanStartAgain() throws Exception {
		// No files means no me.json, so the stub's authorize reports a FacebookError and every
		// login fails.
		start();
		host.call("requestPublish", "c", "d", "m", null);
		assertThat(host.messages(), containsString("session.ErrorPublish(Login Failed)\n"));
		host.call("requestFriendList");
		assertEquals("Login Failed. Please try to login later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Clearing the recorded dialog makes the next assertion prove that the second friend-list
		// call shows a new dialog rather than being blocked after the first failure.
		ShadowAlertDialog.reset();
		host.call("requestFriendList");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertThat(host.messages(), not(containsString("ReadyToLoad")));
	}

	@Test
	public void friendsAnswerThatIsNotJsonGivesErrorGetAppUsersAndFriendListRunsAgain() throws Exception {
		// me.json lets the login succeed, while the REST method fql.query answers with HTML, which
		// is not JSON.
		start("me.json", "{\"id\": \"7\", \"name\": \"Mi\"}", "fql.query.json", "<html>");
		host.call("requestFriendList");
		assertThat(host.messages(), containsString("session.ErrorGetAppUsers("));
		host.call("requestFriendList");
		// Two errors show that the failed parse did not leave the friend list stuck.
		assertEquals(2, BuddyRushActivityTest.count(host.messages(), "session.ErrorGetAppUsers("));
	}

	@Test
	public void failingRequestIsTriedFourTimesThenErrorCheckId() throws Exception {
		// Util.parseJson turns this error object into a FacebookError with the message expired.
		start("me.json", "{\"error\": {\"type\": \"OAuthException\", \"message\": \"expired\"}}");
		host.call("requestFriendList");
		// The stub logs each request as I/Facebook: GET me, so this count is the number of tries.
		assertEquals(4, BuddyRushActivityTest.count(host.messages(), "I/Facebook: GET me "));
		assertThat(host.messages(), containsString("session.ErrorCheckId(com.facebook.android.FacebookError: expired)\n"));
	}

	@Test
	public void nullImageUrlPublishesTheDefaultPicture() throws Exception {
		start("me.json", "{\"id\": \"7\", \"name\": \"Mi\"}");
		host.call("requestPublish", "c", "d", "m", null);
		// The URL shows up in the POST's logged parameters.
		assertThat(host.messages(), containsString("picture=http://cfile6.uf.tistory.com/image/1856F6334CB6BDFA19A03A"));
		assertThat(host.messages(), containsString("session.didPublish()"));
	}

	@Test
	public void savedSessionIsRestoredByANewPluginAndNoneAfterLogout() throws Exception {
		start("me.json", "{\"id\": \"7\", \"name\": \"Mi\"}");
		host.call("requestPublish", "c", "d", "m", null);
		host.finish();
		host = new UnityHost();
		// facebook.data is still set, so this activity uses the same folder and finds the session
		// the first one saved.
		host.start(BuddyRushActivity.class, new Market(RuntimeEnvironment.getApplication()));
		host.call("requestLogout");
		assertThat(host.messages(), containsString("I/Facebook: logout"));
		host.finish();
		host = new UnityHost();
		host.start(BuddyRushActivity.class, new Market(RuntimeEnvironment.getApplication()));
		// After the logout, the third activity has no session to end, so the stub's logout is
		// never reached.
		host.call("requestLogout");
		assertThat(host.messages(), not(containsString("I/Facebook: logout")));
	}
}

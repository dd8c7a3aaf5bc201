package com.normevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.android.vending.billing.Market;
import com.nate.openapi.NateApiServer;
import com.normevan.BRPlugins.PackageSelector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part, and the device's, Android's and the web pages' parts that Robolectric lacks:
 * mvn -q test -Dtest=UnityHost -Dactivity=CLASS -Dcalls=FILE. Each line of the calls file is a call
 * of the activity's public method, as name("text", 3, null); "page URL" moves the open WebView page
 * to URL, and "back" leaves the open page. The Nate API stand-in serves stubs/nate-data, and Google
 * Play's billing stand-in is bound for the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private static final PrintStream CONSOLE = System.out;
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|null|(-?\\d+)");

	private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
	private ActivityController<? extends Activity> mController;
	/** The activities Unity's activity started for a result, the newest first, with their codes. */
	private final ArrayDeque<IntentForResult> mPages = new ArrayDeque<IntentForResult>();
	private final ArrayDeque<Activity> mPageActivities = new ArrayDeque<Activity>();

	@Test
	public void run() throws Exception {
		NateApiServer nate = new NateApiServer(new File("stubs/nate-data/friends.json"));
		System.setProperty("nate.api", nate.getUrl());
		start(Class.forName(System.getProperty("activity")).asSubclass(Activity.class),
				new Market(RuntimeEnvironment.getApplication()));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			if (line.startsWith("page ")) {
				page(line.substring(5).trim());
			} else if (line.equals("back")) {
				back();
			} else {
				List<String> args = new ArrayList<String>();
				Matcher matcher = ARGUMENT.matcher(line.substring(line.indexOf('(') + 1));
				while (matcher.find()) {
					args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
				}
				Object result = call(line.substring(0, line.indexOf('(')).trim(), args.toArray(new String[0]));
				if (result != null) {
					System.out.println("= " + result);
				}
			}
		}
		finish();
		nate.stop();
	}

	/** Gives the device an id and the app Google Play's billing service, then starts the activity. */
	public ActivityController<? extends Activity> start(Class<? extends Activity> activityClass, Market market)
			throws Exception {
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				mOutput.write(b);
				CONSOLE.write(b);
			}
		}, true));
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		mController = Robolectric.buildActivity(activityClass).setup();
		settle();
		return mController;
	}

	/** Calls the activity's public method as Unity does, ints given as text. */
	public Object call(String name, String... args) throws Exception {
		for (Method method : mController.get().getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(args[i]) : args[i];
				}
				Object result = method.invoke(mController.get(), values);
				settle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Moves the open page's WebView to url, as the page's own links and redirects do. */
	public void page(String url) throws Exception {
		WebView webView = openPage();
		if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
			webView.loadUrl(url);
		}
		settle();
	}

	public WebView openPage() {
		return mPageActivities.peek().findViewById(PackageSelector.instance.getOauthWebviewId());
	}

	public void back() throws Exception {
		mPageActivities.peek().onBackPressed();
		settle();
	}

	/** Runs what the calls left to Android: the main looper, started services and activities, results. */
	public void settle() throws Exception {
		Activity unity = mController.get();
		for (boolean busy = true; busy; ) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("NateRequest")) {
					thread.join();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
			busy = service != null || started != null;
			if (service != null && service.getComponent() != null) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName())
						.asSubclass(android.app.Service.class), service).create().startCommand(0, 0);
			}
			if (started != null && started.intent.getComponent() != null) {
				mPages.push(started);
				mPageActivities.push(Robolectric.buildActivity(Class.forName(started.intent.getComponent()
						.getClassName()).asSubclass(Activity.class), started.intent).setup().get());
				System.out.println("[" + mPageActivities.peek().getClass().getSimpleName() + "] "
						+ shadowOf(openPage()).getLastLoadedUrl());
			} else if (!mPageActivities.isEmpty() && mPageActivities.peek().isFinishing()) {
				Activity page = mPageActivities.pop();
				shadowOf(unity).callOnActivityResult(mPages.pop().requestCode,
						shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
				busy = true;
			}
		}
	}

	public String messages() {
		return mOutput.toString();
	}

	/** Stops and destroys the activity, as Android does when Unity quits. */
	public void finish() {
		mController.pause().stop().destroy();
	}
}

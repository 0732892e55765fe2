/*
 * Runs the app's activity under Robolectric from the command line and reads commands from standard
 * input. `main` keeps the optional first argument as a system property, runs the one test method
 * through JUnit and exits with 0 or 1. `run` starts the activity with that link as intent data and
 * then reads one command per line. Each line becomes a page link, a back key, a lifecycle step, a
 * load error or a new intent. After each line `run` prints the state through `report`, which first
 * drains the main looper so that posted work has already run.
 */
package com.calnovex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start command: hosts the app under Robolectric and takes the page's links and Android's events from standard input. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static void main(String[] args) {
		// The link goes through a system property because JUnit creates the instance and `run`
		// takes no arguments; an empty string leaves the starting intent without data.
		System.setProperty("link", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(AppHost.class);
		// Stack traces go to standard error, keeping standard output for the reports and the log.
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Everything written through android.util.Log goes to standard output, so logged calls
		// appear between the reports.
		ShadowLog.stream = System.out;
		String link = System.getProperty("link");
		Intent start = new Intent(Intent.ACTION_MAIN);
		if (!link.isEmpty()) start.setData(Uri.parse(link));
		// Only create runs here, so the first report shows what onCreate alone loaded.
		ActivityController<Testnative1Activity> app = Robolectric.buildActivity(Testnative1Activity.class, start).create();
		Testnative1Activity activity = app.get();
		WebView web = activity.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		report(activity, web);
		app.start().postCreate(null).resume().visible();
		report(activity, web);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			// The whole trimmed line is handed over as though the page had navigated to it; the
			// return value is ignored.
			if (line.startsWith("tvs:")) client.shouldOverrideUrlLoading(web, line);
			else if (line.equals("back")) activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else if (line.equals("pause")) app.pause();
			else if (line.equals("resume")) app.resume();
			else if (line.equals("error")) client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", shadowOf(web).getLastLoadedUrl());
			else if (line.equals("link")) app.newIntent(new Intent(Intent.ACTION_VIEW));
			else if (line.startsWith("link ")) app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(5).trim())));
			else if (!line.isEmpty()) System.out.println("? tvs:…, back, pause, resume, error, link [uri]");
			// A report follows every line, unknown and empty ones included.
			report(activity, web);
		}
		// End of input closes the activity in the order pause, stop, destroy before the last
		// report.
		app.pause().stop().destroy();
		report(activity, web);
	}

	private static void report(Testnative1Activity activity, WebView web) {
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		String url = shadowOf(web).getLastLoadedUrl();
		// javascript: URLs are skipped because they run script in the current page rather than
		// starting a new one.
		if (!url.startsWith("javascript:")) shadowOf(web).getWebViewClient().onPageStarted(web, url, null); // as the WebView does
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// printed only once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("url: " + url
				+ (started == null ? "" : "\nstarted: " + started.getAction() + " " + started.getData())
				+ "\norientation: " + activity.getRequestedOrientation() + "  finishing: " + activity.isFinishing());
	}
}

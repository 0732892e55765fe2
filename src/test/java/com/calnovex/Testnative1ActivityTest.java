/*
 * Tests the activity by handing tvs: links to its WebViewClient and then checking the loaded URL,
 * window flags, started intents and the engine calls that the TvsClient stub logs. Before each
 * test, `launch` resumes a fresh activity and reports PAGE as the started page, because commands
 * from any other page are ignored. `tvs` and `idle` run the main looper, so posted work is done
 * before the asserts. `calls` empties the log each time, so each check sees only the calls made
 * since the previous one.
 */
package com.calnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Testnative1ActivityTest {
	/**
	 * This is the page loaded when there is no link; a link such as tvsapp:room=5 is appended to
	 * it as &room=5.
	 */
	static final String PAGE = "http://app.example/app/fs.htm?ver=1";
	/**
	 * With the last field 1 the engine starts; the same init with 0 tears it down. The fields
	 * 0.1:0.2:0.3 become the background colour with alpha 1.0.
	 */
	static final String INIT = "tvs:init:me:chat.host:7000:0:0.1:0.2:0.3:1";
	/**
	 * A layout for channel 5 with five places, each a name followed by five numbers. The place
	 * _cam puts the local layer at 0, 0, 0, 0.5, 0.5.
	 */
	static final String LAYOUT = "tvs:layout:5:90:_cam:0:0:0:0.5:0.5:_boardann:0.5:0:0:0.5:0.5:bob:0:0.5:0:0.5:0.5:_:0.5:0.5:0:0.5:0.5";
	ActivityController<Testnative1Activity> app;
	Testnative1Activity activity;
	WebView web;
	WebViewClient client;

	@Before
	public void launch() {
		// setup takes the activity through create, start, postCreate, resume and visible.
		app = Robolectric.buildActivity(Testnative1Activity.class).setup();
		activity = app.get();
		web = activity.findViewById(R.id.webview);
		client = shadowOf(web).getWebViewClient();
		// The shadow WebView doesn't fire onPageStarted, so the test reports PAGE itself.
		client.onPageStarted(web, PAGE, null);
	}

	void tvs(String... links) {
		// Each link arrives as a page navigation would. The single idle afterwards runs whatever
		// all of them posted.
		for (String link : links) client.shouldOverrideUrlLoading(web, link);
		idle();
	}

	void idle() {
		// idle runs only the tasks due now; delayed ones need idleFor, as in the init test's 600
		// ms waits.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The engine calls logged since the last look. */
	List<String> calls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TvsClient")) calls.add(item.msg);
		// clear empties the whole log, other tags included, so a later call returns only newer
		// calls.
		ShadowLog.clear();
		return calls;
	}

	void assertCalls(List<String> calls, String... expected) {
		// containsAll ignores order and extra calls; the whole list is the failure message.
		assertTrue(calls.toString(), calls.containsAll(Arrays.asList(expected)));
	}

	@Test
	public void startOpensFullScreenPageWithTheLinkParameters() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tvsapp:room=5"));
		Testnative1Activity started = Robolectric.buildActivity(Testnative1Activity.class, link).create().get();
		assertEquals(PAGE + "&room=5", shadowOf((WebView) started.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(started.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, started.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void linkWhileRunningReloadsThePage() {
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvsapp:room=70")));
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvsapp:room=7")));
		// room=70 does not survive, which shows each link reloads from PAGE rather than adding to
		// the current URL.
		assertEquals(PAGE + "&room=7", url());
		// An intent without data reloads the plain PAGE.
		app.newIntent(new Intent());
		assertEquals(PAGE, url());
	}

	@Test
	public void failedLoadShowsOfflinePageAndSslErrorCancels() {
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; any load error falls back to the bundled asset
		// page.
		client.onReceivedError(web, -2, "offline", PAGE);
		assertEquals("file:///android_asset/index.html", url());
		boolean[] cancelled = {false};
		client.onReceivedSslError(web, new SslErrorHandler() {
			@Override public void cancel() { cancelled[0] = true; }
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void initStartsEngineAndFewerPartsTearItDown() {
		tvs(INIT);
		List<String> calls = calls();
		// Only the prefix is checked, because the storage argument isn't fixed.
		assertTrue(calls.get(0), calls.get(0).startsWith("initModule(, 0, chat.host, 7000, "));
		assertCalls(calls, "setAudioMode(1, 8000, 1, 300)", "ssSetGLBackgroundColor(0.1, 0.2, 0.3, 1.0)");
		// `1$` changes only the last field to 0, so the engine is destroyed and the audio mode
		// goes back to 44100 Hz.
		tvs(INIT.replaceAll("1$", "0"));
		assertCalls(calls(), "Destroy()", "setAudioMode(1, 44100, 0, 0)");
		// A bare init with no fields resets the layers at once and delays Destroy, which is logged
		// only after 600 ms.
		tvs("tvs:init");
		calls = calls();
		assertCalls(calls, "ssSetLocalLayer(0.5, 0.5, 0.0, 0.0, 0.0, 0)", "ssSetRemoteLayer(3, 0.5, 0.5, 0.0, 0.0, 0.0, 0)");
		assertFalse(calls.contains("Destroy()"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(Arrays.asList("Destroy()"), calls());
		// A later init inside the delay cancels the pending teardown, so nothing is logged after
		// the wait.
		tvs(INIT, "tvs:init", INIT);
		calls();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(0, calls().size());
	}

	@Test
	public void layoutPlacesCameraBoardsUsersAndJoinsChannel() {
		tvs(INIT);
		calls();
		tvs(LAYOUT);
		assertCalls(calls(), "ssStartCapture(3, false)", "ssSetLocalLayer(0.0, 0.0, 0.0, 0.5, 0.5, 0)",
				"ssAssignChannelMask(37217, 786432, 0)", "nSetStretchMode(1, 0, 2)",
				"ssAssignChannelMask(37585, 196608, 1)", "ssSetRemoteLayer(2, 0.5, 0.5, 0.0, 0.5, 0.5, 0)",
				"ssSetVideoSize(320, 240)", "ssLogin(me)", "ssJoinChannel(5, 196623, null, null)", "ssSetGLDraw(1)");
		// The hidden preview sits one pixel off the left edge.
		assertEquals(-1, ((FrameLayout.LayoutParams) activity.findViewById(R.id.hiddenPreview).getLayoutParams()).leftMargin);
	}

	@Test
	public void deviceCommandsDriveTheEngine() {
		tvs(INIT, LAYOUT);
		calls();
		tvs("tvs:device:camtoggle", "tvs:device:cam:zoomout", "tvs:device:ledtoggle", "tvs:device:mic:1",
				"tvs:device:vol:0.5", "tvs:device:vq:640:480:200");
		assertCalls(calls(), "ssChangeDevice(true)", "setCamZoom(-1)", "ssToggleLED()", "ssSetMicVolue(0.4)",
				"ssSetVideoSize(640, 480)", "nSetSendBitrate(1, 200000, 1, 16000)", "ssStartCapture(3, true)");
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// vol:0.5 sets the music stream to half its maximum, rounded down by integer division.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void sysCommands() {
		tvs("tvs:sys:orient:l");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// The number becomes the sms: URI and %20 is decoded in the sms_body extra.
		tvs("tvs:sys:sms:123:hi%20there");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:123", sms.getDataString());
		assertEquals("hi there", sms.getStringExtra("sms_body"));
		// Any other sys value is URL-decoded and started as the data of a new intent.
		tvs("tvs:sys:http%3A%2F%2Fexample.org%2Fa");
		assertEquals("http://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
		// trycon reloads PAGE.
		tvs("tvs:sys:trycon");
		assertEquals(PAGE, url());
		tvs(INIT, "tvs:sys:exit");
		assertTrue(calls().contains("Destroy()"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyAsksThePage() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		// Back is always consumed and the page is asked; a page without app() navigates to
		// tvs:sys:exit instead.
		assertEquals("javascript:if(window.app)app('backbutton');else{location='tvs:sys:exit'}", url());
	}

	@Test
	public void lifecycleStopsEngineAndTellsThePage() {
		tvs(INIT);
		calls();
		app.pause();
		idle();
		assertEquals("javascript:app('onpause')", url());
		// Pausing tells the page and destroys a running engine right away.
		assertEquals(Arrays.asList("Destroy()"), calls());
		app.resume();
		idle();
		assertEquals("javascript:app('onresume')", url());
		app.pause();
		tvs(INIT);
		calls();
		app.stop().destroy();
		// An engine started while paused is destroyed once by stop and destroy.
		assertEquals(Arrays.asList("Destroy()"), calls());
	}

	@Test
	public void layoutNeedsAnInitAndRestartsAStoppedEngine() {
		tvs(LAYOUT);
		// A layout before any init logs nothing.
		assertEquals(0, calls().size());
		tvs(INIT, "tvs:sys:trycon", LAYOUT);
		// After trycon, the layout doesn't start GL drawing.
		assertFalse(calls().contains("ssSetGLDraw(1)"));
		tvs(INIT);
		app.pause().resume();
		calls();
		tvs(LAYOUT);
		List<String> calls = calls();
		// The pause destroyed the engine, so the layout first calls initModule again and then
		// draws.
		assertTrue(calls.get(0).startsWith("initModule("));
		assertCalls(calls, "ssSetGLDraw(1)");
	}

	@Test
	public void ignoredAndMalformedCommands() {
		// Commands from a page other than PAGE are ignored.
		client.onPageStarted(web, "http://example.org/", null);
		tvs(INIT);
		assertEquals(0, calls().size());
		client.onPageStarted(web, PAGE, null);
		// Device commands before init are ignored.
		tvs("tvs:device:ledtoggle");
		assertEquals(0, calls().size());
		tvs(INIT);
		calls();
		// mic with no value does nothing.
		tvs("tvs:device:mic");
		assertEquals(0, calls().size());
		tvs("tvs:device:vq:wide:480:200", "tvs:device:ledtoggle");
		// "wide" fails to parse. The exception is logged under tag testnative, and the next link
		// still runs.
		assertTrue(ShadowLog.getLogsForTag("testnative").get(0).msg.startsWith("tvsMain java.lang.NumberFormatException"));
		assertEquals(Arrays.asList("ssToggleLED()"), calls());
	}

	@Test
	public void autoBitrateStepsByPlacesUntilTurnedOff() {
		String six = "tvs:layout:5:0" + ":bob:0:0:0:1:1".repeat(6);
		tvs(INIT, six);
		// Six places step the camera down to 160x120 at 64000 bps; two places step it up to
		// 640x480 at 384000 bps.
		assertCalls(calls(), "ssSetVideoSize(160, 120)", "nSetSendBitrate(1, 64000, 1, 16000)");
		tvs("tvs:layout:5:0" + ":_:0:0:0:1:1".repeat(2));
		assertCalls(calls(), "ssSetVideoSize(640, 480)", "nSetSendBitrate(1, 384000, 1, 16000)");
		// vq with a trailing 0 turns automatic bitrate off and reports the settings to the page,
		// so the six-place layout later keeps the size.
		tvs(LAYOUT, "tvs:device:vq:640:480:200:0");
		assertEquals("javascript:app('cam:640x480:200')", url());
		calls();
		tvs(six);
		assertFalse(calls().contains("ssSetVideoSize(160, 120)"));
	}

	@Test
	public void fullWithAndWithoutCoordinates() {
		tvs(INIT);
		calls();
		tvs("tvs:device:full:1");
		assertCalls(calls(), "ssSetLocalLayer(0.5, 0.5, 0.0, 0.0, 0.0, 0)", "ssSetRemoteLayer(1, 0.0, 0.0, -0.01, 1.0, 1.0, 0)", "nSetStretchMode(1, 1, 1)");
		tvs("tvs:device:full:-1:0.1:0.2:0.3:0.4");
		// With coordinates, only the local layer moves, to the four given numbers at depth -0.01.
		assertEquals(Arrays.asList("ssSetLocalLayer(0.1, 0.2, -0.01, 0.3, 0.4, 0)"), calls());
	}

	@Test
	public void cameraKeysGoToARunningEngineOnly() {
		KeyEvent focus = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS);
		activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, focus);
		// Camera keys are dropped while the engine isn't running; after init, focus is handled and
		// reports true.
		assertEquals(0, calls().size());
		tvs(INIT);
		calls();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, focus));
		assertEquals(Arrays.asList("setCamFocus()"), calls());
	}
}

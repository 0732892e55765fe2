/*
 * Hosts a web page that drives a native media engine (TvsClient) through links of the form
 * tvs:group:arg:..., which shouldOverrideUrlLoading splits on colons and hands to tvsMain. Only
 * pages that share the default URL's scheme and authority, or bundled asset pages, may run these
 * commands; on any other page tvs: links are swallowed unrun. tvsMain builds the engine on init
 * and stores that command, so a later layout can rebuild the engine after onPause or a deferred
 * teardown has destroyed it. Layout then places the local camera and remote layers and joins a
 * channel, and the Java side answers the page by calling its app() function through callJS.
 */
package com.calnovex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tvsori.TvsClient;

import java.net.URLDecoder;
import java.util.TreeMap;

public class Testnative1Activity extends Activity {
	/**
	 * Base page URL; its scheme and authority also decide which pages count as app pages, and
	 * m_params is appended to it on every load.
	 */
	private String defaulturl = "http://app.example/app/fs.htm?ver=1";
	/**
	 * Either empty or "&" plus the launch intent's data string minus its first seven characters,
	 * so it extends the query of defaulturl.
	 */
	private String m_params = "";
	private TvsClient clnt = null;
	private WebView myWeb = null;
	private int m_remotes = 0;
	/**
	 * Recomputed at each page start and read when deciding whether a tvs: link may reach tvsMain.
	 */
	private boolean m_apppage = false;
    /**
     * doCapture value saved before the engine is destroyed; when restarting capture, 0 means fall
     * back to mode 3.
     */
    private int m_pausedsendstate = 0;

	private int chatinh = 0;
	private int chatinm = 12;

	/**
	 * Current send bitrate in bits per second; "vq" commands supply kilobits and are multiplied by
	 * 1000, so 384 becomes 384000.
	 */
	private int m_cambps = 384 * 1000;
	private int m_camw = 640;
	private int m_camh = 480;
	private boolean m_ec = false;
	private boolean m_caminit = false;
	/**
	 * Cleared for good once a "vq" command carries a sixth token "0"; while true, layout picks the
	 * video quality from the remote count.
	 */
	private boolean m_autobps = true;

	/**
	 * Runs JavaScript calls on the UI thread and holds the delayed engine teardown, posted with
	 * clnt as its token so it can be cancelled.
	 */
	private Handler mHandler = new Handler();
	
	private SurfaceView captureView = null;
	
	/**
	 * Keeps the last full init command under the key "init" so layout can rebuild the engine;
	 * sys:trycon removes it.
	 */
	private TreeMap m_tvs = new TreeMap();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		);
        
        setContentView(R.layout.main);
        
        clnt = new TvsClient();

		captureView = findViewById(R.id.hiddenPreview);
		SurfaceHolder captureHolder = captureView.getHolder();
		captureHolder.addCallback(clnt);
		captureHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		myWeb = findViewById(R.id.webview);
		myWeb.getSettings().setJavaScriptEnabled(true);
		myWeb.getSettings().setDomStorageEnabled(true);
		myWeb.getSettings().setDatabasePath( getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath() );
		myWeb.getSettings().setBuiltInZoomControls(false);
		myWeb.getSettings().setSupportZoom(false);
		
		myWeb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWeb.setInitialScale(100);

		myWeb.requestFocus( View.FOCUS_DOWN );
		myWeb.setBackgroundColor(1);
		myWeb.setWebViewClient(new WebViewClient() {
	        @Override           
	        public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ){
	            // Any certificate error aborts the load instead of continuing.
	            handler.cancel() ;
	        }
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	// Any load error swaps in the bundled offline page, which still counts as an app
	        	// page.
	        	myWeb.loadUrl("file:///android_asset/index.html");
	        }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// only the app's own pages (its server's or the offline one) may drive the engine
				Uri page = Uri.parse(url), app = Uri.parse(defaulturl);
				m_apppage = url.startsWith("file:///android_asset/")
					|| app.getScheme().equals(page.getScheme()) && app.getAuthority().equals(page.getAuthority());
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tvsMain always returns true, so a tvs: link is always consumed; on a non-app
				// page it is consumed without being run.
				if(url.startsWith("tvs:")) 	return !m_apppage || tvsMain( url.substring(4).split(":") );
				return false;
			}
		});
		// Launch data becomes extra query parameters, e.g. a data string whose eighth character
		// onward is "room=5" gives defaulturl plus "&room=5".
		if(getIntent().getData()!=null) m_params = "&" + getIntent().getData().toString().substring(7);
		myWeb.loadUrl(defaulturl + m_params);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(clnt.modulePtr!=0) clnt.Destroy();
    }
    @Override
    public void onPause(){
        super.onPause();
        // modulePtr of 0 means no engine exists, so pausing with no engine skips the save and the
        // notification.
        if(clnt.modulePtr!=0) {
            m_pausedsendstate = clnt.doCapture;
            clnt.Destroy();
            callJS("app('onpause')");
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        callJS("app('onresume')");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	boolean ret = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back is always handled here; a page without app() navigates to tvs:sys:exit, which
    		// only closes the activity when that page counts as an app page.
    		callJS("if(window.app)app('backbutton');else{location='tvs:sys:exit'}");
    	} else if (clnt.modulePtr == 0) {
    		ret = super.onKeyDown(keyCode, event);
    	} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
    		clnt.setCamFocus();
    	} else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
    		clnt.setCamZoom(1);
    	} else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
    		clnt.setCamZoom(-1);
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
    @Override
    public void onNewIntent (Intent intent){
    	// Reconnects only when the launch parameters change: clearing them or switching to
    	// different ones both reload the page through sys:trycon, while a repeat of the same data
    	// does nothing.
    	if( intent.getData()==null ) {
    		if( m_params.length()>0 )
    		{
    			m_params = "";
    			String[] cmd = {"sys", "trycon"};
    			tvsMain( cmd );
    		}
    	} else if( !m_params.equals("&" + intent.getData().toString().substring(7)) ) {
    		m_params = "&" + intent.getData().toString().substring(7);
    		String[] cmd = {"sys", "trycon"};
    		tvsMain( cmd );
    	}
    }
	void callJS(String js) {
		// CRLF pairs become spaces so the script stays a single javascript: URL line; load
		// failures are swallowed.
		final String jsr = js.replaceAll("\\r\\n", " ");
		mHandler.post( new Runnable() {	public void run() {
			try { myWeb.loadUrl("javascript:" + jsr ); } catch(Exception ex) { } 	} });
	}
	/**
	 * Polynomial hash with base 19 that wraps silently on long overflow; "ab" gives 97 × 19 + 98 =
	 * 1941.
	 */
	long hash_uid(String uid) {
		long h = 0;
		for(int i = 0; i < uid.length(); i++) {
			h = h * 19 + uid.charAt(i);
		}
		return h;
	}
	/**
	 * Every failure, such as a missing token or a bad number, is logged and still returns true, so
	 * the WebView never loads a tvs: URL itself.
	 */
	boolean tvsMain(final String[] cmd) { try{ 
		if(cmd[0].equals("init")) {
			// An init with fewer than nine tokens tears down: layers shrink to zero size at once,
			// and Destroy runs 600 ms later unless a new init cancels it.
			if(cmd.length < 9) { // destroy
				if(clnt.modulePtr!=0) {
					m_pausedsendstate = clnt.doCapture;
					clnt.ssSetLocalLayer(0.5f, 0.5f, 0, 0, 0, 0);
					for(int i = 0; i < 4; i++) clnt.ssSetRemoteLayer(i, 0.5f, 0.5f, 0, 0, 0, 0);
                    mHandler.postAtTime( new Runnable() { public void run() {
                        try { clnt.Destroy(); } catch(Exception ex) { } } }, clnt, SystemClock.uptimeMillis() + 600);
				}
			} else {
				m_tvs.put("init", cmd);
				m_remotes = 0;
				m_myid = cmd[1];
				mHandler.removeCallbacksAndMessages(clnt); // a pending teardown would stop the new module
				if(clnt.modulePtr!=0) clnt.Destroy();
				// cmd[2] and the integer cmd[3] configure the module; cmd[5] to cmd[7] give the
				// background colour, and cmd[8] equal to "1" selects the alternative audio mode
				// and send-bitrate arguments.
				clnt.initModule( getAssets(), "", 0, cmd[2], Integer.parseInt(cmd[3]),
					Environment.getExternalStorageDirectory().getPath() );
				clnt.ssSetSendMask(131076, 65544);
				clnt.ssSetGLSurface( findViewById(R.id.surfaceOpenGL) );
				clnt.rotationdgree = 0;
				
				m_ec = cmd[8].equals("1");
				if( m_ec ) clnt.setAudioMode( 1, 8000, 1, 300 );
				else	clnt.setAudioMode( 1, 44100, 0, 0 );
				clnt.ssSetMicVolue(0);
				clnt.ssSetVideoSize(m_camw, m_camh);
				clnt.nSetSendBitrate(clnt.modulePtr, m_cambps, 1, m_ec ? 16000 : 8000);
				clnt.ssSetGLBackgroundColor(Float.parseFloat(cmd[5]), Float.parseFloat(cmd[6]), Float.parseFloat(cmd[7]), 1);
			}
		} else if(cmd[0].equals("sys")) {
			if(cmd[1].equals("exit")) {
				if(clnt.modulePtr!=0) clnt.Destroy();
				finish();
			} else if(cmd[1].equals("trycon")) {
				m_tvs.remove("init");
				if(clnt.modulePtr!=0) clnt.Destroy();

				myWeb.loadUrl(defaulturl + m_params);

            } else if(cmd[1].equals("orient")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                setRequestedOrientation("l".equals(cmd[2]) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if(cmd[1].equals("sms")) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + cmd[2]));
				i.putExtra("sms_body", URLDecoder.decode(cmd[3]));
				startActivity(i);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(cmd[1]))));
			}
		} else if(cmd[0].equals("layout")) {
			if( clnt.modulePtr==0 )
			{
				if( !m_tvs.containsKey("init") ) return true;
				// The engine is gone but an init was remembered, so rebuild it before applying
				// this layout.
				tvsMain((String[])m_tvs.get("init"));
			}

			// Tokens are channel, rotation, then six per entry; 15 tokens give (15 - 3) / 6 = 2
			// entries.
			long remoteids[] = new long[(cmd.length - 3) / 6];
			int ri = 0;
			clnt.rotationdgree = Integer.parseInt(cmd[2]);
			// each entry is an id followed by five layer values
			for(int i = 3; i < cmd.length; ) {
				// An id starting with "_cam" is the local camera; the first start shrinks the
				// hidden preview to 1×1 at left margin -1, and later layouts only refresh its
				// surface.
				if( cmd[i++].indexOf("_cam")==0 ) {
					if( clnt.doCapture == 0 ) {
						clnt.ssStartCapture( captureView, m_pausedsendstate==0 ? 3 : m_pausedsendstate, m_caminit );
						if( !m_caminit ) {
							m_caminit = true;
							FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) captureView.getLayoutParams();
							layoutparams.leftMargin = -1;
							layoutparams.topMargin = 0;
							layoutparams.width = 1;
							layoutparams.height = 1;
							captureView.setLayoutParams(layoutparams);
						}
					} else clnt.surfaceChanged(captureView.getHolder(), 0, 0, 0);
					clnt.ssSetLocalLayer(Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), 
							Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), 0);
					clnt.nSetMirrorMode( clnt.modulePtr, -1, clnt.isFrontCam ? 1 : 0 );
					clnt.nSetStretchMode( clnt.modulePtr, -1, 0 );
				} else if(cmd[i-1].indexOf("_board")==0) {
					// Drops the six-character "_board" prefix before hashing the id.
					remoteids[ri] = hash_uid( cmd[i-1].substring(6) );
					clnt.ssAssignChannelMask( remoteids[ri], 786432, ri );
					clnt.ssSetRemoteLayer(ri++, Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), 
							Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), 0);
					clnt.nSetStretchMode( clnt.modulePtr, ri-1, 2 );
				}
				else {
					// "_" keeps a remote slot with a layer but no assigned channel.
					if(!cmd[i-1].equals("_")) {
						remoteids[ri] = hash_uid(cmd[i-1]);
						clnt.ssAssignChannelMask( remoteids[ri], 196608, ri );
						clnt.nSetStretchMode( clnt.modulePtr, ri, 0 );
					}
					clnt.ssSetRemoteLayer(ri++, Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), 
							Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), Float.parseFloat(cmd[i++]), 0);
				}
			}
			
			// Quality is reapplied only when the count of remote slots ri crosses into a new band,
			// e.g. going from 2 to 5 sends vq 320×240 at 192 kbps; the nested call needs a live
			// engine.
			if( m_autobps ) {
				if( m_remotes < 6 && ri >= 6 ) {
					String[] ss = {"device", "vq", "160", "120", "64"};
					tvsMain(ss);
				} else if( m_remotes != 5 && ri == 5 ) {
					String[] ss = {"device", "vq", "320", "240", "192"};
					tvsMain(ss);
				} else if( m_remotes != 4 && ri == 4 ) {
					String[] ss = {"device", "vq", "320", "240", "256"};
					tvsMain(ss);
				} else if( m_remotes != 3 && ri == 3 ) {
					String[] ss = {"device", "vq", "320", "240", "256"};
					tvsMain(ss);
				} else if( m_remotes > 2 && ri <= 2 ) {
					String[] ss = {"device", "vq", "640", "480", "384"};
					tvsMain(ss);
				}
			}
			
			// Channel "0" only rearranges layers; otherwise remote slots up to index 3 are cleared
			// and hidden, then the login with the stored id and the join are run.
			if(!cmd[1].equals("0")) {
				m_remotes = ri;
				while(ri<4) {
					clnt.ssClearChannelPos(ri);
					clnt.ssSetRemoteLayer(ri++, 0.5f, 0.5f, 0, 0, 0, 0);
				}
				clnt.ssLogin(m_myid);
				clnt.ssJoinChannel(Long.parseLong(cmd[1]), 196623, null, null);
			}
			
			clnt.ssSetGLDraw(1);
		} else if(clnt.modulePtr!=0 && cmd[0].equals("device")) {
			// Switching cameras is allowed only while bit 2 of doCapture is set.
			if(cmd[1].equals("camtoggle") && (clnt.doCapture & 2) > 0) {
				clnt.ssChangeDevice();
			} else if(cmd[1].equals("cam")) {
				// Reuses the key handler, which ignores the null event for these three keys while
				// an engine exists.
				onKeyDown( cmd[2].equals("zoomin") ? KeyEvent.KEYCODE_ZOOM_IN : (cmd[2].equals("zoomout") ? KeyEvent.KEYCODE_ZOOM_OUT : KeyEvent.KEYCODE_FOCUS), null );
			} else if(cmd[1].equals("ledtoggle")) {
				clnt.ssToggleLED();
			} else if(cmd[1].equals("mic") && cmd.length > 2) {
				clnt.ssSetMicVolue( cmd[2].equals("1") ? 0.4f : 0 );
			} else if(cmd[1].equals("vol") && cmd.length > 2) {
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				// Volume is a fraction of the maximum, truncated; 0.5 with a maximum of 15 sets 7.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (Float.parseFloat(cmd[2]) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			} else if(cmd[1].equals("vq") && cmd.length > 4) {
				int cw = Integer.parseInt(cmd[2]);
				int ch = Integer.parseInt(cmd[3]);
				int bps = Integer.parseInt(cmd[4]) * 1000;
				if( cmd.length > 5 && cmd[5].equals("0") ) m_autobps = false;
				// Unchanged size and bitrate cost nothing; a change restarts capture only if the
				// camera was started before.
				if( cw != m_camw || ch != m_camh || bps != m_cambps ) {
					m_camw = cw;
					m_camh = ch;
					m_cambps = bps;
					clnt.ssSetVideoSize(m_camw, m_camh);
					clnt.nSetSendBitrate(clnt.modulePtr, m_cambps, 1, m_ec ? 16000 : 8000);
					if( m_caminit ) clnt.ssStartCapture( captureView, m_pausedsendstate==0 ? 3 : m_pausedsendstate, m_caminit );
					if( !m_autobps ) callJS("app('cam:" + clnt.realCapWidth + "x" + clnt.realCapHeight + ":" + cmd[4] + "')");
				}
			} else if(cmd[1].equals("full")) {
				int f = Integer.parseInt(cmd[2]);
				// Short form fills the view with one layer: f of -1 is the local camera, otherwise
				// remote slot f, and all others are hidden.
				if(cmd.length < 7) {
					for(int i = 0; i < 4; i++) clnt.ssSetRemoteLayer(i, 0.5f, 0.5f, 0, 0, 0, 0);
					if(f==-1) clnt.ssSetLocalLayer(0, 0, -0.01f, 1, 1, 0);
					else {
						clnt.ssSetLocalLayer(0.5f, 0.5f, 0, 0, 0, 0);
						clnt.ssSetRemoteLayer(f, 0, 0, -0.01f, 1, 1, 0);
					}
					clnt.nSetStretchMode( clnt.modulePtr, f, 1 );
					return true;
				}
				// Long form sets position and size for the chosen layer while other layers keep
				// their placement.
				if(f==-1) clnt.ssSetLocalLayer(Float.parseFloat(cmd[3]), Float.parseFloat(cmd[4]), 
						-0.01f, Float.parseFloat(cmd[5]), Float.parseFloat(cmd[6]), 0);
				else clnt.ssSetRemoteLayer(f, Float.parseFloat(cmd[3]), Float.parseFloat(cmd[4]), 
						-0.01f, Float.parseFloat(cmd[5]), Float.parseFloat(cmd[6]), 0);
			}
		}
		return true;
	} catch(Exception e) { Log.d("testnative", "tvsMain " + e.toString()); } 
		return true; };
	/**
	 * Set by init from cmd[1] and used for the login when a layout joins a channel.
	 */
	private String m_myid;
}

// A plain stand-in for the native video-chat engine (camera, microphone, OpenGL renderer,
// connection to the chat server), which can't be had here. It keeps only the state that the
// activity reads and logs each call under the tag "TvsClient"; it captures, draws and sends nothing.
package com.tvsori;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TvsClient implements SurfaceHolder.Callback {
	public long modulePtr = 0;
	public int doCapture = 0;
	public boolean isFrontCam = false;
	public int realCapWidth = 0;
	public int realCapHeight = 0;
	public int rotationdgree = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;

	private static void log(String name, Object... args) {
		Log.d("TvsClient", name + "(" + TextUtils.join(", ", args) + ")");
	}

	public void initModule(AssetManager assets, String path, int flags, String host, int port, String storage) {
		log("initModule", path, flags, host, port, storage);
		modulePtr = 1;
	}
	public void Destroy() {
		log("Destroy");
		modulePtr = 0;
		doCapture = 0;
	}
	public void ssSetSendMask(int video, int audio) { log("ssSetSendMask", video, audio); }
	public void ssSetGLSurface(SurfaceView view) { log("ssSetGLSurface", view != null); }
	public void setAudioMode(int channels, int rate, int echoCancel, int delay) { log("setAudioMode", channels, rate, echoCancel, delay); }
	public void ssSetMicVolue(float volume) { log("ssSetMicVolue", volume); }
	public void ssSetVideoSize(int width, int height) {
		log("ssSetVideoSize", width, height);
		videoWidth = width;
		videoHeight = height;
		if (doCapture != 0) {
			realCapWidth = width;
			realCapHeight = height;
		}
	}
	public void nSetSendBitrate(long module, int bps, int video, int audioBps) { log("nSetSendBitrate", module, bps, video, audioBps); }
	public void ssSetGLBackgroundColor(float r, float g, float b, float a) { log("ssSetGLBackgroundColor", r, g, b, a); }
	public void ssSetLocalLayer(float x, float y, float z, float w, float h, int flags) { log("ssSetLocalLayer", x, y, z, w, h, flags); }
	public void ssSetRemoteLayer(int index, float x, float y, float z, float w, float h, int flags) { log("ssSetRemoteLayer", index, x, y, z, w, h, flags); }
	public void ssStartCapture(SurfaceView preview, int mode, boolean reinit) {
		log("ssStartCapture", mode, reinit);
		doCapture = mode;
		realCapWidth = videoWidth;
		realCapHeight = videoHeight;
	}
	public void nSetMirrorMode(long module, int index, int mirror) { log("nSetMirrorMode", module, index, mirror); }
	public void nSetStretchMode(long module, int index, int mode) { log("nSetStretchMode", module, index, mode); }
	public void ssAssignChannelMask(long uid, int mask, int index) { log("ssAssignChannelMask", uid, mask, index); }
	public void ssClearChannelPos(int index) { log("ssClearChannelPos", index); }
	public void ssLogin(String id) { log("ssLogin", id); }
	public void ssJoinChannel(long channel, int mask, String password, String extra) { log("ssJoinChannel", channel, mask, password, extra); }
	public void ssSetGLDraw(int draw) { log("ssSetGLDraw", draw); }
	public void ssChangeDevice() {
		isFrontCam = !isFrontCam;
		log("ssChangeDevice", isFrontCam);
	}
	public void ssToggleLED() { log("ssToggleLED"); }
	public void setCamFocus() { log("setCamFocus"); }
	public void setCamZoom(int step) { log("setCamZoom", step); }

	public void surfaceCreated(SurfaceHolder holder) { log("surfaceCreated"); }
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { log("surfaceChanged", format, width, height); }
	public void surfaceDestroyed(SurfaceHolder holder) { log("surfaceDestroyed"); }
}

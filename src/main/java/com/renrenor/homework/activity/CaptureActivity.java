/*
 * Scans QR codes from the live camera preview. The camera is opened only once the preview surface
 * exists. If the surface is already alive, onResume opens the camera directly; otherwise it
 * registers for surfaceCreated to do so. onPause stops and releases the camera. Each preview frame
 * is decoded as a luminance image, and the first frame that decodes stops further frames, opens
 * http or https text in a browser or toasts anything else, and finishes the screen.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renrenor.homework.R;
import com.renrenor.homework.tools.ToastUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫：相机预览帧里识别二维码，网址用浏览器打开，其它内容直接显示
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceView surfaceView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; it keeps the camera from being opened
	 * twice for one surface.
	 */
	private boolean hasSurface;
	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Frame callbacks are detached first so none arrives on a camera that is being
			// released, and nulling the field makes a second pause do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (IOException | RuntimeException e) {
			ToastUtil.show(this, "相机打开失败");
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Uses the first width×height bytes of the frame as the luminance plane, over the whole
		// frame and not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		String text;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return;// 没识别出来，等下一帧
		} finally {
			// Resets the reader after every attempt, decoded or not, before the next frame comes
			// in.
			reader.reset();
		}
		// Stops frame callbacks at once, so frames that arrive before finish takes effect are not
		// decoded again.
		camera.setPreviewCallback(null);
		// The prefix test is case-sensitive, so any other text, including upper-case schemes, is
		// only toasted.
		if (text.startsWith("http://") || text.startsWith("https://")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
		} else {
			ToastUtil.show(this, text);
		}
		finish();
	}
}

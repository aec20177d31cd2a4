/*
 * Plays one voice clip at a time through a single static MediaPlayer, switching the given
 * ImageView between an animation and a still image chosen by VOICEPAGE. playVoicelocal first stops
 * any current clip, records path, position, view and page in static fields, then prepares
 * asynchronously. The prepared callback starts playback, the animation and listener.start.
 * Completion, error and stopMediaP restore the still image and fire listener.finish once. All of
 * this state is static and unsynchronized, so every caller shares the same current clip.
 */
package com.renrenor.homework.tools;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MyApplication;

import java.io.IOException;

/**
 * 语音播放：同一时间只播一条，播放时 ImageView 显示动画，停止后换回静止图片。<br>
 * 调用 play 之后再给 listener 赋值：真正开始播放时回调 start()，播完或被停止时回调 finish()。
 */
public class VoicePlayUtil {

	public interface PlayListener {
		void start();

		void finish();
	}

	/** 播放的位置，决定动画和静止图片 */
	public enum VOICEPAGE {
		CHATLEFT(R.drawable.chatfrom_voice_animlist, R.drawable.chatfrom_voice_playing4),
		CHATRIGHT(R.drawable.chatto_voice_animlist, R.drawable.chatto_voice_playing4),
		HOMEWORKFEED(R.drawable.homeworkfeed_voice_animlist, R.drawable.homework_feed_voice_nor),
		LANGDUPLAY(R.drawable.langdu_play_animlist, R.drawable.langdu_no_play);

		/**
		 * anim must be an animation-list drawable, because onPrepared casts the view's drawable to
		 * AnimationDrawable. still is shown once playback stops.
		 */
		final int anim, still;

		VOICEPAGE(int anim, int still) {
			this.anim = anim;
			this.still = still;
		}
	}

	/**
	 * This listener fires only once: stopMediaP clears it before calling finish. It has to be set
	 * after each play call, because the stop inside play would otherwise use it up and fire finish
	 * on it.
	 */
	public static PlayListener listener;

	private static MediaPlayer mediaPlayer;
	private static String curPath;
	private static int curPosition;
	private static ImageView curView;
	private static VOICEPAGE curPage;

	/** 播放下载缓存到本地的语音文件 */
	public static void playVoiceUrl(String name, ImageView view, boolean canStop, int position,
			VOICEPAGE page) throws IOException {
		// name is appended directly to the audio cache directory, so it must be the bare cached
		// file name.
		playVoicelocal(MyApplication.cache_fileaudio + name, view, canStop, position, page);
	}

	/**
	 * 播放本地语音文件，先停掉正在播放的。
	 * canStop 为 true 时，再点正在播放的同一条（同一路径和位置）只停止不重播。
	 */
	public static void playVoicelocal(String path, ImageView view, boolean canStop, int position,
			VOICEPAGE page) throws IOException {
		// Sameness is checked before stopMediaP clears mediaPlayer. Tapping the clip already
		// playing at the same position with canStop only stops it; any other tap restarts from the
		// beginning.
		boolean same = mediaPlayer != null && path.equals(curPath) && position == curPosition;
		stopMediaP();
		if (same && canStop) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			// If the source cannot be set, the new player is released and the exception is
			// rethrown, with the old clip already stopped.
			player.setDataSource(path);
		} catch (IOException e) {
			player.release();
			throw e;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				// curView and curPage are read from the static fields when the callback runs, not
				// captured when play is called.
				curView.setImageResource(curPage.anim);
				((AnimationDrawable) curView.getDrawable()).start();
				if (listener != null) {
					listener.start();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopMediaP();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopMediaP();
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});
		// State is stored before prepareAsync so the prepared callback finds this clip's view and
		// page.
		mediaPlayer = player;
		curPath = path;
		curPosition = position;
		curView = view;
		curPage = page;
		player.prepareAsync();
	}

	/** 停止播放，图片换回静止状态，回调并清掉 listener */
	public static void stopMediaP() {
		// The image is restored only when a player was live. curView is cleared, but curPage is
		// kept.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			curView.setImageResource(curPage.still);
			curView = null;
		}
		if (listener != null) {
			// The listener field is cleared before finish runs, so a finish callback that sets a
			// new listener or starts another clip does not lose it.
			PlayListener l = listener;
			listener = null;
			l.finish();
		}
	}
}

/*
 * Draws a camera-target overlay: a three-stroke frame, a progress gauge above it and a rounded
 * status box near the bottom edge. Callers push state in through setState (frame, SDKInfo,
 * progress, target flag) and updateStatus (text for the decode phase). Each of these schedules
 * invalidate(), and onDraw reads the shared fields to choose what to draw. Two Handler loops tick
 * once a second beside this: a countdown that drops progress to 0 unless onDraw keeps resetting
 * it, and a loop that cycles the dots of the decoding message.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;

import org.apache.commons.lang3.StringUtils;

/**
 * ターゲットのサンプルビューです。
 */
public class DefaultTargetView extends View {
	// 画面下端からのマージン
	private float bottomMargin = dpToPx(52);
	// 枠の幅に対する進捗ゲージの幅の比率
	private float progressRectPer = 0.82f;
	// プログレス(0-100, -1はプログレス非表示)
	private int progress = -1;
	/**
	 * Set only by setState; onDraw draws status text only when this is non-null, and updateStatus
	 * reads its decode type, so setState must run before updateStatus.
	 */
	private SDKInfo sdkInfo = null;
	/**
	 * When frameRect is null and this is false, onDraw draws only the transparent overlay and
	 * returns, skipping the gauge and the status text.
	 */
	private Boolean hasTarget = false;
	/**
	 * Frame in px after setState converts it; null means no frame is drawn.
	 */
	private RectF frameRect = null;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the view, so the dots
	 * loop runs there even though onDraw starts it from a new Thread.
	 */
	private Handler dotsHandler = new Handler();
	/**
	 * onDraw sets this true once to start a dots loop; the loop stops itself when it reads false,
	 * which happens after 3600 ticks or once the view is detached.
	 */
	private Boolean dotsRunning = false;
	/**
	 * Seconds since the dots loop started; its value mod 4 picks the number of dots.
	 */
	private int dotsTicks = 0;
	private Handler countdownHandler = new Handler();
	/**
	 * Set true by onDraw on the first redraw with progress > 0; set false when the countdown
	 * expires or when progress 0 is drawn.
	 */
	private Boolean countdownRunning = false;
	/**
	 * onDraw zeroes this on every redraw with progress > 0, so it counts seconds since the last
	 * such redraw.
	 */
	private int countdownTicks = 0;

	//UIに表示するテキスト
	private String previewingWithDecodeText;
	/**
	 * The with-decode and decode-with-preview texts are String.format patterns filled with
	 * lightText or frameText; decodeWithoutPreviewText is filled with the dot string.
	 */
	private String previewingWithoutDecodeText;
	private String decodeWithPreviewText;
	private String decodeWithoutPreviewText;
	private String lightText;
	private String frameText;
	/**
	 * Written by updateStatus under lock; when null, onDraw builds a default text from SDKInfo.
	 */
	private String statusText = null;
	/**
	 * Current frame of the dots animation, shown while decoding without preview.
	 */
	private String decodingMessage;

	// 排他用ロック
	private final Object lock = new Object();

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public DefaultTargetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The six texts are read once here, each falling back to a library string resource.
		loadAttributes(context, attrs);
	}

	/**
	 * dp値をpx値に変換
	 * @param dp dp値
	 * @return px値
	 */
	private float dpToPx(float dp) {
		// スケール
		float result = getResources().getDisplayMetrics().density;
		// 変換して返す
		return result * dp;
	}

	/**
	 * プログレス表示ゲージのカウントダウンを行います。
	 */
	private void startCountdown() {
		// Starting from zero lets a restarted countdown run its full length.
		countdownTicks = 0;
		countdownHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdownTicks++;
				// The 11th tick with no reset comes about 11 s after the last progress redraw;
				// tick 10 still re-posts.
				if (countdownTicks > 10) {
					// 10秒経過しました
					countdownRunning = false;
					// Progress 0 sends the next onDraw into its progress == 0 branch, which hides
					// the gauge and keeps the countdown off.
					progress = 0;
					post(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
				}
				// Also ends the loop when onDraw cleared the flag after drawing progress 0.
				if (!countdownRunning) {
					return;
				}
				countdownHandler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	/**
	 * XMLリソースファイルに定義した属性を読み込みます。
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	private void loadAttributes(Context context, AttributeSet attrs) {
		// View定義とTypedArrayを結びつける
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DefaultTargetView, 0, 0);
		// previewing with decode text
		previewingWithDecodeText = a.getString(R.styleable.DefaultTargetView_txtPreviewingWithDecode);
		// StringUtils.isEmpty treats an unset attribute (null) and an empty string alike.
		if(StringUtils.isEmpty(previewingWithDecodeText)){
			previewingWithDecodeText = getContext().getString(R.string.lightid_default_txtPreviewingWithDecode);
		}
		// previewing without decode text
		previewingWithoutDecodeText = a.getString(R.styleable.DefaultTargetView_txtPreviewingWithoutDecode);
		if(StringUtils.isEmpty(previewingWithoutDecodeText)){
			previewingWithoutDecodeText = getContext().getString(R.string.lightid_default_txtPreviewingWithoutDecode);
		}
		// decode with preview text
		decodeWithPreviewText = a.getString(R.styleable.DefaultTargetView_txtDecodeWithPreview);
		if(StringUtils.isEmpty(decodeWithPreviewText)){
			decodeWithPreviewText = getContext().getString(R.string.lightid_default_txtDecodeWithPreview);
		}
		// decode without preview text
		decodeWithoutPreviewText = a.getString(R.styleable.DefaultTargetView_txtDecodeWithoutPreview);
		if(StringUtils.isEmpty(decodeWithoutPreviewText)){
			decodeWithoutPreviewText = getContext().getString(R.string.lightid_default_txtDecodeWithoutPreview);
		}
		// light text
		lightText = a.getString(R.styleable.DefaultTargetView_txtLight);
		if(StringUtils.isEmpty(lightText)){
			lightText = getContext().getString(R.string.lightid_default_txtLight);
		}
		// frame text
		frameText = a.getString(R.styleable.DefaultTargetView_txtFrame);
		if(StringUtils.isEmpty(frameText)){
			frameText = getContext().getString(R.string.lightid_default_txtFrame);
		}
		// Recycled only after all six reads; the TypedArray must not be used after this.
		a.recycle();
	}

	/**
	 * 画面下端のマージンを除く領域を透明色で塗りつぶします。
	 * @param canvas Canvas
	 */
	private void drawDimOverlay(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.argb(0, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
		// Stops bottomMargin above the bottom edge, where the status box is drawn.
		canvas.drawRect(0, 0, getWidth(), getHeight() - bottomMargin, paint);
	}

	/**
	 * ターゲットとなる枠を描画します。
	 * @param canvas Canvas
	 * @param rect 枠
	 */
	private void drawFrame(Canvas canvas, RectF rect) {
		// Three concentric round rects share stroke lw: white just outside, yellow on the rect,
		// black just inside. Radii shift by lw so the corners stay concentric; at density 2, lw =
		// 2.5 px and the radii are 17.5, 15 and 12.5 px.
		float lw = dpToPx(1.25f);
		float cs = dpToPx(7.5f);
		float cr = dpToPx(7.5f);
		Paint paint1 = new Paint();
		paint1.setColor(Color.argb(255, 255, 255, 255));
		paint1.setStrokeWidth(lw);
		paint1.setStyle(Paint.Style.STROKE);
		paint1.setAntiAlias(true);
		int blackColor = Color.argb(255, 0, 0, 0);

		Paint paint2 = new Paint();
		paint2.setColor(Color.argb(255, 255, 241, 0));
		paint2.setStrokeWidth(lw);
		paint2.setStyle(Paint.Style.STROKE);

		Paint paint3 = new Paint();
		paint3.setColor(blackColor);
		paint3.setStrokeWidth(lw);
		paint3.setStyle(Paint.Style.STROKE);
		paint3.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect.left - lw, rect.top - lw, rect.right + lw, rect.bottom + lw), cs + lw, cr + lw, paint1);
		canvas.drawRoundRect(rect, cs, cr, paint2);
		canvas.drawRoundRect(new RectF(rect.left + lw, rect.top + lw, rect.right - lw, rect.bottom - lw), cs - lw, cr - lw, paint3);
		// Stays true until the next setState overwrites it, so later redraws with a null frame
		// still reach the gauge and text code.
		hasTarget = true;
	}

	/**
	 * 枠の位置から進捗を表示します。
	 * @param canvas Canvas
	 * @param rect 枠の位置
	 * @param progress 進捗(0-100)
	 */
	private void drawProgress(Canvas canvas, RectF rect, int progress) {
		float lw = dpToPx(2.25f);
		float ls = dpToPx(1.25f);
		float cl = dpToPx(2.5f);
		float cs = dpToPx(2.5f);
		// Side inset that centres a gauge progressRectPer wide; for a 500 px frame, abw = (500 -
		// 410) / 2 = 45, giving a 410 px gauge.
		float abw = ((rect.right - rect.left) - (rect.right - rect.left) * progressRectPer) / 2.0f;
		float pmb = dpToPx(14);
		Paint paint1 = new Paint();
		paint1.setColor(Color.argb(255, 255, 255, 255));
		paint1.setStrokeWidth(lw);
		paint1.setStyle(Paint.Style.STROKE);
		paint1.setAntiAlias(true);
		Paint paint3 = new Paint();
		paint3.setColor(Color.argb(255, 0, 0, 0));
		paint3.setStrokeWidth(ls);
		paint3.setStyle(Paint.Style.STROKE);
		paint3.setAntiAlias(true);
		Paint paint2 = new Paint();
		paint2.setColor(Color.argb(255, 255, 241, 0));
		paint2.setStrokeWidth(lw);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setAntiAlias(true);
		// The gauge is lw tall and its bottom edge sits pmb above the frame top.
		RectF rect2 = new RectF(rect.left + abw, rect.top - pmb - lw, rect.right - abw, rect.top - pmb);
		// Drawn in order black outline (ls wider on every side), white track, yellow fill, because
		// each later draw covers the earlier ones.
		canvas.drawRoundRect(new RectF(rect2.left - ls, rect2.top - ls, rect2.right + ls, rect2.bottom + ls), cs + ls, cl + ls, paint3);
		canvas.drawRoundRect(rect2, cs, cl, paint1);
		// Fill width is linear in progress (0-100); progress 50 on a 410 px gauge fills 205 px.
		canvas.drawRoundRect(new RectF(rect2.left, rect2.top, rect2.left + (rect2.right - rect2.left) * progress / 100.f, rect2.bottom), cs, cl, paint2);
	}

	/**
	 * 画面下部にステータステキストを表示します。
	 * @param canvas Canvas
	 * @param text ステータステキスト
	 */
	private void drawStatusText(Canvas canvas, String text) {
		// The box is 70% of the view width, each row is 30 dp tall and the text size is 18 dp.
		float ts = dpToPx(18);
		float tw = getWidth() * 0.7f;
		float th = dpToPx(30);
		float cs = dpToPx(5.2f);
		float cl = dpToPx(5.2f);
		Paint p1 = new Paint();
		p1.setColor(Color.argb(128, 216, 216, 216));
		p1.setStyle(Paint.Style.FILL);
		p1.setAntiAlias(true);
		Paint p2 = new Paint();
		p2.setColor(Color.argb(255, 65, 65, 65));
		p2.setTextSize(ts);
		p2.setShadowLayer(2, 2, 2, Color.argb(255, 255, 255, 255));
		p2.setAntiAlias(true);
		// split always returns at least one element, so an empty text still gives one row; text
		// must not be null.
		String[] lines = text.split(System.getProperty("line.separator"));
		// The box starts one row above the margin line and grows downward by one row per extra
		// line; for 2 lines with th = 60 px it spans H - m - 60 to H - m + 60.
		canvas.drawRoundRect(new RectF(getWidth() / 2 - tw / 2, getHeight() - bottomMargin - th, getWidth() / 2 + tw / 2, getHeight() - bottomMargin + ((lines.length - 1) * th)), cs, cl, p1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			float w = p2.measureText(line);
			// Each line is centred by its measured width; the baseline sits ts/2 above the margin
			// line and moves down th per row.
			canvas.drawText(line, getWidth() / 2 - tw / 2 + (tw - w) / 2, getHeight() - bottomMargin - ts / 2 + (i * th), p2);
		}
	}

	/**
	 * ステータステキストのドットのアニメーションをします。
	 */
	private void startDotsAnimation() {
		dotsTicks = 0;
		dotsHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dotsTicks++;
				// At one tick a second, 3600 ticks is about an hour; clearing the flag makes the
				// next check end the loop.
				if (dotsTicks > 3600) {
					// 1時間過ぎたら止める
					dotsRunning = false;
				}
				if (!dotsRunning) {
					return;
				}
				// Ticks 1, 2, 3, 4 give "..", "...", "" and "."; onDraw seeded "." before tick 1,
				// so the text cycles through 1, 2, 3 and 0 dots.
				if (dotsTicks % 4 == 0 ) {
					decodingMessage = String.format(decodeWithoutPreviewText, ".");
				} else if (dotsTicks % 4 == 1) {
					decodingMessage = String.format(decodeWithoutPreviewText, "..");
				} else if (dotsTicks % 4 == 2) {
					decodingMessage = String.format(decodeWithoutPreviewText, "...");
				} else if (dotsTicks % 4 == 3) {
					decodingMessage = String.format(decodeWithoutPreviewText, "");
				}
				post(new Runnable() {
					@Override
					public void run() {
						// 再描画
						invalidate();
					}
				});
				// Re-posts itself only while dotsRunning stayed true.
				dotsHandler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	/**
	 * 受信専用...
	 * SDK内からターゲットの位置が変更された際に呼び出されます。
	 * 座標はdp値で渡され、px値に変換して保持します。
	 * @param rectf ターゲット座標
	 * @param sdkInfo SDK情報
	 * @param progress 進捗(0-100)
	 * @param hasTarget ターゲットを取得したときにtrue
	 */
	protected void setState(RectF rectf, SDKInfo sdkInfo, int progress, Boolean hasTarget) {
		// A null rect is stored as null, so onDraw draws no frame and the FrameID check is
		// skipped; a non-null rect needs a non-null sdkInfo.
		if (rectf != null) {

			// FrameID ignores the given coordinates and centres a square 80% of the shorter side.
			// For 1080x1920 the side is 864, giving left 1080 - 540 - 432 = 108, top 528, right
			// 972 and bottom 1392.
			if (sdkInfo.getDecodeType().equals(DecodeType.FrameID)) {
				float width = getWidth();
				float height = getHeight();
				float cameraSize;
				//Portrait or Landscape 判定
				if (width > height) {
					// Landscape
					cameraSize = height;
				} else {
					cameraSize = width;
				}
				float rate = 0.8f;
				float surfaceSize = cameraSize * rate;
				float harfSurfaceSize = surfaceSize / 2.0f;
				// 画面中央に配置
				rectf = new RectF(getWidth() - getWidth() / 2 - harfSurfaceSize, getHeight() - getHeight() / 2 - harfSurfaceSize, getWidth() - getWidth() / 2 - harfSurfaceSize + surfaceSize,
						getHeight() - getHeight() / 2 - harfSurfaceSize + surfaceSize);
			} else {
				// Other decode types pass dp coordinates, which are scaled to px.
				rectf = new RectF(dpToPx(rectf.left), dpToPx(rectf.top), dpToPx(rectf.right), dpToPx(rectf.bottom));
			}

		}
		// ターゲットの位置(px値)
		this.frameRect = rectf;
		// SDK情報
		this.sdkInfo = sdkInfo;
		// プログレス(0-100)
		this.progress = progress;
		//ターゲットを認識したか
		this.hasTarget = hasTarget;
		// Invalidate
		post(new Runnable() {
			@Override
			public void run() {
				// Posting routes invalidate through the view's message queue, whichever thread
				// called setState.
				invalidate();
			}
		});
	}

	/**
	 * 受信専用...
	 * SDK内での状態遷移に伴いUIに表示させるテキストを更新します。<br>
	 * 状態遷移の詳細はDecodePhaseを参照。
	 * @param status デコード状態
	 */
	protected void updateStatus(DecodeStatus status) {
		// The lock covers only these writes; onDraw reads statusText without it.
		synchronized (lock) {
			switch (status.getDecodePhase()) {
				// Decode types other than LightID and FrameID leave statusText unchanged in this
				// phase.
				case Decoding:
					if (sdkInfo.getDecodeType().equals(DecodeType.LightID)) {
						this.statusText = String.format(previewingWithDecodeText, lightText);
					} else if (sdkInfo.getDecodeType().equals(DecodeType.FrameID)) {
						this.statusText = String.format(previewingWithDecodeText, frameText);
					}
					break;
				case ExecutingAuthentication:
					this.statusText = getResources().getString(R.string.lightid_default_txtDecodeExecutingAuthentication);
					break;
				case AuthenticationFailed:
					this.statusText = getResources().getString(R.string.lightid_default_txtDecodeAuthenticationFailed);
					break;
				case AuthenticationImageRequired:
					this.statusText = getResources().getString(R.string.lightid_default_txtDecodeAuthenticationImageRequired);
					break;
				// Clearing the text makes onDraw fall back to the default built from SDKInfo.
				default:
					this.statusText = null;
					break;
			}
		}

		// Redraw after 500 ms on dotsHandler's Looper, not through post().
		dotsHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				invalidate();

			}
		}, 500);

	}

	/**
	 * Viewを描画します。<br>
	 * 本メソッドは変更できません。変更したい場合はSurfaceViewを作るなどの独自カスタマイズを行ってください。<br>
	 * @param canvas Canvas
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// ターゲットの座標があれば、ターゲットを描画する
		if (frameRect != null) {
			drawFrame(canvas, frameRect);
		} else {
			// With no frame and no target, nothing but the overlay is drawn.
			if (!hasTarget) {
				// ターゲットがまだ何も見つかって無ければ、塗りつぶして何も表示しないで終わる
				drawDimOverlay(canvas);
				return;
			}
		}
		// プログレスがあれば
		if (progress > 0) {
			// The gauge needs a frame, but the countdown below runs even without one.
			if (frameRect != null) {
				// プログレス(0-100)
				drawProgress(canvas, frameRect, progress);
			}
			// カウントダウン中ならカウントをリセット
			if (countdownRunning) {
				// Zeroing keeps a running countdown from expiring while progress redraws keep
				// arriving.
				countdownTicks = 0;
			} else {
				// Only the first redraw starts a countdown; later ones reset the running one.
				countdownRunning = true;
				// The new thread only schedules the first tick; every tick runs on
				// countdownHandler's Looper.
				new Thread(new Runnable() {
					@Override
					public void run() {
						startCountdown();
					}
				}).start();
			}
		} else if (progress == 0) {
			// これ以上動かないようにする
			countdownRunning = false;
			// The frame is redrawn after the overlay, so with a frame present it is drawn twice in
			// this pass.
			drawDimOverlay(canvas);
			if (frameRect != null) {
				drawFrame(canvas, frameRect);
			}
		}
		// SDK情報があれば、ステータス文字列を表示
		if (sdkInfo != null) {
			// テキスト
			String text = statusText;
			// Non-LightID types use frameText. Without preview, Previewing shows the plain text
			// and Decoding shows the dots animation. Any other camera status gives an empty
			// string.
			if (text == null) {
				// 表示するデフォルトの文字列を生成
				if (sdkInfo.isDecodeWithPreview()) {
					if (CameraStatus.Previewing.equals(sdkInfo.getCameraStatus())) {
						if (sdkInfo.getDecodeType().equals(DecodeType.LightID)) {
							text = String.format(previewingWithDecodeText, lightText);
						} else {
							text = String.format(previewingWithDecodeText, frameText);
						}
					} else if (CameraStatus.Decoding.equals(sdkInfo.getCameraStatus())) {
						if (sdkInfo.getDecodeType().equals(DecodeType.LightID)) {
							text = String.format(decodeWithPreviewText, lightText);
						} else {
							text = String.format(decodeWithPreviewText, frameText);
						}
					} else {
						text = "";
					}
				} else {
					if (CameraStatus.Previewing.equals(sdkInfo.getCameraStatus())) {
						text = previewingWithoutDecodeText;
					} else if (CameraStatus.Decoding.equals(sdkInfo.getCameraStatus())) {
						// DefaultのDecoding中のView
						if (!dotsRunning) {
							// Set before the thread starts, so later redraws while decoding do not
							// start a second loop.
							dotsRunning = true;
							// Seeds the first frame so the message shows during the second before
							// the first tick.
							decodingMessage = String.format(decodeWithoutPreviewText, ".");
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									startDotsAnimation();
								}
							});
							t.start();
						}
						text = decodingMessage;
					} else {
						//その他のステータスも空白
						text = "";
					}
				}
			}
			// テキスト文字列を表示
			drawStatusText(canvas, text);
		}
	}

	/**
	 * The dots loop stops at its next tick; onDraw starts it again if the view is drawn while decoding.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the dots loop is stopped; the countdown keeps ticking until it expires or progress
		// 0 is drawn.
		dotsRunning = false;
	}
}

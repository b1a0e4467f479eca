package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * イメージをオーバーレイ表示するためのビューです。
 */
public class OverlayImageView extends View {
	// オーバーレイイメージ
	private Bitmap image;
	// オーバーレイイメージの表示座標
	private PointF position = null;
	// オーバーレイイメージの表示
	private boolean visible = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public OverlayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * オーバーレイイメージを描画します。
	 * @param canvas Canvas
	 * @param position 位置
	 */
	private void drawImage(Canvas canvas, PointF position) {
		if (image != null) {
			// The image is centred on position; position must be non-null whenever visible is true
			// and an image is set.
			canvas.drawBitmap(image, position.x - image.getWidth() / 2, position.y - image.getHeight() / 2, null);
		}
	}

	/**
	 * 受信専用...
	 * イメージを設定します。
	 * @param position 位置
	 * @param image イメージ
	 */
	protected void setImage(PointF position, Bitmap image) {
		if (position != null) {
			this.position = position;
		} else {
			this.position =  null;
		}
		// The image is scaled to a square a third of the view width, ignoring its aspect ratio; a
		// 1080 px view gives 359x359. Call after layout, since a zero width makes
		// createScaledBitmap throw.
		if (image != null) {
			// ビューの幅から大きさを決める
			this.image = Bitmap.createScaledBitmap(image, (int) (this.getWidth() * (0.333f)), (int) (this.getWidth() * (0.333f)), false);
		} else {
			this.image = null;
		}
	}

	/**
	 * 受信専用...
	 * イメージの表示を設定します。
	 * @param visible イメージの表示
	 */
	protected void setOverlayVisible(boolean visible) {
		this.visible = visible;
		// setImage does not redraw, so a new image appears on the next invalidate, such as this
		// one.
		post(new Runnable() {
			@Override
			public void run() {
				// 再描画
				invalidate();
			}
		});
	}

	/**
	 * Viewを描画します。<br>
	 * 本メソッドは変更できません。変更したい場合はSurfaceViewを作るなどの独自カスタマイズを行ってください。<br>
	 * @param canvas Canvas
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (visible) {
			drawImage(canvas, position);
		}
	}
}

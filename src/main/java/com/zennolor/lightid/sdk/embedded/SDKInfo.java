/*
 * Holds a snapshot of SDK state: support status, decode type, startup sequence, preview decoding,
 * camera status and two prefetch times. Package code builds it through the package-private
 * constructor, and it is read through getters. The fields are final and set once, but the Date
 * getters return the stored objects themselves. DefaultTargetView reads the decode type, camera
 * status and decodeWithPreview to choose its frame shape and status text.
 */
package com.zennolor.lightid.sdk.embedded;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;

import java.util.Date;

/**
 * SDKの情報
 */
public class SDKInfo {
	private final SupportStatus supportStatus;
	private final DecodeType decodeType;
	private final StartupSequence startupSequence;
	private final boolean decodeWithPreview;
	private final CameraStatus cameraStatus;
	/**
	 * Held by reference, so any change a caller makes to these Date objects shows through the
	 * getters.
	 */
	private final Date prefetchServiceListTimestamp;
	private final Date prefetchConvertListTimestamp;

	/**
	 * コンストラクタ
	 * @param supportStatus サポート状況
	 * @param decodeType デコードタイプ
	 * @param startupSequence 起動中のシーケンス
	 * @param decodeWithPreview プレビューでデコードする
	 * @param cameraStatus カメラの状態
	 * @param prefetchOnServiceListTimestamp キャッシュ更新の時間
	 * @param prefetchOnConvertListTimestamp キャッシュ更新の時間
	 */
	SDKInfo(SupportStatus supportStatus, DecodeType decodeType, StartupSequence startupSequence, boolean decodeWithPreview, CameraStatus cameraStatus, Date prefetchOnServiceListTimestamp, Date prefetchOnConvertListTimestamp) {
		// Stored with no null checks; DefaultTargetView calls equals on the decode type, so it
		// needs a non-null value there.
		this.supportStatus = supportStatus;
		this.decodeType = decodeType;
		this.startupSequence = startupSequence;
		this.cameraStatus = cameraStatus;
		this.decodeWithPreview = decodeWithPreview;
		this.prefetchServiceListTimestamp = prefetchOnServiceListTimestamp;
		this.prefetchConvertListTimestamp = prefetchOnConvertListTimestamp;
	}

	/**
	 * カメラのステータスを取得します。
	 * @return カメラのステータス
	 */
	public CameraStatus getCameraStatus() {
		return cameraStatus;
	}

	/**
	 * デコードの種別を取得します。
	 * @return デコード種別
	 */
	public DecodeType getDecodeType() {
		return decodeType;
	}

	/**
	 * プリフェッチをした時間を取得します。
	 * @return プリフェッチをした時間
	 */
	public Date getPrefetchConvertListTimestamp() {
		return prefetchConvertListTimestamp;
	}

	/**
	 * プリフェッチをした時間を取得します。
	 * @return プリフェッチをした時間
	 */
	public Date getPrefetchServiceListTimestamp() {
		return prefetchServiceListTimestamp;
	}

	/**
	 * 起動中のシーケンスを取得します。
	 * @return 起動中のシーケンス
	 */
	public StartupSequence getStartupSequence() {
		return startupSequence;
	}

	/**
	 * サポートの状況を取得します。
	 * @return サポートの状況
	 */
	public SupportStatus getSupportStatus() {
		return supportStatus;
	}

	/**
	 * プレビューでデコードしているか確認します。
	 */
	public boolean isDecodeWithPreview() {
		// In DefaultTargetView, true selects the preview texts filled with the light or frame
		// word; false selects the plain previewing text or the dots animation.
		return decodeWithPreview;
	}
}

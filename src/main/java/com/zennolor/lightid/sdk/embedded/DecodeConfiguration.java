/*
 * Holds decode settings as one inner map per decode type, stored under the strings "frameID" and
 * "lightID" in an outer map. The no-arg constructor seeds the defaults. The other constructors and
 * setConfigurations overlay caller values onto those defaults, copying only recognized keys whose
 * values have the expected type. getConfigurations returns a read-only view of an inner map, and
 * equals compares the two inner maps type by type. Four shared presets are built from these pieces
 * when the class loads.
 */
package com.zennolor.lightid.sdk.embedded;

import android.graphics.Bitmap;

import com.zennolor.lightid.sdk.embedded.constant.DecodeSequence;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DecodeConfiguration {
    /**
     * Plain defaults: frame ID decoding uses DecodeOnly and no decode image is shown.
     */
    public static final DecodeConfiguration DECODE_ONLY_CONFIGURATION = new DecodeConfiguration();
    /**
     * Same as the defaults except that the frame ID decode sequence is DecodeAfterAuthentication.
     */
    public static final DecodeConfiguration FRAME_ID_DECODE_AFTER_AUTHENTICATIN_CONFIGURATION = getFrameIDDecodeDefaultConfiguration();
    public static final DecodeConfiguration SHOW_LIGHT_ID_NORMAL_PREVIEW_CONFIGURATION = getShowLightIdNormalPreviewConfiguration();
    public static final DecodeConfiguration SHOW_LIGHT_ID_DECODE_IMAGE_CONFIGURATION = getShowLightIdDecodeImageConfiguration();

    private static final String TAG = DecodeConfiguration.class.getSimpleName();
    /**
     * The values are inner maps typed as Object, so every read casts them back; the no-arg
     * constructor fills both keys before anything else touches them.
     */
    private Map<String, Object> mConfigurations;

    /**
     * 各種動作モード時に使用される {@link Activity} 単位で設定可能な内容をキー文字列で指定します。
     * このキーを使って各プロパティを設定します。
     */
    public enum Key {
        /**
         * フレームID検出時の動作設定。<br>
         * type:{@link String}<br>
         * value:{@link DecodeSequence}
         */
        DECODE_SEQUENCE("decodeSequence"),
        /**
         * LightIDデコード時に、デコード後の画像をPreViewPlaneに
         * 表示させるかの設定
         * type:{@link Boolean}
         * value:{@code true} 表示する
         * {@code false} 表示しない
         */
        SHOW_DECODE_IMAGE_AS_PREVIEW("showDecodeImageAsPreview"),

        /**
         * 任意の画像の重畳表示を行う際に指定する画像情報を設定します。
         * type:{@link Bitmap}
         * value:画像情報
         */
        OVERLAY_IMAGE("overlayImage");

        private final String mKeyString;

        Key(final String keyString) {
            mKeyString = keyString;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The returned string is the inner-map key; for example, DECODE_SEQUENCE gives
            // "decodeSequence".
            return mKeyString;
        }
    }

    /**
     * デフォルト設定値を設定してインスタンスを生成します。
     */
    public DecodeConfiguration() {
        // Every constructor runs this first, so both inner maps always exist and setConfigurations
        // can fetch and change them without a null check.
        mConfigurations = new HashMap<>();

        final Map<String, Object> frameIDDecodeMap = new HashMap<>();
        frameIDDecodeMap.put(Key.DECODE_SEQUENCE.toString(),
                DecodeSequence.DecodeOnly);
        mConfigurations.put(getDecodeTypeString(DecodeType.FrameID), frameIDDecodeMap);

        final Map<String, Object> lightIDDecodeMap = new HashMap<>();
        lightIDDecodeMap.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(),
                Boolean.valueOf(false));
        // The key is present with a null value: get returns null, but containsKey is true, and
        // equals counts this entry on both sides.
        lightIDDecodeMap.put(Key.OVERLAY_IMAGE.toString(),
                null);
        mConfigurations.put(getDecodeTypeString(DecodeType.LightID), lightIDDecodeMap);
    }

    public DecodeConfiguration(final DecodeType decodeType, final Map<String, Object> configurations) {
        this();
        // A null map keeps the pure defaults; other keys passed in merge over them while untouched
        // keys keep their default values.
        if (configurations != null) {
            setConfigurations(decodeType, configurations);
        }
    }

    public DecodeConfiguration(final Map<DecodeType, Map<String, Object>> configurations) {
        this();
        if (configurations != null) {
            // Only the FrameID and LightID entries are read; any other entry of the outer map is
            // ignored.
            if (configurations.get(DecodeType.FrameID) != null)
                setConfigurations(DecodeType.FrameID, configurations.get(DecodeType.FrameID));
            if (configurations.get(DecodeType.LightID) != null)
                setConfigurations(DecodeType.LightID, configurations.get(DecodeType.LightID));
        }
    }

    /**
     * このクラスのインスタンスが等しいかどうか判断します。
     *
     * @param configure 設定
     * @return {@code true} 2つの設定値が等しい場合、{@code false} 等しくない場合
     */
    private boolean equals(final DecodeConfiguration configure) {
        boolean isEquals = false;

        // A type other than LightID or FrameID maps to "common", which no constructor stores, so
        // both sides give null and that type counts as equal.
        for (DecodeType decodeType : DecodeType.values()) {
            final Map<String, Object> map1 = getConfigurations(decodeType);
            final Map<String, Object> map2 = configure.getConfigurations(decodeType);

            if ((map1 != null && map2 != null)) {
                // The views delegate equals to the inner HashMaps, so entries compare by value;
                // for example, DecodeOnly against DecodeAfterAuthentication fails here.
                if (!map1.equals(map2)) {
                    return isEquals;
                }
            } else {
                if (map1 != null || map2 != null) {
                    return isEquals;
                }
            }
        }
        return true;
    }

    /**
     * Mapのキーとして使用する文字列をデコードタイプから取得します。
     *
     * @param decodeType デコードタイプ
     * @return マップのキーに使用する文字列
     */
    private String getDecodeTypeString(DecodeType decodeType) {
        // Null and any unlisted type share the "common" key.
        if (decodeType == null) {
            return "common";
        } else if (decodeType.equals(DecodeType.LightID)) {
            return "lightID";
        } else if (decodeType.equals(DecodeType.FrameID)) {
            return "frameID";
        }
        return "common";
    }

    /**
     * FrameIDデコード時の推奨値を取得します。
     *
     * @return フレームIDデコード時の推奨値
     */
    private static DecodeConfiguration getFrameIDDecodeDefaultConfiguration() {
        final Map<String, Object> frameIDDecodeSequenceMap = new HashMap<>();
        frameIDDecodeSequenceMap.put(Key.DECODE_SEQUENCE.toString(),
                DecodeSequence.DecodeAfterAuthentication);
        return new DecodeConfiguration(DecodeType.FrameID, frameIDDecodeSequenceMap);
    }

    /**
     * LightIDデコード時にデコード後の画像をPreViewPlaneに表示する設定取得します。
     *
     * @return デコード後の画像を表示させるか否かの設定を持ったDecodeConfiguration（デコード の画像表示あり）
     */
    private static DecodeConfiguration getShowLightIdDecodeImageConfiguration() {
        final Map<String, Object> lightIDDecodeimageMap = new HashMap<>();
        lightIDDecodeimageMap.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(),
                Boolean.valueOf(true));
        return new DecodeConfiguration(DecodeType.LightID, lightIDDecodeimageMap);
    }

    /**
     * LightIDデコード時にデコード後の画像をPreViewPlaneに表示させないための設定取得します。
     *
     * @return デコード後の画像を表示させるか否かの設定を持ったDecodeConfiguration（デコード の画像表示なし）
     */
    private static DecodeConfiguration getShowLightIdNormalPreviewConfiguration() {
        final Map<String, Object> decodeConfigurations = new HashMap<>();
        decodeConfigurations.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(),
                Boolean.valueOf(false));
        return new DecodeConfiguration(DecodeType.LightID, decodeConfigurations);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Anything else, including null, falls to Object.equals, which is reference identity here
        // and so returns false.
        if ((obj instanceof DecodeConfiguration)) {
            return equals((DecodeConfiguration) obj);
        }
        return super.equals(obj);
    }

    /**
     * フレームID, LightIDのいずれかのデコード設定値を取得します。
     *
     * @param decodeType デコードタイプ
     * @return 設定値Map
     */
    public Map<String, Object> getConfigurations(DecodeType decodeType) {
        // Returns null for types stored under "common"; otherwise returns a read-only view that
        // reflects later setConfigurations calls on this instance.
        final Map<String, Object> configurationMap =
                (Map<String, Object>) mConfigurations.get(getDecodeTypeString(decodeType));
        if (configurationMap == null) {
            return null;
        }
        return Collections.unmodifiableMap(configurationMap);
    }

    /**
     * フレームID, LightIDのいずれかのデコード設定をします。
     *
     * @param decodeType     デコードタイプ
     * @param configurations 設定値Map
     */
    public void setConfigurations(final DecodeType decodeType, final Map<String, Object> configurations) {
        Map<String, Object> config;
        // Decode types other than FrameID and LightID match no case, so the call does nothing; a
        // null decodeType throws NullPointerException at this switch.
        switch (decodeType) {
            case FrameID:
                // Changes the live inner map in place; the put below stores the same object again.
                config = (Map<String, Object>) this.mConfigurations.get(
                        getDecodeTypeString(DecodeType.FrameID));
                // Values that are null or not a DecodeSequence are skipped and the previous value
                // stays; for example, the String "DecodeOnly" is ignored.
                if ((configurations.get(Key.DECODE_SEQUENCE.toString()) != null)
                        && ((configurations.get(Key.DECODE_SEQUENCE.toString()) instanceof DecodeSequence))) {
                    config.put(Key.DECODE_SEQUENCE.toString(), configurations.get(Key.DECODE_SEQUENCE.toString()));
                }
                this.mConfigurations.put(getDecodeTypeString(DecodeType.FrameID), config);
                break;
            case LightID:
                config = (Map<String, Object>) this.mConfigurations.get(
                        getDecodeTypeString(DecodeType.LightID));
                if ((configurations.get(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString()) != null)
                        && ((configurations.get(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString()) instanceof Boolean))) {
                    config.put(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(), configurations.get(Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString()));
                }
                // Because null values are skipped, this method can set an overlay Bitmap but
                // cannot clear it back to null. For example, passing {showDecodeImageAsPreview:
                // true, overlayImage: "x"} sets the flag and leaves overlayImage null.
                if ((configurations.get(Key.OVERLAY_IMAGE.toString()) != null)
                        && ((configurations.get(Key.OVERLAY_IMAGE.toString()) instanceof Bitmap))) {
                    config.put(Key.OVERLAY_IMAGE.toString(), configurations.get(Key.OVERLAY_IMAGE.toString()));
                }
                this.mConfigurations.put(getDecodeTypeString(DecodeType.LightID), config);
                break;
        }
    }
}

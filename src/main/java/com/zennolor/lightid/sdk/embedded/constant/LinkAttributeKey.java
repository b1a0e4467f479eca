package com.zennolor.lightid.sdk.embedded.constant;

/**
 * keys of the link attribute.
 */
public class LinkAttributeKey {

    /**
     * Link attribute key that represents information of title.
     */
    public static final String TITLE = "title";

    /**
     * Link attribute key that represents information of link start date.
     */
    public static final String LINK_START_DATE = "linkStartDate";

    /**
     * Link attribute key that represents information of link end date.
     */
    public static final String LINK_END_DATE = "linkEndDate";

    /**
     * Link attribute key that represents information of URI attribute.
     */
    public static final String URI_ATTRIBUTE = "uriAttribute";

    /**
     * Link attribute key that represents information of convert attribute.
     */
    public static final String CONVERT_ATTRIBUTE = "convertAttribute";

    /**
     * Link attribute key that represents information of language attribute.
     */
    public static final String LANGUAGE_ATTRIBUTE = "languageAttribute";

    /**
     * Link attribute key that represents information of thumbnail URI.
     */
    public static final String THUMBNAIL_SRC = "thumbnailSrc";

    /**
     * Link attribute key that represents information of redirect URI.
     */
    public static final String REDIRECT_URI = "redirectURI";

    /**
     * Link attribute key that represents information of ARService history.
     */
    public static final String HISTORY_LINK = "historyLink";

    /**
     * Link attribute key that represents information of authentication ID.
     */
    public static final String ID_BRANCH_NO = "idBranchNo";

    /**
     * Link attribute key that represents information of authentication position.
     */
    public static final String POSITION_DATA = "positionData";

    /**
     * Link attribute key that represents type of decode.
     */
    public static final String DECODE_TYPE = "decodeType";

    /**
     * Link attribute key that represents type of position.
     */
    public static final String POSITION_TYPE = "positionType";

    /**
     * Link attribute key that represents information of decode.
     */
    public static final String DECODE_INFO = "decodeInfo";

    /**
     * Link attribute key that represents location.
     */
    public static final String LOCATION = "location";

    /**
     * Link attribute key that represents timestamp.
     */
    public static final String TIMESTAMP = "timestamp";
}

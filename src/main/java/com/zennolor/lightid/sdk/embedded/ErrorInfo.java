/*
 * Holds an error code and message pair; a result counts as succeeded only when its code equals
 * SUCCESS_ERROR_CODE, so a default-built instance with its empty code reads as failed.
 */
package com.zennolor.lightid.sdk.embedded;

/**
 * エラー情報
 */
public class ErrorInfo {
    /**
     * 取得成功のエラーコードです。
     */
    public static final String SUCCESS_ERROR_CODE = "LID-00000000";

    private String errorCode = "";
    private String errorMessage = "";

    public ErrorInfo() {
    }

    /**
     * Overwrites both fields from src, which must not be null.
     */
    protected void copyFrom(ErrorInfo src) {
        this.errorCode = src.getErrorCode();
        this.errorMessage = src.getErrorMessage();
    }

    protected ErrorInfo(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSucceeded() {
        return SUCCESS_ERROR_CODE.equals(errorCode);
    }
}

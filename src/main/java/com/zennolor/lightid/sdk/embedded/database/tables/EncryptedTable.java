/*
 * Adds string encryption and decryption to the table base class for subclasses that store
 * encrypted columns, both delegating to CryptoUtils with the single key pair fixed at
 * construction.
 */
package com.zennolor.lightid.sdk.embedded.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;

public class EncryptedTable extends SqlTable {
    private final CryptoUtils.CipherKeys cryptoKey;

    public EncryptedTable(SQLiteDatabase database, CryptoUtils.CipherKeys cryptoKey) {
        super(database);
        this.cryptoKey = cryptoKey;
    }

    protected String decrypt(String encrypted) {
        return CryptoUtils.decryptToString(cryptoKey, encrypted);
    }

    protected String encrypt(String plainText) {
        return CryptoUtils.encrypt(cryptoKey, plainText);
    }
}

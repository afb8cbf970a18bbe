package com.meldavik.vms.pelcotools.authentication;

import com.meldavik.vms.util.crypto.CryptoUtil;

/**
 * Encrypts the passwords the tool stores (sites, devices, export shares) and decrypts them for use.
 * A null password stays null.
 */
public enum CryptoService {
    INSTANCE;

    public String getEncryptedPassword(String password) {
        return password == null ? null : CryptoUtil.encryptString(password);
    }

    public String getDecryptedPassword(String encryptedPassword) {
        return encryptedPassword == null ? null : CryptoUtil.decryptString(encryptedPassword);
    }
}

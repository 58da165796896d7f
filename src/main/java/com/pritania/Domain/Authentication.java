/*
 * Holds a login and licence-key pair. Each value is trimmed when set, and null becomes an empty
 * string, so the getters never return null. isEmpty is true only when both trimmed values are
 * empty.
 */
package com.pritania.Domain;

import java.io.Serializable;

public class Authentication implements Serializable
{
    public Authentication(String inLogin, String inLicKey)
    {
        setLogin(inLogin);
        setLicKey(inLicKey);
    }

    public boolean isEmpty()
    {
        return (mLogin == null && mLicKey == null) ||
               (mLogin.isEmpty() && mLicKey.isEmpty());
    }

    public String getLogin() {
        return mLogin;
    }

    private void setLogin(String inLogin) {
        mLogin = inLogin == null ? "" : inLogin.trim();
    }

    public String getLicKey() {
        return mLicKey;
    }

    private void setLicKey(String inLicKey) {
        mLicKey = inLicKey == null ? "" : inLicKey.trim();
    }

    private String mLogin;
    private String mLicKey;
}

package com.brirelia;

/**
 * Values the Azure AD sign-in asks for; Graph's /me needs User.Read.
 */
public class Constants {
    /**
     * Each entry is one permission asked for at sign-in; adding one widens what the user must
     * consent to.
     */
    public static final String[] SCOPES = {"User.Read"};
}

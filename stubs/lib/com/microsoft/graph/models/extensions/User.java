/*
 * Stand-in for Microsoft Graph SDK 1.x's User: the fields the app reads.
 */
package com.microsoft.graph.models.extensions;

import java.util.List;

public class User {
    public List<String> businessPhones;
    public String userPrincipalName;
    public String givenName;
    public String surname;
    public String mobilePhone;
    public String mail;
    public String department;
}

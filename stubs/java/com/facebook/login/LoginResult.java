/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.login;

public class LoginResult {
}

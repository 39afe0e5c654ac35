/* Stand-in for the Firebase Authentication client: the result of a sign-in or sign-up. */
package com.google.firebase.auth;

public interface AuthResult {
}

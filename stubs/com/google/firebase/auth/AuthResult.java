/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth; not served by the registry here):
 * the result type of FirebaseAuth.signInWithCredential. No member is called.
 */
package com.google.firebase.auth;

public interface AuthResult {
}

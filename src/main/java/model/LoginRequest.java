package model;

/**
 * How the phone check was asked for. VerificarTelefonoFirebase reads only provider: "google" means a
 * Firebase phone sign-in after a Google login, anything else the code sent by the app's own server.
 * The two numbers its callers pass are read nowhere in this tree, so they are not kept.
 */
public final class LoginRequest {
    public final String provider;

    public LoginRequest(int type, String provider, int attempt) {
        this.provider = provider;
    }
}

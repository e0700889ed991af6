/*
 * Builds, once at class load, the client key and the API descriptor named "SignIn.API" that hold
 * the sign-in client settings.
 */
package auth.signin;

import api.ApiDescriptor;
import api.ClientSettingsBuilder;

import client.ClientKey;

import com.google.android.gms.common.api.Scope;

public abstract class SignInConstants {
    public static final ApiDescriptor API;
    public static final ClientKey CLIENT_KEY;

    static {
        ClientKey client = new ClientKey(1);
        CLIENT_KEY = client;
        ClientSettingsBuilder builder = new ClientSettingsBuilder();
        new Scope(1, "profile");
        new Scope(1, "email");
        API = new ApiDescriptor("SignIn.API", client, builder);
    }
}

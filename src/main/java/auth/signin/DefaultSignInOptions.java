/*
 * Provides one shared instance of a sign-in options value whose equality and hash use no
 * per-object state. equals is true for the same object, and for any other instance it is the
 * conjunction of five ObjectEquality.equal(null, null) results. hashCode hashes a fixed
 * nine-element array of FALSE and null entries, so all instances share one hash code.
 */
package auth.signin;

import common.ObjectEquality;

import java.util.Arrays;

public final class DefaultSignInOptions {
    public static final DefaultSignInOptions instance;

    static {
        instance = new DefaultSignInOptions();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DefaultSignInOptions)) {
            return false;
        }
        ((DefaultSignInOptions) obj).getClass();
        boolean eq = ObjectEquality.equal(null, null);
        boolean eq1 = ObjectEquality.equal(null, null);
        boolean eq2 = ObjectEquality.equal(null, null);
        boolean eq3 = ObjectEquality.equal(null, null);
        boolean eq4 = ObjectEquality.equal(null, null);
        return eq && eq1 && eq2 && eq3 && eq4;
    }

    @Override
    public final int hashCode() {
        Object[] args = new Object[9];
        Boolean b = Boolean.FALSE;
        args[0] = b;
        args[1] = b;
        args[2] = null;
        args[3] = b;
        args[4] = b;
        args[5] = null;
        args[6] = null;
        args[7] = null;
        args[8] = null;
        return Arrays.hashCode(args);
    }
}

/*
 * Callable that passes the stored string and long to l on the controller's a_2 object. A null
 * handler does not block the write, and the call always returns null.
 */
package app.reporting;

import java.util.concurrent.Callable;

import z6.a_2;

public final class n_2 implements Callable {
    public final p_2 i;
    public final long d;
    public final String e;

    public n_2(p_2 i, long d, String e) {
        this.i = i;
        this.d = d;
        this.e = e;
    }

    @Override
    public final Object call() {
        p_2 controller = this.i;
        u_2 handler = controller.n;
        // Skip writing while an exception is being handled.
        if (handler == null || !handler.e.get()) {
            ((a_2) controller.i.b).l(e, d);
        }
        return null;
    }
}

package backpress;

import X0.f_2;

import backpress.u_2;

import g1.a_2;

import h1.d_2;

public final class UpdateCallbacksReference extends d_2 implements a_2 {
    public final int mode;

    /**
     * mode only selects a switch branch. The receiver must be a u_2, because every call casts it.
     */
    public UpdateCallbacksReference(int arity, Object receiver, Class owner, String name, String signature, int mode) {
        super(arity, receiver, owner, name, signature);
        this.mode = mode;
    }

    // Every mode refreshes the dispatcher's enabled callbacks.
    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                ((u_2) this.b).d();
                return f_2.a;
            default:
                ((u_2) this.b).d();
                return f_2.a;
        }
    }
}

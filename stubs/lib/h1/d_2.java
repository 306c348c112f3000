package h1;

// Stands for kotlin.jvm.internal.FunctionReferenceImpl (flags 0); b = the bound receiver (CallableReference.receiver).
public class d_2 extends kotlin.jvm.internal.FunctionReferenceImpl {
    public final Object b;

    public d_2(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
        b = receiver;
    }
}

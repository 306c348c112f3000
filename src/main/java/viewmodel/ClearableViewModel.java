package viewmodel;

import X.L_2;

import androidx.lifecycle.J_2;

import q.k_2;

public class ClearableViewModel extends J_2 {
    public static final L_2 factory = new L_2(1);
    public final k_2 entries = new k_2();

    /**
     * With no stored entries, this leaves the count at zero and the array unchanged.
     */
    @Override // androidx.lifecycle.J_2
    public final void b() {
        k_2 array = this.entries;
        int size = array.c;
        if (size > 0) {
            // Any stored entry fails the cast to its expected type.
            array.b[0].getClass();
            throw new ClassCastException();
        }
        Object[] objArr = array.b;
        for (int i = 0; i < size; i++) {
            objArr[i] = null;
        }
        array.c = 0;
    }
}

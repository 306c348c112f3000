/*
 * Holds int-keyed entries in a SparseArrayCompat and exposes a NewInstanceFactory for creating it
 * through ViewModelProvider; onCleared runs when the owning store clears the model.
 */
package viewmodel;

import androidx.lifecycle.ViewModelProvider;

import androidx.lifecycle.ViewModel;

import androidx.collection.SparseArrayCompat;

public class ClearableViewModel extends ViewModel {
    public static final ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
    public final SparseArrayCompat<Object> entries = new SparseArrayCompat<>();

    @Override // androidx.lifecycle.ViewModel
    public final void onCleared() {
        SparseArrayCompat<Object> array = this.entries;
        // Size is read once up front and reused by the check and the loop.
        int size = array.size();
        if (size > 0) {
            // Any stored entry fails the cast to its expected type.
            array.valueAt(0).getClass();
            throw new ClassCastException();
        }
        for (int i = 0; i < size; i++) {
            array.setValueAt(i, null);
        }
        array.clear();
    }
}

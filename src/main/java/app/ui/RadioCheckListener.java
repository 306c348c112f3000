/*
 * Forwards a radio group change to MainActivity.updatePasswordVisibility with the flag and three
 * views captured at construction. The group and the new checked id are not passed on, so the
 * update sees only those four values.
 */
package app.ui;

import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.echo.client.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final boolean flag;
    public final AppCompatRadioButton selection;
    public final TextInputLayout passwordLayout;
    public final AppCompatCheckBox result;

    public RadioCheckListener(boolean flag, AppCompatRadioButton selection, TextInputLayout textInputLayout, AppCompatCheckBox result) {
        this.flag = flag;
        this.selection = selection;
        this.passwordLayout = textInputLayout;
        this.result = result;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        MainActivity.updatePasswordVisibility(this.flag, this.selection, this.passwordLayout, this.result);
    }
}

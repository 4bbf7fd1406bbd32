// Replacement for the me.imid.view custom views (not published): an on/off switch. It is a
// CheckBox, so it checks, toggles, draws its state and calls its OnCheckedChangeListener.
package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Adds nothing to CheckBox; only its three constructors pass through.
 */
public class SwitchButton extends CheckBox {
    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

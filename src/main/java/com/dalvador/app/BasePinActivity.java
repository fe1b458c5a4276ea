/*
 * Shared six-digit PIN entry screen that subclasses specialise through title, subtitle and the
 * onPinEntered callback. onCreate inflates the layout, binds the dot views, builds the keypad in
 * code and shows the subclass's first-stage text. Each keypad tap goes to onDigit or onBackspace,
 * which edit the entry buffer and repaint the dots. The sixth digit hands the whole PIN to the
 * subclass. Only resetEntry empties the buffer, so a subclass that stays on screen must call it
 * before more digits are accepted.
 */
package com.dalvador.app;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

abstract class BasePinActivity extends AppCompatActivity {
    /**
     * Sets both the number of dots read from the layout and the length at which onPinEntered
     * fires.
     */
    static final int PIN_LENGTH = 6;
    private LinearLayout dotsRow;
    private LinearLayout keypad;
    private TextView messageView;
    private TextView subtitleView;
    private TextView titleView;
    private final StringBuilder entry = new StringBuilder();
    private final TextView[] dots = new TextView[PIN_LENGTH];

    protected abstract String getSubtitleText();

    protected abstract String getTitleText();

    protected abstract void onPinEntered(String pin);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_pin);
        this.titleView = findViewById(R.id.pinTitle);
        this.subtitleView = findViewById(R.id.pinSubtitle);
        this.messageView = findViewById(R.id.pinMessage);
        this.dotsRow = findViewById(R.id.pinDots);
        this.keypad = findViewById(R.id.pinKeypad);
        // The first six children of the dots row are cast to TextView, so the layout must supply
        // at least that many, in order.
        for (int i = 0; i < PIN_LENGTH; i++) {
            this.dots[i] = (TextView) this.dotsRow.getChildAt(i);
        }
        buildKeypad();
        // Shows the first stage; subclasses call setStage again to switch to another stage.
        setStage(getTitleText(), getSubtitleText());
    }

    protected void setStage(String title, String subtitle) {
        this.titleView.setText(title);
        this.subtitleView.setText(subtitle);
    }

    protected void showMessage(String message) {
        this.messageView.setText(message);
        this.messageView.setVisibility(View.VISIBLE);
    }

    protected void clearMessage() {
        this.messageView.setText("");
        // INVISIBLE rather than GONE, so the message keeps its space and the dots and keypad do not
        // jump.
        this.messageView.setVisibility(View.INVISIBLE);
    }

    protected void resetEntry() {
        this.entry.setLength(0);
        refreshDots();
    }

    protected void shakeDots() {
        // The keyframes swing the row right and left with shrinking amplitude and end at 0, so the
        // row settles back in place after 320 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this.dotsRow, "translationX", 0.0f, 26.0f, -26.0f, 16.0f, -16.0f, 0.0f);
        anim.setDuration(320L);
        anim.start();
    }

    protected void setKeypadEnabled(boolean enabled) {
        this.keypad.setAlpha(enabled ? 1.0f : 0.35f);
        // Disabling a ViewGroup does not disable its children, so every row and cell is walked to
        // stop their click listeners from firing.
        setEnabledRecursive(this.keypad, enabled);
    }

    private static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    private void onDigit(String digit) {
        // Extra taps after the sixth digit are ignored until resetEntry empties the buffer.
        if (this.entry.length() >= PIN_LENGTH) {
            return;
        }
        // The first digit of a new attempt hides any leftover error or lockout text.
        if (this.entry.length() == 0) {
            clearMessage();
        }
        this.entry.append(digit);
        refreshDots();
        // Fires once per full entry, because the check above stops the buffer from growing past
        // six.
        if (this.entry.length() == PIN_LENGTH) {
            onPinEntered(this.entry.toString());
        }
    }

    private void onBackspace() {
        if (this.entry.length() == 0) {
            return;
        }
        this.entry.deleteCharAt(this.entry.length() - 1);
        refreshDots();
    }

    private void refreshDots() {
        for (int i = 0; i < PIN_LENGTH; i++) {
            // Dots to the left of the current length are filled. With 3 digits typed, dots 0 to 2
            // are filled and dots 3 to 5 are empty.
            this.dots[i].setBackgroundResource(i < this.entry.length() ? R.drawable.pin_dot_filled : R.drawable.pin_dot_empty);
        }
    }

    private void buildKeypad() {
        String[] rows = {"123", "456", "789"};
        for (String row : rows) {
            this.keypad.addView(makeRow(row));
        }
        // Last row: empty spacer, zero, backspace
        LinearLayout bottom = makeRow(null);
        // The spacer, the zero and the backspace each take weight 1 like the digit cells, so the
        // zero lines up under the 8 in the middle column.
        bottom.addView(makeSpacer());
        bottom.addView(makeDigitCell("0"));
        bottom.addView(makeBackspaceCell());
        this.keypad.addView(bottom);
    }

    private LinearLayout makeRow(String digits) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Rows fill the width and are 62dp tall. Inside a row, each cell has zero width and weight
        // 1, which splits the row into equal columns.
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
        if (digits != null) {
            for (int i = 0; i < digits.length(); i++) {
                row.addView(makeDigitCell(String.valueOf(digits.charAt(i))));
            }
        }
        return row;
    }

    private View makeSpacer() {
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        return spacer;
    }

    private TextView makeDigitCell(final String digit) {
        TextView cell = new TextView(this);
        cell.setText(digit);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(ContextCompat.getColor(this, R.color.pin_ink));
        cell.setBackgroundResource(rippleBackground());
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        cell.setOnClickListener(v -> onDigit(digit));
        return cell;
    }

    private ImageView makeBackspaceCell() {
        ImageView cell = new ImageView(this);
        cell.setImageResource(R.drawable.ic_backspace);
        cell.setColorFilter(ContextCompat.getColor(this, R.color.pin_hint));
        cell.setScaleType(ImageView.ScaleType.CENTER);
        cell.setContentDescription(getString(R.string.pin_delete));
        cell.setBackgroundResource(rippleBackground());
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        cell.setOnClickListener(v -> onBackspace());
        return cell;
    }

    private int rippleBackground() {
        TypedValue tv = new TypedValue();
        // Resolves the theme's borderless ripple. If the theme lacks it, 0 is returned and
        // setBackgroundResource(0) leaves the cell with no background.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true)) {
            return tv.resourceId;
        }
        return 0;
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds to the nearest pixel. For example, 62dp at density
        // 2.625 is 162.75, which becomes 163 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

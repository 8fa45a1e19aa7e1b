package com.zenrimex.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.connection2.StringIds;
import app.gamepad.ConsumerDeviceInput;
import app.gamepad.KeyComboSender;

/**
 * Volume panel of the media dashboard dialog: a title and a volume down / volume up pair. Each
 * step is one consumer-control volume key press and release on the active connection, so the
 * PC changes its volume by its own step.
 */
public class MediaDashboardView extends LinearLayout {
    private final KeyComboSender volumeSender = new KeyComboSender();

    public MediaDashboardView(Context context) {
        this(context, null);
    }

    public MediaDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        TextView title = new TextView(context);
        title.setText(StringIds.mediaDashboardTitle);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        Button downButton = new Button(context);
        downButton.setText(StringIds.volumeDown);
        downButton.setOnClickListener(v -> volumeDown());
        row.addView(downButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

        Button upButton = new Button(context);
        upButton.setText(StringIds.volumeUp);
        upButton.setOnClickListener(v -> volumeUp());
        row.addView(upButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Does nothing without an active connection.
     */
    public void volumeUp() {
        // primary 2 is the consumer-control volume-up bit
        volumeSender.sendKeyCombo(new ConsumerDeviceInput(2, 0));
    }

    /**
     * Does nothing without an active connection.
     */
    public void volumeDown() {
        // primary 4 is the consumer-control volume-down bit
        volumeSender.sendKeyCombo(new ConsumerDeviceInput(4, 0));
    }
}

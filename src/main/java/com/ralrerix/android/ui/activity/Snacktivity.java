package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A snack-bar-like screen over the current one: shows the "message" extra with a button labelled
 * by the "button" extra. The button broadcasts the "action" extra locally (for example "extend"
 * to extend the session) and closes the screen with the "exit_animation" extra.
 */
public class Snacktivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF323232);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setTextColor(0xFFFFFFFF);
        message.setText(intent.getStringExtra("message"));
        bar.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button button = new Button(this);
        button.setText(intent.getStringExtra("button"));
        button.setOnClickListener(v -> {
            String action = intent.getStringExtra("action");
            if (action != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
            }
            finish();
        });
        bar.addView(button);

        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.BOTTOM);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.setOnClickListener(v -> finish());
        setContentView(root);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, getIntent().getIntExtra("exit_animation", 0));
    }
}

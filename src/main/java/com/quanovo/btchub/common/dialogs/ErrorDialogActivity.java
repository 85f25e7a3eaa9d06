/*
 * Shows a modal error screen whose title and message come from the launching intent's title and
 * msg extras. Back presses and touches outside are ignored, so only the OK button closes it.
 */
package com.quanovo.btchub.common.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.screenlock.ControlActivity;

public class ErrorDialogActivity extends ControlActivity {
    private Button okButton;
    private TextView titleView;
    private TextView messageView;

    public static final String TAG = ErrorDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);
        setContentView(R.layout.act_error_dialog);

        bindViews();

        okButton.setOnClickListener(clickListener);
        showErrorText();
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    private void bindViews() {
        okButton = (Button)findViewById(R.id.btn_ok);
        titleView = (TextView)findViewById(R.id.textView_error_title);
        messageView = (TextView)findViewById(R.id.textView_error_msg);
    }

    private void showErrorText() {
        // A missing extra yields null, which leaves that text view empty.
        titleView.setText(getIntent().getStringExtra("title"));
        messageView.setText(getIntent().getStringExtra("msg"));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only btn_ok is given this listener, so the default branch throws if the listener is
            // ever attached to another view.
            switch (v.getId()) {
                case R.id.btn_ok:
                    finish();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown view id");
            }
        }
    };
}

package com.prinevia.suremobilekey.module.password;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.SureApplication;

/**
 * Mirrors two flags held by the application object, service state and start state, with one switch
 * each, and writes every toggle straight back to that object.
 */
public class ServiceStateActivity extends BaseActivity {

    private Switch stateSwitch;
    private Switch startSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_state);
        TextView titleTextView = findViewById(R.id.title_text);
        titleTextView.setText("服务状态");
        ImageView back = findViewById(R.id.title_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        stateSwitch = findViewById(R.id.state_switch);
        startSwitch = findViewById(R.id.start_switch);

        // Initial values are set before the listeners are attached, so setting them here does not
        // call the setters.
        stateSwitch.setChecked(((SureApplication)getApplication()).getServiceState());
        startSwitch.setChecked(((SureApplication)getApplication()).getStartState());

        // Each toggle is written at once, with no confirmation; the value lives in the application
        // object and not in this screen.
        stateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((SureApplication)getApplication()).setServiceState(b);
            }
        });

        startSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((SureApplication)getApplication()).setStartState(b);
            }
        });
    }
}

/*
 * Shows the output settings as four spinners and two switches, and copies each change into the
 * static fields of RecorderUtils and into the SharedPreferences held by the view model's
 * prefsHolder. Each spinner is tied by bindChoice to one slot of RecorderUtils.defaultSelections.
 * A new selection saves all four slots as one comma-joined string and refreshes the size estimate.
 * Each switch saves its own boolean under a fixed key. The switches do not refresh the estimate.
 */
package com.welletor.internalaudio.UI;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import app.recorder.ui.RecorderUtils;
import app.ui.ShareAppListener;
import app.ui.viewmodel.SizeEstimateViewModel;

import com.welletor.internalaudio.R;

/**
 * Output settings. Each change goes into RecorderUtils at once and into the preferences that
 * LaunchActivity reads on the next start.
 */
public class SettingActivity extends AppCompatActivity {

    public static final String TAG = SettingActivity.class.getName();

    public SizeEstimateViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        viewModel = new ViewModelProvider(this).get(SizeEstimateViewModel.class);
        // The same preferences object is captured by both switch listeners, while bindChoice
        // reaches it again through viewModel.
        SharedPreferences preferences = viewModel.prefsHolder.preferences;

        // The last argument is the slot in defaultSelections, so this call order also fixes the
        // order of the saved string: bitrate, sample rate, format, channels.
        bindChoice(R.id.bitrate_spinner, RecorderUtils.bitrateOptions, 0);
        bindChoice(R.id.sample_rate_spinner, RecorderUtils.sampleRateOptions, 1);
        bindChoice(R.id.format_spinner, RecorderUtils.formatOptions, 2);
        bindChoice(R.id.channels_spinner, RecorderUtils.channelOptions, 3);
        showSizeEstimate();

        SwitchCompat internalSwitch = findViewById(R.id.internal_switch);
        internalSwitch.setChecked(RecorderUtils.internalCaptureEnabled);
        // The key names do not describe the values they hold, but the values are read back under
        // exactly these keys on launch, so renaming one drops the saved setting.
        internalSwitch.setOnCheckedChangeListener((button, checked) -> {
            RecorderUtils.internalCaptureEnabled = checked;
            preferences.edit().putBoolean("Recorder Preferences", checked).apply();
        });
        SwitchCompat autoSaveSwitch = findViewById(R.id.auto_save_switch);
        autoSaveSwitch.setChecked(RecorderUtils.autoSaveEnabled);
        autoSaveSwitch.setOnCheckedChangeListener((button, checked) -> {
            RecorderUtils.autoSaveEnabled = checked;
            preferences.edit().putBoolean("Recorder Converter", checked).apply();
        });

        findViewById(R.id.share_button).setOnClickListener(new ShareAppListener(this));
    }

    // Fills one choice from its option labels and keeps RecorderUtils.defaultSelections[index] in step.
    private void bindChoice(int spinnerId, String[] options, int index) {
        Spinner spinner = findViewById(spinnerId);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
        // The stored slot is selected before the listener is attached.
        spinner.setSelection(RecorderUtils.defaultSelections[index]);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A call for the position already stored returns here without saving, such as the
                // one a spinner may deliver for its initial selection.
                if (RecorderUtils.defaultSelections[index] == position) return;
                RecorderUtils.defaultSelections[index] = position;
                // Every slot is written with a trailing comma, so {2, 4, 0, 0} becomes "2,4,0,0,",
                // the same shape LaunchTest stores.
                StringBuilder saved = new StringBuilder();
                for (int selection : RecorderUtils.defaultSelections) {
                    saved.append(selection).append(',');
                }
                viewModel.prefsHolder.preferences.edit()
                        .putString("Recorder Output Settings", saved.toString()).apply();
                showSizeEstimate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Runs once in onCreate and again only after a spinner stores a new position.
     */
    private void showSizeEstimate() {
        ((TextView) findViewById(R.id.size_estimate)).setText(viewModel.estimateSize());
    }
}

/*
 * Shows a non-cancelable progress dialog that follows a processing job through broadcast intents.
 * onCreateView inflates the layout, wires the cancel button and starts loading a banner and an
 * interstitial ad; onViewCreated registers statusReceiver for three actions, and onDestroyView
 * unregisters it. Status broadcasts move the progress bar and recolor the percentage, while
 * complete or canceled broadcasts show the interstitial if it has loaded by then and dismiss the
 * dialog.
 */
package app.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welletor.internalaudio.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class RecordingDialogFragment extends DialogFragment {
    /**
     * The action strings here must match the filter added in onViewCreated and the names the
     * senders use.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Processing Status":
                    // A broadcast arriving before onCreateView has set rootView is ignored.
                    if (rootView == null) return;

                    // A missing extra reads as 0. The bar gets the truncated value and the label
                    // the full float, so 57.8 sets progress 57 and shows "57.8 %".
                    float status = intent.getFloatExtra("status", 0f);

                    TextView percent = rootView.findViewById(R.id.percent);
                    TextView messageText = rootView.findViewById(R.id.message_text);
                    progressBar.setProgress((int) status);
                    percent.setText(status + " %");
                    // The first matching threshold picks the color; for example 75 fails the tests
                    // for 10, 30, 50 and 70 and gets perView_above_80per.
                    if (((int) status) < 10)
                        percent.setTextColor(rootView.getResources().getColor(R.color.perView_above_10per));
                    else if (((int) status) < 30)
                        percent.setTextColor(rootView.getResources().getColor(R.color.perView_above_30per));
                    else if (((int) status) < 50)
                        percent.setTextColor(rootView.getResources().getColor(R.color.perView_above_50per));
                    else if (((int) status) < 70)
                        percent.setTextColor(rootView.getResources().getColor(R.color.perView_above_60per));
                    else if (((int) status) < 80)
                        percent.setTextColor(rootView.getResources().getColor(R.color.perView_above_80per));
                    else if (((int) status) < 95)
                        return;
                    else messageText.setText(R.string.almost_done);
                    break;

                case "Processing Complete":
                    if (rootView == null) return;

                    android.widget.Toast.makeText(getContext(), "Audio Saved",
                            android.widget.Toast.LENGTH_LONG).show();
                    // The interstitial is shown only if its asynchronous load has succeeded by
                    // now; otherwise the dialog just closes.
                    if (interstitialAd != null) {
                        interstitialAd.show(getActivity());
                    }
                    dismiss();
                    break;

                case "Processing Canceled":
                    if (rootView == null) return;

                    // The canceled path matches the complete path except that it shows no "Audio
                    // Saved" toast.
                    if (interstitialAd != null) {
                        interstitialAd.show(getActivity());
                    }
                    dismiss();
            }
        }
    };
    public InterstitialAd interstitialAd;
    public ProgressBar progressBar;
    public  View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true and a non-null container, inflate returns the container rather
        // than the layout root, and the lookups below then search from that returned view.
        rootView = inflater.inflate(R.layout.dialog_box, container, true);

        progressBar = rootView.findViewById(R.id.progress_bar);
        getDialog().setCancelable(false);

        Button cancel = rootView.findViewById(R.id.cancel_progress);
        // The cancel button does not close the dialog; the dialog closes only when a "Processing
        // Canceled" or "Processing Complete" broadcast arrives.
        cancel.setOnClickListener(new CancelClickListener(this));

        AdView adView = rootView.findViewById(R.id.LoadingAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner and the interstitial below reuse the same ad request.
        adView.loadAd(adRequest);

        // The load finishes later on a callback, which stores the ad on success or clears the
        // field on failure.
        InterstitialAd.load(rootView.getContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) { RecordingDialogFragment.this.interstitialAd = loadedAd; }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) { RecordingDialogFragment.this.interstitialAd = null; } });

        return rootView;
    }

    @Override
    public void onViewCreated(View recordingDialogView, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();

        filter.addAction("Processing Status");
        filter.addAction("Processing Complete");
        filter.addAction("Processing Canceled");
        // onDestroyView() unregisters through rootView's context, so both views must resolve to the
        // same context.
        recordingDialogView.getContext().registerReceiver(statusReceiver,filter);
    }

    @Override
    public void onDestroyView() {
        // rootView is set in onCreateView, so the null check skips unregistering only when no view
        // was ever created.
        super.onDestroyView();
        if(rootView != null)
            rootView.getContext().unregisterReceiver(statusReceiver);
    }
}

/*
 * Dial-pad screen that builds a phone number from key presses and starts a call screen with it.
 * Each key edits a StringBuilder, shows it in the TextView and pushes it into the view model's
 * LiveData; the observer on that LiveData writes values back into the builder, so the number
 * outlives view recreation. The call button's enabled state and tint follow the process-wide
 * ServiceStatusTracker through a listener added in initView and removed in onDestroyView.
 * onViewCreated must run initView first, because the button handlers use the view model and
 * TextView it assigns.
 */
package com.cmcc.travelerdialer.ui;

import res.ColorResIds;
import res.LayoutRes;
import res.ViewIds;

import androidx.core.content.ContextCompat;

import app.telephony.CallHelper;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cmcc.travelerdialer.manager.ServiceStatusTracker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import viewmodel.DialPadViewModel;

public class DialPadFragment extends Fragment {

    private DialPadViewModel viewModel;

    private TextView mTvPhoneNumber;
    /**
     * Working copy of the dialed number; every edit path updates this, the TextView and
     * viewModel.phoneNumber together so the three stay equal.
     */
    private final StringBuilder mPhoneNumber = new StringBuilder();
    private LinearLayout mllDialPadCall;
    private OnHangupButtonClickListener mHangupListener;
    private ServiceStatusTracker serviceStatusTracker;
    private ServiceStatusTracker.ServiceStatusListener serviceStatusListener;
    private Button mBtnSmsList;

    public interface OnHangupButtonClickListener {
        void onHangupButtonClicked();
    }

    private static final String TAG = "DialPadFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutRes.fragment_dial, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        applyRtlDialPadAdjustments(view);
        setupDialPadButtons(view);
    }

    @Override
    public void onDestroyView() {
        // The tracker is process-wide, so the listener goes with the view that it updates.
        serviceStatusTracker.removeStatusChangeListener(serviceStatusListener);
        super.onDestroyView();
    }

    private void applyRtlDialPadAdjustments(@NonNull View view) {
        // Guarded even though the parameter is marked @NonNull; a missing view or resources just
        // skips the adjustment.
        if (view == null || view.getResources() == null) {
            return;
        }

        boolean isRtl = view.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Left-to-right layouts keep the layout file's arrangement unchanged.
        if (!isRtl) {
            return;
        }

        // Forces the pad's outer layout back to left-to-right, so its children keep their
        // left-to-right placement under a right-to-left locale.
        View dialPadRoot = view.findViewById(ViewIds.dial_board_outer_layout);
        if (dialPadRoot != null) {
            dialPadRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        View delete = view.findViewById(ViewIds.btn_dial_delete);
        View dialPadLayout = view.findViewById(ViewIds.cl_dial_pad);
        // The cast below assumes the delete button's layout params are ConstraintLayout params, so
        // this returns unless the button exists and cl_dial_pad is a ConstraintLayout.
        if (delete == null || !(dialPadLayout instanceof ConstraintLayout)) {
            return;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) delete.getLayoutParams();
        // Re-anchors the delete button: drops its left-to-right constraint, pins its right edge to
        // the call button's left edge, and moves the spacing from the left margin to a 46dp right
        // margin.
        params.leftToRight = ConstraintLayout.LayoutParams.UNSET;
        params.rightToLeft = ViewIds.ll_dial_pad_call;
        params.leftMargin = 0;
        params.rightMargin = dpToPx(46);
        delete.setLayoutParams(params);
    }

    /**
     * Converts dp with the display density and rounds: at density 2.0, 46dp gives 92px; at 2.625
     * it gives 120.75, rounded to 121. With no context the dp value comes back unchanged.
     */
    private int dpToPx(int dp) {
        if (getContext() == null) {
            return dp;
        }
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getContext().getResources().getDisplayMetrics()));
    }

    private void initView(@NonNull View view) {
        mTvPhoneNumber = view.findViewById(ViewIds.tv_dial_pad_input);
        mllDialPadCall = view.findViewById(ViewIds.ll_dial_pad_call);
        mBtnSmsList = view.findViewById(ViewIds.btn_sms_list);
        // The view model is scoped to this fragment, and observing with the view lifecycle owner
        // stops updates once the view is destroyed.
        viewModel = new ViewModelProvider(this).get(DialPadViewModel.class);
        viewModel.phoneNumber.observe(getViewLifecycleOwner(), phoneNumber -> {
            // sync phoneNumber and display
            mPhoneNumber.setLength(0);
            mPhoneNumber.append(phoneNumber);
            mTvPhoneNumber.setText(phoneNumber);
        });

        serviceStatusTracker = ServiceStatusTracker.getInstance();
        // Reads the current status before registering the listener, so the button is correct
        // before any change is reported.
        setCallEnable(serviceStatusTracker.getServiceStatus() == ServiceStatusTracker.STATE_SERVICE_CONNECT);
        serviceStatusListener = new ServiceStatusTracker.ServiceStatusListener() {
            @Override
            public void onServiceStatusChange(int status) {
                // The update is posted to the UI thread because it changes views, and it is
                // dropped when the fragment has no activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        setCallEnable(status == ServiceStatusTracker.STATE_SERVICE_CONNECT);
                    });
                }
            }
        };
        serviceStatusTracker.addStatusChangeListener(serviceStatusListener);

        // call
        mllDialPadCall.setOnClickListener(v -> {
            if (mHangupListener != null) {
                mHangupListener.onHangupButtonClicked();
            }
        });

        // sms-list
        mBtnSmsList.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), SmsListActivity.class);
            startActivity(intent);
        });
    }

    /**
     * The enabled tint comes from a color state list resource; the disabled tint wraps a single
     * color into a state list.
     */
    private void setCallEnable(boolean enable) {
        if (enable) {
            mllDialPadCall.setEnabled(true);
            mllDialPadCall.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                    ColorResIds.dial_call_enabled));
        } else {
            mllDialPadCall.setEnabled(false);
            mllDialPadCall.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                    requireContext(),
                    ColorResIds.dial_call_disabled)));
        }
    }

    private void setupDialPadButtons(@NonNull View view) {
        setupNumberButton(view, ViewIds.btn_dial_1, "1");
        setupNumberButton(view, ViewIds.btn_dial_2, "2");
        setupNumberButton(view, ViewIds.btn_dial_3, "3");
        setupNumberButton(view, ViewIds.btn_dial_4, "4");
        setupNumberButton(view, ViewIds.btn_dial_5, "5");
        setupNumberButton(view, ViewIds.btn_dial_6, "6");
        setupNumberButton(view, ViewIds.btn_dial_7, "7");
        setupNumberButton(view, ViewIds.btn_dial_8, "8");
        setupNumberButton(view, ViewIds.btn_dial_9, "9");
        setupNumberButton(view, ViewIds.btn_dial_0, "0");
        setupNumberButton(view, ViewIds.btn_dial_star, "*");
        setupNumberButton(view, ViewIds.btn_dial_sharp, "#");

        // Long-pressing 0 appends "+"; returning true consumes the press so the short-click "0" is
        // not also appended.
        view.findViewById(ViewIds.btn_dial_0).setOnLongClickListener(v -> {
            mPhoneNumber.append("+");
            mTvPhoneNumber.setText(mPhoneNumber.toString());
            viewModel.phoneNumber.setValue(mPhoneNumber.toString());
            return true;
        });

        view.findViewById(ViewIds.ll_dial_pad_call).setOnClickListener(v -> {
            // The number is cleared right after the call attempt, so the pad is empty afterward.
            safeMakePhoneCall();
            deleteAllDigits();
        });

        view.findViewById(ViewIds.btn_dial_delete).setOnClickListener(v -> {
            deleteLastDigit();
        });
        // A long press clears the whole number, while a short press removes one character.
        view.findViewById(ViewIds.btn_dial_delete).setOnLongClickListener(v -> {
            deleteAllDigits();
            return true;
        });
    }

    private void setupNumberButton(@NonNull View view, int resId, String number) {
        view.findViewById(resId).setOnClickListener((v) -> {
            mPhoneNumber.append(number);
            mTvPhoneNumber.setText(mPhoneNumber.toString());
            viewModel.phoneNumber.setValue(mPhoneNumber.toString());
        });
    }

    private void deleteLastDigit() {
        // On an empty number this does nothing and emits no LiveData value.
        if (mPhoneNumber.length() > 0) {
            mPhoneNumber.deleteCharAt(mPhoneNumber.length() - 1);
            mTvPhoneNumber.setText(mPhoneNumber.toString());
            viewModel.phoneNumber.setValue(mPhoneNumber.toString());
        }
    }

    private void deleteAllDigits() {
        if (mPhoneNumber.length() > 0) {
            mPhoneNumber.setLength(0);
            mTvPhoneNumber.setText("");
            viewModel.phoneNumber.setValue(mPhoneNumber.toString());

        }
    }

    private void safeMakePhoneCall() {
        // An empty number starts nothing.
        if (mPhoneNumber.length() == 0) {
            return;
        }
        // The launch is handed to CallHelper.runWithCallPermission as a callback, with null as its
        // last argument.
        CallHelper.runWithCallPermission(requireContext(), () -> {
            // The intent is built on a background thread from the common pool, and startActivity
            // is posted back to the UI thread, since activities are started from there.
            CompletableFuture<Void> callTask = CompletableFuture.runAsync(() -> {
                try {
                    // start InCallActivity
                    Intent intent = new Intent(requireActivity(), InCallActivity.class);
                    // The InCallActivity receives the number plus three fixed extras: call_status
                    // "call", call_type "1" and auto-dial true.
                    intent.putExtra("phoneNumber", mPhoneNumber.toString());
                    intent.putExtra("call_status", "call");
                    intent.putExtra("call_type", "1");
                    intent.putExtra("extra_should_auto_dial", true);
                    requireActivity().runOnUiThread(() -> {
                        startActivity(intent);
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Failed to make phone call", e);
                }
            });
            try {
                // Blocks the calling thread for up to 3 seconds waiting for the background task to
                // finish.
                callTask.get(3, TimeUnit.SECONDS); // 等待 callTask 完成，最多 3 秒

            } catch (TimeoutException e) {
                Log.e(TAG, "Phone call timeout", e);
                // A timeout cancels the future and shows a short toast on the UI thread if an
                // activity is still attached.
                callTask.cancel(true); // 主動取消任務
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "CALLING timeout", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                // Any other failure, such as an interrupted wait, is only logged; errors inside
                // the task were already caught and logged there.
                Log.e(TAG, "Phone call failed", e);
            }
        }, null);

    }
}

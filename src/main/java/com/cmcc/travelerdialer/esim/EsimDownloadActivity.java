/*
 * Shows the modem's eSIM profiles and lets the user add one by scanning a QR code, rename, delete
 * or process it. Profiles come from an LPA GetProfilesInfo AT command sent through
 * AtModemController. ProfileParser's result is copied on the UI thread into the profiles list and
 * the profilesByIccid map, and the adapter and empty view follow them. Rename, delete and process
 * go through EsimLpaHandler or CallApi with callback objects built with this activity, and two
 * lazily created dialogs show progress. onDestroy closes both dialogs, clears both collections and
 * unregisters the URC handler.
 */
package com.cmcc.travelerdialer.esim;

import res.LayoutRes;
import res.StringIds;
import res.ViewIds;

import app.modem.AtModemController;
import app.modem.ProfileInfo;

import app.dialogs.ProgressResultDialog;
import app.dialogs.SimpleProgressDialog;

import app.profile.ProfileParser;

import app.esim.EsimLpaHandler;
import app.esim.PairSwapper;
import app.esim.SetNicknameCallback;

import app.esim.list.ProfileAdapter;

import scan.QrCodeHandler;

import esim.ui.DeleteProfileCallback;
import esim.ui.EsimDownloadStarter;
import esim.ui.ActivityHolder;
import esim.ui.NicknameChangeCallback;
import esim.ui.ProfileActivationCallback;
import esim.ui.ScrollStateListener;
import esim.ui.UrcResponseHandler;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.ui.CustomCaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class EsimDownloadActivity
    extends AppCompatActivity {


  /**
   * Registration happens in a field initializer, so it runs during construction, before the
   * activity starts, as the Activity Result API requires. The scanned text goes to QrCodeHandler
   * together with an EsimDownloadStarter bound to this activity.
   */
  public final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(
      new ScanContract(),
      result -> QrCodeHandler.handleScanResult(this, result.getContents(), new EsimDownloadStarter(this)));

  /**
   * Builds a custom confirmation dialog whose message names the profile by its nickname, or
   * Unknown when it has none, and shows its ICCID after PairSwapper.swapCharPairs; nothing is
   * deleted until confirm is tapped.
   */
  public final void showDeleteConfirm(final ProfileInfo p) {
    LayoutInflater li = getLayoutInflater();
    View v = li.inflate(LayoutRes.dialog_delete_profile, null);
    TextView tvMessage = v.findViewById(ViewIds.tv_delete_message);
    TextView btnCancel = v.findViewById(ViewIds.btn_cancel);
    TextView btnConfirm = v.findViewById(ViewIds.btn_confirm);

    StringBuilder sb = new StringBuilder();
    sb.append("You are about to remove the eSIM for ");
    sb.append("\"").append(p.nickname != null ? p.nickname : "Unknown").append("\" (");
    sb.append(PairSwapper.swapCharPairs(p.iccid)).append("). This action cannot be undone.");
    tvMessage.setText(sb.toString());
    
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(v);
    dialog.setCancelable(true);
    // The window can be null, so it is checked first; the transparent background lets the layout
    // draw its own, and the width fills the screen.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawableResource(android.R
          .color.transparent);
      dialog.getWindow().setLayout(
          android.view.ViewGroup.LayoutParams.MATCH_PARENT,
          android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    btnCancel.setOnClickListener(v1 -> dialog.dismiss());
    btnConfirm.setOnClickListener(v1 -> deleteProfile(dialog, p, v1));

    dialog.show();
  }

  /**
   * The dialog is closed before validation, so a profile missing its ICCID or AID still closes it
   * and only shows a toast. Otherwise CallApi runs the deletion, and the outcome arrives in a
   * DeleteProfileCallback holding this activity, the ICCID and the AID.
   */
  public final void deleteProfile(Dialog d, ProfileInfo profile, View v1) {
    d.dismiss();
    final String iccid = profile.iccid;
    final String aid = profile.aid;
    if (iccid == null || aid == null) {
      Toast.makeText(this, "ICCID is null.", Toast.LENGTH_SHORT).show();
      return;
    }
    callApi.deleteProfile(iccid, aid, new DeleteProfileCallback(this, iccid, aid));
  }

  /**
   * Both collections are final and are cleared and refilled rather than replaced, so the adapter
   * keeps receiving the same list object. profiles keeps parser order, while profilesByIccid is
   * keyed by ICCID, so a repeated ICCID leaves only the later profile in the map.
   */
  public final ArrayList profiles = new ArrayList();
  public final HashMap profilesByIccid = new HashMap();
  public CallApi callApi;
  public ProfileAdapter profileAdapter;
  public RecyclerView recyclerView;
  public TextView emptyView;
  public ImageView backButton;
  public ImageView scanButton;

  /**
   * Set from AtModemController.getInstance in initViews and may be null; then loadProfiles shows
   * an empty list and refreshProfiles does nothing.
   */
  public AtModemController esimManager;
  public UrcResponseHandler urcHandler;
  public String lastFailureDetail;

  /**
   * downloadDialog serves operation 1 and the result shown after a refresh, and progressDialog
   * every other operation; both are created on demand and set back to null when dismissed.
   */
  public ProgressResultDialog downloadDialog;
  public SimpleProgressDialog progressDialog;

  @Override
  public final void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.activity_esim_download);
    // initViews must run before loadProfiles, which needs esimManager and profileAdapter to be
    // set.
    initViews();
    loadProfiles();
  }

  public final void dismissDownloadDialog() {
    if (downloadDialog != null) {
      if (downloadDialog.isShowing()) {
        downloadDialog.dismiss();
      }
      // Dropping the reference makes the next processProfile with operation 1 build a new dialog.
      downloadDialog = null;
    }
  }

  public final void initViews() {
    backButton = findViewById(ViewIds.iv_back);
    scanButton = findViewById(ViewIds.iv_scan);
    emptyView = findViewById(ViewIds.tv_empty);
    recyclerView = findViewById(ViewIds.rv_profiles);
    callApi = CallApi.getInstance(this);
    esimManager = AtModemController.getInstance(this);
    backButton.setOnClickListener(v -> finish());
    profileAdapter = new ProfileAdapter(new ActivityHolder(this));
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(profileAdapter);
    recyclerView.addOnScrollListener(new ScrollStateListener(this));

    // The handler joins the controller's listener list so modem notifications reach this activity;
    // the contains check avoids adding it twice, and onDestroy removes the same instance.
    if (esimManager != null) {
      urcHandler = new UrcResponseHandler(this);
      if (!esimManager.listeners.contains(urcHandler)) {
        esimManager.listeners.add(urcHandler);
      }
    }
    scanButton.setOnClickListener(this::startScan);
  }

  @Override
  public final void attachBaseContext(Context newBase) {
    // Wraps the base context through DialerLocaleManager before anything else uses it, so this
    // activity's resources and strings resolve through the wrapped context.
    super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
  }

  public final void startScan(View v) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      launchQRScanner();
    } else {
      // Request code 100 must match the check in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
    }
  }

  private void launchQRScanner() {
    try {
      ScanOptions options = new ScanOptions();

      // Restricts scanning to QR codes, with an empty prompt, camera 0, a beep, a saved barcode
      // image, locked orientation and CustomCaptureActivity as the capture screen.
      options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
      options.setPrompt("");
      options.setCameraId(0);
      options.setBeepEnabled(true);
      options.setBarcodeImageEnabled(true);
      options.setOrientationLocked(true);
      options.setCaptureActivity(CustomCaptureActivity.class);

      scanLauncher.launch(options);
    } catch (Exception ex) {
      // A failure while building the options or launching is logged and shown as two toasts in
      // turn, and the activity keeps running.
      Log.e("QRCodeUtils", "启动ZXing扫描失败", ex);
      Toast.makeText(this, "启动二维码扫描失败: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
      Toast.makeText(this, "启动扫描失败: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 100) {
      // An empty grantResults, as from a cancelled request, counts as denied. On a grant,
      // performClick re-enters startScan, which now sees the permission and launches the scanner.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        scanButton.performClick();
      } else {
        Toast.makeText(this, "Camera permission is not available", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Asks the modem for the profile list and replaces the displayed list with whatever
   * ProfileParser extracts. An empty parse or a missing controller both clear the list, so the
   * empty view shows.
   */
  public final void loadProfiles() {
    if (esimManager != null) {
      Toast.makeText(this, "Getting Profile info...", Toast.LENGTH_SHORT).show();
      esimManager.sendAt(
          response -> {
            Log.d("EsimDownloadActivity:VENDOR_DEVICE", "getEsimProfilesInfo response: " + response);

            // The state is checked once before parsing and again inside the posted runnable,
            // because the activity can finish between posting and running.
            if (isFinishing() || isDestroyed()) {
              return;
            }

            ArrayList<ProfileInfo> extractedProfiles = ProfileParser.parseProfiles(response);

            if (!extractedProfiles.isEmpty()) {
              runOnUiThread(
                  () -> {
                    if (!isActivityAlive()) return;
                    profiles.clear();
                    profiles.addAll(extractedProfiles);
                    profilesByIccid.clear();
                    for (ProfileInfo profile : extractedProfiles) {
                      profilesByIccid.put(profile.iccid, profile);
                    }
                    profileAdapter.setProfiles(profiles);
                    updateEmptyState();

                    Log.d(
                        "EsimDownloadActivity:VENDOR_DEVICE",
                        "Extracted Profile Info: " + extractedProfiles.size() + " profiles");
                  });
            } else {
              runOnUiThread(
                  () -> {
                    if (!isActivityAlive()) return;
                    profiles.clear();
                    profilesByIccid.clear();
                    profileAdapter.setProfiles(profiles);
                    updateEmptyState();

                    Log.e("EsimDownloadActivity:VENDOR_DEVICE", "Failed to extract Profile info from: " + response);
                  });
            }
          },
          "LPA=\"GetProfilesInfo\"",
          true);
    } else {
      runOnUiThread(
          () -> {
            if (!isActivityAlive()) return;
            profiles.clear();
            profilesByIccid.clear();
            profileAdapter.setProfiles(profiles);
            updateEmptyState();
          });
    }
  }

  /**
   * Guards every posted UI update; profileAdapter stays null until initViews has run.
   */
  public final boolean isActivityAlive() {
    return !isFinishing()
        && !isDestroyed()
        && profiles != null
        && profilesByIccid != null
        && profileAdapter != null;
  }

  /**
   * Sends the same query as loadProfiles, but shows no toast, and an empty parse leaves the
   * current list untouched.
   */
  public final void refreshProfiles() {
    if (esimManager != null) {
      esimManager.sendAt(
          response -> {
            Log.d("EsimDownloadActivity:VENDOR_DEVICE", "getEsimProfilesInfo response: " + response);

            if (isFinishing() || isDestroyed()) {
              return;
            }

            ArrayList<ProfileInfo> extractedProfiles = ProfileParser.parseProfiles(response);

            if (!extractedProfiles.isEmpty()) {
              runOnUiThread(
                  () -> {
                    if (!isActivityAlive()) {
                      return;
                    }

                    // The last parsed profile is the one offered. If a download dialog is open it
                    // switches to its result view, where one button closes it and the other calls
                    // processProfile with operation 1 and that profile's ICCID and AID.
                    ProfileInfo latest =
                        extractedProfiles.get(extractedProfiles.size() - 1);
                    if (latest != null && downloadDialog != null) {
                      downloadDialog.showResult(
                          getResources().getString(StringIds.download_result_title),
                          getResources().getString(StringIds.download_result_message),
                          getResources().getString(StringIds.enable_profile),
                          2,
                          v -> dismissDownloadDialog(),
                          v -> processProfile(latest.iccid, 1, latest.aid));
                    }

                    profiles.clear();
                    profiles.addAll(extractedProfiles);
                    profilesByIccid.clear();
                    for (ProfileInfo p : extractedProfiles) {
                      profilesByIccid.put(p.iccid, p);
                    }
                    profileAdapter.setProfiles(profiles);
                    updateEmptyState();
                  });
            }
          },
          "LPA=\"GetProfilesInfo\"",
          true);
    }
  }

  public final void updateEmptyState() {
    if (profiles == null || profiles.isEmpty()) {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
  }

  public final void showNicknameDialog(final ProfileInfo p) {
    if (p == null) {
      return;
    }

    // The field is prefilled with the current nickname, or left empty when there is none, with the
    // cursor at its end.
    final EditText input = new EditText(this);
    input.setSingleLine(true);
    final String currentNickname = p.nickname != null ? p.nickname : "";
    input.setText(currentNickname);
    input.setSelection(currentNickname.length());

    new AlertDialog.Builder(this)
        .setTitle(getString(StringIds.change_nickname_title))
        .setMessage("ICCID: " + PairSwapper.swapCharPairs(p.iccid))
        .setView(input)
        .setPositiveButton(getString(StringIds.confirm), (dialog, which) -> changeNickname(input, p, dialog, which))
        .setNegativeButton(getString(StringIds.cancel), null)
        .show();
  }

  public final void changeNickname(EditText e, ProfileInfo p, DialogInterface d, int w) {
    // The input is trimmed, so a name made only of spaces is refused with a toast before any
    // command is built.
    final String newNickname = e.getText().toString().trim();
    final String iccid = p.iccid;

    if (TextUtils.isEmpty(iccid)) {
      Toast.makeText(this, "ICCID is null", Toast.LENGTH_SHORT).show();
      return;
    }

    if (TextUtils.isEmpty(newNickname)) {
      Toast.makeText(this, "please input nickname", Toast.LENGTH_SHORT).show();
      return;
    }

    Toast.makeText(
            this, "Changing nickname...", Toast.LENGTH_SHORT)
        .show();
    EsimLpaHandler lpaHandler;
    // The shared EsimLpaHandler is created under a class lock on first use, with whichever
    // activity gets here first, and reused afterwards.
    synchronized (EsimLpaHandler.class) {
      if (EsimLpaHandler.instance == null) {
        EsimLpaHandler.instance = new EsimLpaHandler(this);
      }
      lpaHandler = EsimLpaHandler.instance;
    }
    NicknameChangeCallback callback = new NicknameChangeCallback(this, iccid, newNickname);
    if (TextUtils.isEmpty(iccid)) {
      lpaHandler.notifyError(callback, 1004, "ICCID不能为空");
      return;
    }
    if (TextUtils.isEmpty(newNickname)) {
      lpaHandler.notifyError(callback, 1004, "昵称不能为空");
      return;
    }
    try {
      // 转义引号后拼装 AT 命令，昵称先按 CP936 编码
      String escapedIccid = iccid.replace("\"", "\\\"");
      String encodedNickname = EsimLpaHandler.encodeGbkHex(newNickname);
      String command = "LPA=\"SetNickName\",\"" + escapedIccid + "\",\""
          + encodedNickname.replace("\"", "\\\"") + "\"";
      String tag = EsimLpaHandler.LOG_TAG;
      Log.d(tag, "发送设置昵称命令: ".concat(command));
      Log.d(tag, "原始昵称: " + newNickname + ", CP936编码后: " + encodedNickname);
      // The command is queued with a 5000 ms timeout, and SetNicknameCallback wraps the
      // NicknameChangeCallback built with this activity. An exception while encoding or queuing is
      // logged and reported through notifyError with code 1004.
      lpaHandler.atService.commandManager.enqueueCommand(command, true, 5000L,
          new SetNicknameCallback(lpaHandler, iccid, newNickname, callback), null);
    } catch (Exception ex) {
      Log.e(EsimLpaHandler.LOG_TAG, "设置昵称异常", ex);
      lpaHandler.notifyError(callback, 1004, "设置昵称异常: " + ex.getMessage());
    }
  }

  public final void processProfile(String iccid, int operation, String aid) {
    // A null ICCID or AID stops here with a toast, before any dialog appears.
    if (iccid == null || aid == null) {
      Toast.makeText(this, "ICCID of AID is null.", Toast.LENGTH_SHORT).show();
      return;
    }
    // Operation 1 uses the ProgressResultDialog, which refreshProfiles can later switch to a
    // result view, and any other operation uses the plain progress dialog. Either way an existing
    // dialog is reused and shown only if it is hidden.
    if (operation == 1) {
      String message = getString(StringIds.processing_profile);
      if (downloadDialog == null) {
        downloadDialog = new ProgressResultDialog(this);
      }
      downloadDialog.showProgress(message);
      if (!downloadDialog.isShowing()) {
        downloadDialog.show();
      }
    } else {
      String msgFormat = getString(StringIds.processing_profile);
      if (progressDialog == null) {
        progressDialog = new SimpleProgressDialog(this);
      }
      progressDialog.showProgress(msgFormat);
      if (!progressDialog.isShowing()) {
        progressDialog.show();
      }
    }
    // The same operation value goes to ProfileActivationCallback along with the ICCID and AID, and
    // true is always passed to CallApi.processProfile.
    callApi.processProfile(iccid, true, aid, new ProfileActivationCallback(this, iccid, aid, operation));
  }

  /**
   * Only one text is shown: the detail when it is non-empty, otherwise the message.
   */
  public final void showMessageDialog(String detail, String message) {
    LayoutInflater li = getLayoutInflater();
    View v = li.inflate(LayoutRes.dialog_message, null);
    TextView tv = v.findViewById(ViewIds.tv_message);
    TextView btnDownload = v.findViewById(ViewIds.btn_cancel);
    tv.setText(TextUtils.isEmpty(detail) ? message : detail);
    Dialog dialog = new Dialog(this);
    dialog.setContentView(v);
    // Back presses and outside taps cannot cancel this dialog; its only button closes both it and
    // any open download dialog.
    dialog.setCancelable(false);
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      dialog.getWindow().setLayout(
          android.view.ViewGroup.LayoutParams.MATCH_PARENT,
          android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    btnDownload.setOnClickListener(v2 -> {
      dismissDownloadDialog();
      dialog.dismiss();
    });
    dialog.show();
  }

  public final void dismissProgressDialog() {
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
    }
  }

  @Override
  public final void onDestroy() {
    // Both dialogs are closed first, so no dialog window outlives the activity.
    dismissDownloadDialog();
    dismissProgressDialog();

    if (profilesByIccid != null) {
      profilesByIccid.clear();
    }
    if (profiles != null) {
      profiles.clear();
    }

    // 释放引用
    if (esimManager != null) {
      // Removing the URC handler stops the shared controller from calling into this destroyed
      // activity; profile query callbacks still pending see isDestroyed and return.
      esimManager.listeners.remove(urcHandler);
    }
    callApi = null;
    esimManager = null;
    super.onDestroy();
  }
}

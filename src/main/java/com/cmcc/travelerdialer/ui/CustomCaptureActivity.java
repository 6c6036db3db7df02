/*
 * A barcode capture screen built on the library CaptureActivity. It supplies its own layout,
 * resolves resources in the app-selected locale and locks the screen to portrait.
 * initializeContent is the library hook that returns the scanner view. This override also clears
 * the view's status text, so no prompt is drawn over the preview.
 */
package com.cmcc.travelerdialer.ui;

import res.LayoutRes;
import res.ViewIds;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CustomCaptureActivity extends CaptureActivity{

   private DecoratedBarcodeView zxing_barcode_scanner;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override public DecoratedBarcodeView initializeContent() {
       setContentView(LayoutRes.activity_custom_capture);

       zxing_barcode_scanner =  findViewById(ViewIds.zxing_barcode_scanner);

       // An empty status text hides the library's default prompt line.
       zxing_barcode_scanner.setStatusText("");

       // The library runs scanning through the DecoratedBarcodeView returned here; it is the same
       // view as the field above.
       return findViewById(ViewIds.zxing_barcode_scanner);
   }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the scanner in portrait whatever way the device is rotated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}

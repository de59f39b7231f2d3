package com.sollemex.easytransac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

/**
 * The device's NFC state, and foreground dispatch of ISO-DEP tags to one activity: while it is on,
 * a tag reaches the running activity as a new intent.
 */
public class NFCUtils {

  private final Activity mActivity;

  public NFCUtils(Activity activity) {
    this.mActivity = activity;
  }

  public static boolean isNfcAvailable(Context context) {
    return NfcAdapter.getDefaultAdapter(context) != null;
  }

  public static boolean isNfcEnabled(Context context) {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
    return adapter != null && adapter.isEnabled();
  }

  public void enableDispatch() {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
    if (adapter == null) {
      return;
    }
    Intent intent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Mutable, so that the system can add the tag to the intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_MUTABLE);
    IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
    String[][] techLists = new String[][]{new String[]{IsoDep.class.getName()}};
    adapter.enableForegroundDispatch(mActivity, pendingIntent, filters, techLists);
  }

  public void disableDispatch() {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
    if (adapter != null) {
      adapter.disableForegroundDispatch(mActivity);
    }
  }
}

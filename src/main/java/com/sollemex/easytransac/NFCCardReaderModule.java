/*
 * Bridges Android NFC card reading to JavaScript. start builds an NFCUtils for the current
 * activity, keeps the callback and enables dispatch. Host resume and pause then re-enable and
 * disable dispatch while that instance exists, and stop disables it and drops it. onNewIntent
 * treats the incoming Intent's tag as ISO-DEP, parses it as an EMV card and passes the card
 * number, month and year to the stored callback. Because the callback and the NFCUtils instance
 * are the state these calls share, start must run before any read can be reported.
 */
package com.sollemex.easytransac;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.sollemex.emvmanager.EMVParser;
import com.sollemex.emvmanager.models.CreditCard;
import com.sollemex.emvmanager.models.Transaction;
import com.sollemex.emvmanager.providers.AndroidPhoneProvider;

public class NFCCardReaderModule extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

  /**
   * Static, so every instance shares the context passed to the most recently constructed module.
   */
  private static ReactApplicationContext reactContext;
  
  private Callback callback;
  private NFCUtils mNfcUtils;

  public NFCCardReaderModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;

    Log.d("NFC", "NFCCardReaderModule");
    
    // These registrations are what route onNewIntent and the host resume and pause events to this
    // module.
    this.reactContext.addActivityEventListener(this);
    this.reactContext.addLifecycleEventListener(this);
  }

  @ReactMethod
  public void isNfcEnabled(Promise promise) {
    // Resolves with the NFCUtils answer for the application context and never rejects.
    promise.resolve(NFCUtils.isNfcEnabled(reactContext));
  }

  @ReactMethod
  public void isNfcAvailable(Promise promise) {
    promise.resolve(NFCUtils.isNfcAvailable(reactContext));
  }

  @ReactMethod
  public void start(Callback callback) {
    Log.d("NFC", "start");
    // Each call replaces the previous instance and callback, so only the latest callback receives
    // card data.
    this.mNfcUtils = new NFCUtils(reactContext.getCurrentActivity());
    this.callback = callback;
    this.mNfcUtils.enableDispatch();
  }

  @ReactMethod
  public void stop() {
    Log.d("NFC", "stop");
    // The instance is dropped, so dispatch stays off over the host's resume until the next start.
    if (this.mNfcUtils != null) {
      this.mNfcUtils.disableDispatch();
      this.mNfcUtils = null;
    }
  }

  @Override
  public String getName() {
    return "NFCCardReader";
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onHostResume() {
    Log.d("NFC", "onHostResume");
    // Null before start and after stop, so resuming re-enables dispatch only while a session is
    // open.
    if (this.mNfcUtils != null) {
      Log.d("NFC", "enableDispatch");
      this.mNfcUtils.enableDispatch();
    }
  }

  @Override
  public void onHostPause() {
    Log.d("NFC", "onHostPause");
    if (this.mNfcUtils != null) {
      Log.d("NFC", "disableDispatch");
      this.mNfcUtils.disableDispatch();
    }
  }

  @Override
  public void onHostDestroy() {

  }

  @Override
  public void onNewIntent(Intent intent) {
    Log.d("NFC", "onNewIntent");
    
    // A missing tag, connect or parse errors, a null callback, or a repeated invoke are only
    // printed; the callback is not called.
    // read the EMV card over ISO-DEP and report number and expiry; the connection closes after
    try (IsoDep isoDep = IsoDep.get(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))) {
      isoDep.connect();
      if (isoDep.isConnected()) {
        AndroidPhoneProvider provider = new AndroidPhoneProvider(isoDep);
        Transaction transaction = new Transaction(100);
        EMVParser emvParser = new EMVParser(provider, transaction, true);
        emvParser.setDebug(false);
        emvParser.parse();
        CreditCard card = emvParser.readEmvCard();
        // A null card ends the read without calling back.
        if (card != null) {
          this.callback.invoke(card.getCn(), card.getMonth(), card.getYear());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}

/*
 * Exposes one React Native method to JavaScript that ends the current Android activity. It sets
 * that activity's result to a given code and an Intent carrying the string entries of a JavaScript
 * map.
 */
package com.sollemex.easytransac;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

public class ETSDKModule extends ReactContextBaseJavaModule {

  private static ReactApplicationContext reactContext;

  public ETSDKModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void finishForResult(int code, ReadableMap data) {
    Activity currentActivity = reactContext.getCurrentActivity();
    // With no foreground activity the call returns at once, and data is not read.
    if (currentActivity == null) {
      return;
    }

    Intent res = new Intent();
    ReadableMapKeySetIterator i = data.keySetIterator();
    while (i.hasNextKey()) {
      String key = i.nextKey();
      // Only string values become extras; numbers, booleans, nulls, maps and arrays are skipped,
      // so {a: "x", b: 2} yields just the extra a.
      if (data.getType(key) == ReadableType.String) {
        res.putExtra(key, data.getString(key));
      }
    }

    currentActivity.setResult(code, res);
    currentActivity.finish();
  }

  @Override
  public String getName() {
    return "ETSDK";
  }
}

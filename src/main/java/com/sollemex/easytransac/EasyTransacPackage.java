/*
 * Registers the app's own bridge modules with React Native: the host passes a React context to
 * createNativeModules and each module is built on it. The list order, ETSDK then NFCCardReader, is
 * what CardReadTest relies on when it takes element 1.
 */
package com.sollemex.easytransac;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules: ETSDK and NFCCardReader. It has no view managers.
 */
public class EasyTransacPackage implements ReactPackage {

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Arrays.<NativeModule>asList(
				new ETSDKModule(reactContext),
				new NFCCardReaderModule(reactContext)
		);
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}

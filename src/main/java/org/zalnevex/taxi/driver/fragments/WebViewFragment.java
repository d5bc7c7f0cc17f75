/*
 * Embeds a WebView whose loading, state and uploads are run by WebViewController, forwarding the
 * fragment's lifecycle to it. The controller is built in createView from url and the saved state.
 * Its upload receiver is registered in onResume and removed in onPause. Its state is written in
 * onSaveInstanceState, and it is reset and dropped in onDestroy. Back presses are routed through
 * the controller before the activity may act on them.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ProgressBar;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.dialogs.ClosePageWarningDialog;
import org.zalnevex.taxi.driver.network.WebViewController;

/**
 * Hosts a page through WebViewController. The fragment is never rebuilt on rotation.
 */
public class WebViewFragment extends BaseFragment {

	protected ViewGroup root;
	protected WebView webView;
	protected ProgressBar progressBar;
	protected WebViewController webHelper;
	protected ClosePageWarningDialog errorDialog;
	/**
	 * Read only in createView, when the controller is built, so it must be set before the view is
	 * created.
	 */
	public String url = "";

	@Override
	public boolean rebuildsOnRotation() {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_web_view, container, false);
		webView = (WebView) root.findViewById(R.id.webview);
		progressBar = (ProgressBar) root.findViewById(R.id.progress);
		webHelper = new WebViewController(this, webView, progressBar, url, savedInstanceState);
		return root;
	}

	@Override
	public boolean allowsBackNavigation() {
		// Back is allowed only when there is no controller, or when goBack returns true and
		// showing the dialog throws. Every other path returns false.
		boolean allowed = true;
		if (webHelper != null) {
			if (webHelper.goBack()) {
				try {
					errorDialog.show(getFragmentManager());
				} catch (Exception e) {
					DriverUtils.logError(e);
					return allowed;
				}
			}
			allowed = false;
		}
		return allowed;
	}

	/**
	 * Leaves the page the same way the page's own close() call does.
	 */
	public void closePage() {
		goBack();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (webHelper != null)
			webHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once here, so the dialog already exists whenever allowsBackNavigation needs it.
		errorDialog = ClosePageWarningDialog.newInstance();
	}

	@Override
	public void onDestroy() {
		if (webHelper != null) {
			webHelper.reset();
			// Clearing the field after reset makes the later null checks skip the discarded
			// controller.
			webHelper = null;
		}
		super.onDestroy();
	}


	@Override
	public void onPause() {
		if (webHelper != null)
			webHelper.unregisterUploadReceiver();
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		if (webHelper != null)
			webHelper.registerUploadReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webHelper != null) {
			webHelper.saveState(outState);
		}
	}
}

/*
 * Builds a WebView on the app context with JavaScript, DOM storage and zoom enabled and caching
 * off, then loads the given URL. It overlays a close button that removes the view from its parent.
 * After each page finishes loading, the main service's URL is injected into the page as
 * self._ShellURL. That injection goes through the overridden loadUrl, which runs javascript: URLs
 * with evaluateJavascript on KitKat and later.
 */
package com.NorveRix;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class MyWebView extends WebView
{ 
	MyWebView(String URL)
	{
		super(Glb.theApp);
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setDomStorageEnabled(true);
		
		// Download requests reach this listener and are dropped, since its body is empty.
		this.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			}
		});
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.setWebViewClient(new BaseWebViewClient() {
			public void onPageFinished(WebView view, String url) {
				MyWebView.this.webViewDidFinishLoad(view, url);
			}
		});
		this.loadUrl(URL);
		this.requestFocus();
		
		// Add close button.
		RelativeLayout rl = new RelativeLayout(Glb.theApp);
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final float scale = ((AppActivity)Glb.theApp).getResources().getDisplayMetrics().density;
		// The button is 30 density-independent pixels square; at density 2.0, d is 60 pixels.
		int d = (int)(30 * scale);
		ImageView closeButt = new ImageView(Glb.theApp);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(d, d);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButt.setLayoutParams(params);
		closeButt.setImageResource(R.drawable.close_30);
		rl.addView(closeButt);
		this.addView(rl);
		closeButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				close();
			}
		});
	}

	private void close() {
		((ViewGroup)this.getParent()).removeView(this);
	}
	
	public void webViewDidFinishLoad(WebView webView, String URL)
	{
		// When mainSvc is null, the page gets no _ShellURL.
		if (Glb.getViewController().mainSvc != null) this.loadUrl("javascript:self._ShellURL='"+Glb.getViewController().mainSvc.URL+"'");
	}

	public void loadUrl(String URL)
	{
		// substring(11) drops the 11-character "javascript:" prefix, and the null callback
		// discards the result. Older versions pass the whole URL to WebView.
		if (URL.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			evaluateJavascript(URL.substring(11), null);
		else
			super.loadUrl(URL);
	}
}

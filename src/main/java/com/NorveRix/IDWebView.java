/*
 * Runs the app's web UI in a WebView, exposes an AndroidShell to page scripts, and queues
 * Java-to-JavaScript calls until the page has loaded. On KitKat and later, queued scripts are
 * evaluated directly. On older releases the page is signalled and must pull them through
 * `GetPendingJS`. Shell database requests arriving through `handleShellCommand` go to a single
 * background HandlerThread, and the requesting thread blocks until that thread writes the shared
 * response.
 */
package com.NorveRix;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IDWebView extends WebView 
{
	/**
	 * Shown to page scripts under the name "AndroidShell".
	 */
	private AndroidShell sh = new AndroidShell();
    private String baseUrl;
    /**
     * Scripts wait here in call order until the page is loaded or pulls them.
     */
    private ArrayList<String> JStoExec = new ArrayList<String>();
    /**
     * False from `setUrl` until `onPageFinished`, so scripts sent in between wait in the queue.
     */
    private boolean pageLoaded = false;
    public String cookie = null;

    public IDWebView() {
    	super(Glb.theApp);
        initContext();
    }

    public void setUrl(String url) {
    	// When the app is an AppActivity, its `wrkMan` is terminated before a new page loads.
    	if (Glb.theApp instanceof AppActivity)
    		((AppActivity)Glb.theApp).wrkMan.Terminate();
    	pageLoaded = false;
       	baseUrl = url;
    	loadUrl(url);
    }

    public void loadUrl(String url) {
    	// Strips the 11-character "javascript:" prefix and evaluates the rest, instead of loading
    	// it as a URL.
    	if ((url.startsWith("javascript:")) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT))
    		evaluateJavascript(url.substring(11), null);
    	else    	
    		super.loadUrl(url);    		
    }
    
    public String getUrl() {
    	// Returns the URL last given to `setUrl`, not the page the view currently shows.
    	return baseUrl;
    }

    boolean switcher = false;

    public void ExecuteJS(String js) {
    	// Always queued first, so the order of scripts is kept whichever path runs them.
    	JStoExec.add(js);
    	if (pageLoaded) ExecutePendingJS();
    }

    private void ExecutePendingJS() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {   		
        	while (JStoExec.size() > 0)
        		evaluateJavascript(JStoExec.remove(0), null);    		
        } else {
        	// Scripts stay queued on these releases; flipping network availability fires an
        	// online/offline event in the page.
        	setNetworkAvailable(switcher);
        	switcher = !switcher; // hack! Notify JS there is work to do...
        }
    }

    public String GetPendingJS() {
    	// Hands out the oldest script, or an empty string when none is queued.
    	if (JStoExec.size() > 0)
    		return JStoExec.remove(0);
    	return "";
    }

    private void initContext() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUserAgentString(Glb._USER_AGENT);
        addJavascriptInterface(sh, "AndroidShell");
        setWebChromeClient(new WebChromeClient() {
        	public boolean onConsoleMessage (ConsoleMessage cm) {
           		// Sends every console message to the debug log; returning true marks it handled.
           		Glb.DLog("[IDWebView::onConsoleMessage] " + cm.messageLevel() + "; " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        		return true;
        	}
        });
        setWebViewClient(new BaseWebViewClient() {
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	        {
	        	// Forwards only for the main service's own view, so other IDWebView instances are
	        	// ignored here.
	        	if (view == Glb.getViewController().mainSvc.WebUI)
	        		Glb.getViewController().mainSvc.didFailLoadWithError((IDWebView) view, errorCode, description, failingUrl);
	        }
	    	
	        @Override
	        public void onPageStarted(WebView view, String url ,Bitmap favicon) {
	        	if (view == Glb.getViewController().mainSvc.WebUI)
	        		Glb.getViewController().mainSvc.webViewDidStartLoad((IDWebView) view, url, favicon);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	// Set before the service callback, so ExecuteJS calls made inside it run
	        	// immediately; the drain after it flushes everything queued earlier.
	        	pageLoaded = true;
	        	if (view == Glb.getViewController().mainSvc.WebUI)
	        		Glb.getViewController().mainSvc.webViewDidFinishLoad((IDWebView) view, url);
	        	ExecutePendingJS();
	        }
        });
    }
    // workaround to serialize shell execution...

    Handler handler;
    HandlerThread handlerThread;
    
    /**
     * One AndroidShell per workerID, created on that worker's first request and reused afterwards.
     */
    HashMap<Integer, AndroidShell> shs = new HashMap<Integer, AndroidShell>();
    final Object waitOnMe = new Object();
    /**
     * Written by the handler thread and read by the requesting thread, always under `waitOnMe`.
     */
    String response = "";
    
    void createThread() {
        // The thread is created lazily on the first request and reused for all later ones.
        if (handlerThread != null) return;
        
        handlerThread = new HandlerThread("SQLiteHandler");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
            	// Holding the lock here means `notifyAll` can't run before the requester enters
            	// `wait()`, because the requester holds the lock until it waits.
            	synchronized (waitOnMe) 
            	{
	                @SuppressWarnings("unchecked")
					Map<String, String> headers = (Map<String, String>) msg.obj;
	                try 
	                {
	                	String sql, pars;
		                String dbname = new String(Base64.decode(headers.get("arg0"), "UTF-8"));
		                // A missing or non-numeric workerID throws, and the error text becomes the
		                // response.
		                int workerID = Integer.valueOf(headers.get("workerID"));
		                AndroidShell sh = shs.get(workerID);
		                if (sh == null) {
		                	sh = new AndroidShell();
		                	shs.put(workerID, sh);
		                }
		                switch(headers.get("functName"))
		                {
		                	case "OpenDatabase":
		                		response = sh.OpenDatabase(dbname, null, null, 0);
		                		break;
		                	case "CloseDatabase":
		                		sh.CloseDatabase(dbname);
		                		break;
		                	case "BeginTransaction":	                		
		                		sh.BeginTransaction(dbname);            			
		                		break;
		                	case "CommitTransaction":
		                		sh.CommitTransaction(dbname);		                		
		                		break;
		                	case "EndTransaction":	                		
		                		sh.EndTransaction(dbname);
		                		break;
		                	case "RollbackTransaction":	                		
		                		sh.RollbackTransaction(dbname);
		                		break;
		                	case "RowsAffected":
		                		response = Integer.toString(sh.RowsAffected(dbname));
		                		break;
		                	case "ExecuteQuery":
		                		sql = new String(Base64.decode(headers.get("arg1"), "UTF-8"));
		                		pars = new String(Base64.decode(headers.get("arg2"), "UTF-8"));
		                		response = sh.ExecuteQuery(dbname, sql, pars);
		                		break;
		                	case "ExecuteMultiQuery":
		                		sql = new String(Base64.decode(headers.get("arg1"), "UTF-8"));
		                		response = sh.ExecuteMultiQuery(dbname, sql);
		                		break;
		                }
	                } catch (Exception e) {
	                    // The error text goes back as the body of the application/json reply.
	                    response = errorText(e);
	                }
	                waitOnMe.notifyAll();
            	}    
                return true;
            }
        });
    }

    // an exception's message, or its name where it has none
    static String errorText(Exception e) {
        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
    }

    /**
     * Synchronized so only one request is in flight, and the single shared response can't be
     * overwritten before it is read.
     */
    synchronized WebResourceResponse handleShellCommand(WebResourceRequest request) {
        try {
        	// Creates the handler thread on the first request; later calls return at once.
        	createThread();
        	Map<String, String> headers = request.getRequestHeaders();

        	synchronized (waitOnMe) 
        	{
        		// forward the operation to the shell thread
        		Message msg = handler.obtainMessage();
        		msg.obj = headers;
    			handler.sendMessage(msg);
    			// wait for the shell thread to answer the request
				waitOnMe.wait();
			}
            // Turns the response into bytes with the platform default charset, while the header
            // declares utf-8.
            return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(response.getBytes()));
        } catch (Exception e) {
            // Any failure here, such as an interrupted wait, becomes a 500 reply carrying the
            // error text.
            return new WebResourceResponse("text/plain", "utf-8", 500, "Internal Server Error",  null,  new ByteArrayInputStream(errorText(e).getBytes()));
        }
    }

}

package com.NorveRix;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

/**
 * Serves WebView requests through the main service. Returning null lets the WebView load the
 * request itself.
 */
class BaseWebViewClient extends WebViewClient
{
  private boolean useSimulatedWorkers;
  
  BaseWebViewClient()
  {
    useSimulatedWorkers = false;
  }
    
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
  {
    String surl;
    Service svc;
    WebResourceResponse cResp;
    
    try
    {  
      String url = request.getUrl().toString();
      URI u = new URI(url);

      if (Glb.debug)
      {
        if (url.length()>1000) surl = url.substring(0,1000)+"...";
        else surl = url;
        Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] Requested URL = " + surl);
      }

      svc = Glb.getViewController().mainSvc;
      // Any exception in this method also ends in the null return below.
      if ( svc == null ) return null; // cannot do anything since service isn't available
      
      // Verify if it is a file request - Don't intercept in this case
      if ( u.getPath() == null ) return null;
      if ( u.getScheme().compareToIgnoreCase("file") == 0 ) return null;
      
      // Handle special commands
      String qry = u.getQuery();
      if ((qry != null) && (qry.startsWith("WCI=OAUTH")))
        {
        Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] OAUTH REQUEST DETECTED -> Redirect command");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("CMD", "OAUTH");
        // URL is the part before the query. substring(10) skips "WCI=OAUTH" plus one separator, so
        // "WCI=OAUTH&a=1" gives "a=1".
        params.put("URL", url.substring(0, url.indexOf("?")));
        params.put("PARAMS", qry.substring(10));
        svc.SVCCMD(params);
        // A one-space body answers the request so the WebView does not load it itself.
        return (new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8"))));
        }
      
      // Not one of our domains -> Pass request on to the WebView
      if ( !svc.isSameDomain(u.toURL()) ) return null;

      // Handle special commands
      if (qry != null) 
        {
        // The length check keeps substring(0,5) in range.
        if ((qry.length() > 4) && (qry.substring(0,5).compareTo("_CMD=") == 0))
          return svc.handleCommand(u.toURL());
        if (qry.startsWith("WCI=AndroidShell"))
          return ((IDWebView)view).handleShellCommand(request);
        // On our domain, only requests with no query or an RD3 gzip file query go on to be served
        // by the service.
        if ((qry.length() < 18) || (qry.substring(0,18).compareToIgnoreCase("WCI=RD3&WCE=GZ&FN=") != 0))
          return null;
        }

      // Check if it is one of the scripts or style sheets that we need to attach our AccountApp pre-scripts and css to
      if (Glb.theApp instanceof AppActivity)
      {
        if ((url.endsWith("custom3.js")) || (url.endsWith("JScript/full.js")))
        {
          // Modify full.js to include local web database functionality
          ConcatInputStream is = new ConcatInputStream();
          cResp = svc.getDataForURL(u.toURL());
          // Stream order matters: the local scripts come before the server's script, and
          // WebWorker.js is added only when simulated workers are on.
          is.addInputStream(Glb.theApp.getAssets().open("WebDatabase.js"));
          is.addInputStream(Glb.theApp.getAssets().open("AndroidShell.js"));
          if (Glb.UseSimulatedWorkers()) is.addInputStream(Glb.theApp.getAssets().open("WebWorker.js"));
          is.addInputStream(cResp.getData());
          is.lastInputStreamAdded();
          cResp.setData(is);
          return cResp;
        }
        else if (url.endsWith("custom.css"))
        {
          ConcatInputStream is = new ConcatInputStream();
          cResp = svc.getDataForURL(u.toURL());
          // Font definitions are prepended to the server's custom.css.
          is.addInputStream(new ByteArrayInputStream(svc.defineFonts().getBytes()));
          is.addInputStream(cResp.getData());
          is.lastInputStreamAdded();
          cResp.setData(is);
          return cResp;
        }
      }
      else if (Glb.theApp instanceof WorkerService)
      {
        // Inside the worker service, the page's own URL is answered with the bundled Worker.html.
        if (((IDWebView)view).getUrl().equals(url))
        {
          return Glb.getWebResourceResponseFromAsset("Worker.html");
        }
        else if (url.endsWith("WebDatabase.js"))
        {
          return Glb.getWebResourceResponseFromAsset("WebDatabase.js");
        }
        else if (url.endsWith("WebWorker.js"))
        {
          return Glb.getWebResourceResponseFromAsset("WebWorker.js");
        }
      }

      // Otherwise ask the Service to provide the data for this URL
      cResp = svc.getDataForURL(u.toURL());
      if ( cResp == null )
      {
        Glb.DLog("[BaseWebViewClient::shouldInterceptRequest]   Empty RESPONSE -> Answering with dummy data");
        // If we believe there to be no data for this url
        // then create a dummy response
        cResp = new WebResourceResponse("","UTF-8",new ByteArrayInputStream(" ".getBytes("UTF8")));
      }
      return cResp;      
    }
    catch (Exception e)  
    {
    }
    return null;
  }

  @Override 
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    // Same-domain URLs return false so the WebView navigates. Any other URL is handed to an
    // ACTION_VIEW intent, and true cancels the WebView load.
    if (Glb.getViewController().mainSvc == null || Glb.getViewController().mainSvc.isSameDomain(url)) // No service yet, or one of our domains -> Let the WebView load it
    {
      return false;
    }
    Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Start activity for uri = " + url);
    Intent webIntent = new Intent(Intent.ACTION_VIEW);
    webIntent.setData(Uri.parse(url));
    Glb.theApp.startActivity(webIntent);
    
    return true;
  }
  
}

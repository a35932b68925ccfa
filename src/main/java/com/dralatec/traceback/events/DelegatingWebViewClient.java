/*
 * Wraps another WebViewClient and forwards each overridden callback to it, while still exposing it
 * through getWrappedWebViewClient. Callbacks that return a value use only the delegate's answer,
 * and fall back to the base WebViewClient only when there is no delegate. Void callbacks call the
 * delegate first and then always the base implementation with the same arguments. A null delegate
 * is accepted and leaves only the base behaviour.
 */
package com.dralatec.traceback.events;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebViewClientWrapper;

public class DelegatingWebViewClient extends WebViewClient implements WebViewClientWrapper {

    /**
     * May be null; it is set only in the constructor.
     */
    private WebViewClient delegate;

    public DelegatingWebViewClient(WebViewClient delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public WebViewClient getWrappedWebViewClient() {
        return delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // When a delegate exists its result decides alone, and the base class is not asked.
        return (delegate != null)
                ? delegate.shouldOverrideUrlLoading(view,url)
                : super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view,url,favicon);
        }
        // The base implementation runs after the delegate even when one is present, so both see
        // every page start.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageFinished(view,url);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate != null) {
            delegate.onLoadResource(view,url);
        }
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null response from the delegate is returned as-is, and WebView then loads the resource
        // itself.
        return (delegate != null)
                ? delegate.shouldInterceptRequest(view,url)
                : super.shouldInterceptRequest(view,url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Same forwarding rule as the String overload, but WebView chooses which overload to call,
        // so a delegate must handle the one its platform level uses.
        return (delegate != null)
                ? delegate.shouldInterceptRequest(view, request)
                : super.shouldInterceptRequest(view,request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate != null) {
            delegate.onTooManyRedirects(view,cancelMsg,continueMsg);
        }
        // Both the delegate and the base class receive the same cancel and continue messages, in
        // that order.
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (delegate != null) {
            delegate.onReceivedError(view,errorCode,description,failingUrl);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate != null) {
            delegate.onFormResubmission(view,dontResend,resend);
        }
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view,url,isReload);
        }
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate != null) {
            // The delegate sees the handler first; the base WebViewClient implementation is then
            // called with that same handler.
            delegate.onReceivedSslError(view,handler,error);
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate != null) {
            // Same order as the SSL case: delegate first, then the base class with the same
            // request object.
            delegate.onReceivedClientCertRequest(view,request);
        }
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate != null) {
            // The delegate gets the auth handler first; the base implementation is then called
            // with it as well.
            delegate.onReceivedHttpAuthRequest(view,handler,host,realm);
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // The delegate's boolean alone decides whether WebView skips handling the key.
        return (delegate != null)
                ? delegate.shouldOverrideKeyEvent(view,event)
                : super.shouldOverrideKeyEvent(view,event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate != null) {
            delegate.onUnhandledKeyEvent(view,event);
        }
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public void onUnhandledInputEvent(WebView view, InputEvent event) {
        if (delegate != null) {
            delegate.onUnhandledInputEvent(view,event);
        }
        super.onUnhandledInputEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate != null) {
            delegate.onScaleChanged(view,oldScale,newScale);
        }
        // Scale changes reach the delegate and then the base class, with the old and new scale
        // values unchanged.
        super.onScaleChanged(view,oldScale,newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate != null) {
            delegate.onReceivedLoginRequest(view,realm,account,args);
        }
        super.onReceivedLoginRequest(view, realm, account, args);
    }
}

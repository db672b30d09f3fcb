/*
 * A WebView with JavaScript enabled that puts itself in a FrameLayout together with a hidden
 * container for the full-screen view that HTML5 video asks for. The chrome client swaps between
 * the two: onShowCustomView moves the page's view into the container and hides the web view, and
 * onHideCustomView reverses it and tells the page through the saved callback. The web view already
 * has that layout as its parent, so callers add getLayout() to their screen, not the web view
 * itself. inCustomView and hideCustomView let the owner see and leave full screen.
 */
package classes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView del contenido exclusivo, con JavaScript, y un sitio para la vista a pantalla completa
 * que pide el vídeo HTML5.
 */
public class HTML5WebView extends WebView {
    private final FrameLayout mLayout;
    private final FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private final WebChromeClient mChromeClient;

    public HTML5WebView(Context context) {
        super(context);
        mLayout = new FrameLayout(context);
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        // Both children fill the layout, and the container is added second, so it draws above the
        // page.
        mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getSettings().setJavaScriptEnabled(true);
        mChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time: a second request is refused at once
                // through its own callback, and the first view stays.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.addView(view);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                // When nothing is shown there is nothing to hide, so hideCustomView can be called
                // outside full screen without effect.
                if (mCustomView == null) {
                    return;
                }
                mCustomViewContainer.removeView(mCustomView);
                mCustomViewContainer.setVisibility(View.GONE);
                // Cleared before the page is told, so inCustomView already reports false when the
                // callback runs.
                mCustomView = null;
                mCustomViewCallback.onCustomViewHidden();
                setVisibility(View.VISIBLE);
            }
        };
        setWebChromeClient(mChromeClient);
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    public void hideCustomView() {
        // Runs the same steps as when the page itself leaves full screen.
        mChromeClient.onHideCustomView();
    }
}

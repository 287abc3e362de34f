/*
 * Binds the fragment_web_view layout: bind finds six views below the root, wraps the error area
 * and the splash area in their own WebViewErrorBinding and SplashScreenBinding, and keeps the
 * results in final fields. The first view not found, whether here or inside a nested binding, ends
 * binding with a NullPointerException, so callers get either a full binding or none.
 */
package dalrenia.dgis.ru.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dalrenia.dgis.ru.R;

/**
 * Биндинг вью для {@code R.layout.fragment_web_view}.
 */
public final class FragmentWebViewBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Кнопка закрыть web-view.
     */
    @NonNull
    public final ImageButton closeButton;

    /**
     * Контейнер ошибки.
     */
    @NonNull
    public final WebViewErrorBinding errorContent;

    /**
     * Сплеш скрин.
     */
    @NonNull
    public final SplashScreenBinding splash;

    /**
     * Верхняя панель web-view.
     */
    @NonNull
    public final RelativeLayout topBar;

    /**
     * Тайтл web-view.
     */
    @NonNull
    public final TextView topBarTitle;

    /**
     * Webview.
     */
    @NonNull
    public final WebView webView;

    private FragmentWebViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton closeButton,
            @NonNull WebViewErrorBinding errorContent, @NonNull SplashScreenBinding splash,
            @NonNull RelativeLayout topBar, @NonNull TextView topBarTitle, @NonNull WebView webView) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.errorContent = errorContent;
        this.splash = splash;
        this.topBar = topBar;
        this.topBarTitle = topBarTitle;
        this.webView = webView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWebViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent supplies layout params only; attaching is done by hand on the next line and needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.fragment_web_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentWebViewBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order close_button, error_content, splash, topBar, topBar_title,
        // webView; a break leaves id at the first one absent, and the throw below reports its
        // resource name.
        missingId: {
            id = R.id.close_button;
            ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.error_content;
            View errorContent = ViewBindings.findChildViewById(rootView, id);
            if (errorContent == null) {
                break missingId;
            }
            // Binding the error area here means its own nine child views are required too; if one
            // is absent, the exception comes from WebViewErrorBinding.bind with that child's id,
            // not from this method.
            WebViewErrorBinding binding_errorContent = WebViewErrorBinding.bind(errorContent);

            id = R.id.splash;
            View splash = ViewBindings.findChildViewById(rootView, id);
            if (splash == null) {
                break missingId;
            }
            // SplashScreenBinding.bind casts the found view to ConstraintLayout and requires its
            // five children, so the element with the splash id must be a ConstraintLayout holding
            // them.
            SplashScreenBinding binding_splash = SplashScreenBinding.bind(splash);

            id = R.id.topBar;
            RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.topBar_title;
            TextView topBarTitle = ViewBindings.findChildViewById(rootView, id);
            if (topBarTitle == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Nested bindings are stored instead of their root views, so callers reach, for
            // example, the retry button as errorContent.retry.
            return new FragmentWebViewBinding((ConstraintLayout) rootView, closeButton, binding_errorContent,
                    binding_splash, topBar, topBarTitle, webView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}

/*
 * Binds the fragment_external_webview_bottom_sheet layout: inflate builds the tree, and bind looks
 * up twelve views below the root, wraps the error area in its own WebViewErrorBinding, and keeps
 * everything in final fields. Views are checked one by one in a fixed order, and the first one not
 * found aborts with a NullPointerException, so a returned binding never holds null. getRoot
 * returns the root, which bind requires to be a ConstraintLayout.
 */
package dalrenia.dgis.ru.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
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
 * Биндинг вью для {@code R.layout.fragment_external_webview_bottom_sheet}.
 */
public final class FragmentExternalWebviewBottomSheetBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Кнопка назад для webview.
     */
    @NonNull
    public final ImageButton externalBackButton;

    /**
     * Кнопка закрыть webview.
     */
    @NonNull
    public final ImageButton externalCloseButton;

    /**
     * Контейнер для ошибки webview.
     */
    @NonNull
    public final WebViewErrorBinding externalErrorContent;

    /**
     * Лоадер для webview.
     */
    @NonNull
    public final View externalLoader;

    /**
     * Контейнер лоадера для webview.
     */
    @NonNull
    public final FrameLayout externalLoaderContainer;

    /**
     * Подложка навигационной панели.
     */
    @NonNull
    public final View externalNavigationBarScrim;

    /**
     * Левая подложка навигационной панели.
     */
    @NonNull
    public final View externalNavigationBarScrimLeft;

    /**
     * Правая подложка навигационной панели.
     */
    @NonNull
    public final View externalNavigationBarScrimRight;

    /**
     * Верхняя панель webview.
     */
    @NonNull
    public final RelativeLayout externalTopBar;

    /**
     * Разделитель верхней панели.
     */
    @NonNull
    public final View externalTopBarDivider;

    /**
     * Тайтл webview.
     */
    @NonNull
    public final TextView externalTopBarTitle;

    /**
     * Webview.
     */
    @NonNull
    public final WebView externalWebView;

    /**
     * Private, so instances come only from bind, which has already found every argument; the
     * constructor itself does no checks.
     */
    private FragmentExternalWebviewBottomSheetBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton externalBackButton, @NonNull ImageButton externalCloseButton,
            @NonNull WebViewErrorBinding externalErrorContent, @NonNull View externalLoader,
            @NonNull FrameLayout externalLoaderContainer, @NonNull View externalNavigationBarScrim,
            @NonNull View externalNavigationBarScrimLeft, @NonNull View externalNavigationBarScrimRight,
            @NonNull RelativeLayout externalTopBar, @NonNull View externalTopBarDivider,
            @NonNull TextView externalTopBarTitle, @NonNull WebView externalWebView) {
        this.rootView = rootView;
        this.externalBackButton = externalBackButton;
        this.externalCloseButton = externalCloseButton;
        this.externalErrorContent = externalErrorContent;
        this.externalLoader = externalLoader;
        this.externalLoaderContainer = externalLoaderContainer;
        this.externalNavigationBarScrim = externalNavigationBarScrim;
        this.externalNavigationBarScrimLeft = externalNavigationBarScrimLeft;
        this.externalNavigationBarScrimRight = externalNavigationBarScrimRight;
        this.externalTopBar = externalTopBar;
        this.externalTopBarDivider = externalTopBarDivider;
        this.externalTopBarTitle = externalTopBarTitle;
        this.externalWebView = externalWebView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentExternalWebviewBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentExternalWebviewBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching is done by hand below, so a null
        // parent with attachToParent set fails at addView.
        View root = inflater.inflate(R.layout.fragment_external_webview_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentExternalWebviewBottomSheetBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after any break it still holds the id that
        // was not found, which the throw at the end reports.
        int id;
        // Each lookup below breaks out of this block on null, and reaching the return means all
        // twelve views were found. For example, if external_close_button is absent, the back
        // button lookup succeeds, id is left at R.id.external_close_button, and the exception
        // names that resource.
        missingId: {
            id = R.id.external_back_button;
            ImageButton externalBackButton = ViewBindings.findChildViewById(rootView, id);
            if (externalBackButton == null) {
                break missingId;
            }

            id = R.id.external_close_button;
            ImageButton externalCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (externalCloseButton == null) {
                break missingId;
            }

            id = R.id.external_error_content;
            View externalErrorContent = ViewBindings.findChildViewById(rootView, id);
            if (externalErrorContent == null) {
                break missingId;
            }
            // The nested layout is bound at once, so a view absent inside the error area throws
            // from WebViewErrorBinding.bind with its own id before the later ids here are checked;
            // that bind also requires the area's root to be a ConstraintLayout.
            WebViewErrorBinding binding_externalErrorContent = WebViewErrorBinding.bind(externalErrorContent);

            id = R.id.external_loader;
            View externalLoader = ViewBindings.findChildViewById(rootView, id);
            if (externalLoader == null) {
                break missingId;
            }

            id = R.id.external_loader_container;
            FrameLayout externalLoaderContainer = ViewBindings.findChildViewById(rootView, id);
            if (externalLoaderContainer == null) {
                break missingId;
            }

            id = R.id.external_navigation_bar_scrim;
            View externalNavigationBarScrim = ViewBindings.findChildViewById(rootView, id);
            if (externalNavigationBarScrim == null) {
                break missingId;
            }

            id = R.id.external_navigation_bar_scrim_left;
            View externalNavigationBarScrimLeft = ViewBindings.findChildViewById(rootView, id);
            if (externalNavigationBarScrimLeft == null) {
                break missingId;
            }

            id = R.id.external_navigation_bar_scrim_right;
            View externalNavigationBarScrimRight = ViewBindings.findChildViewById(rootView, id);
            if (externalNavigationBarScrimRight == null) {
                break missingId;
            }

            id = R.id.external_top_bar;
            RelativeLayout externalTopBar = ViewBindings.findChildViewById(rootView, id);
            if (externalTopBar == null) {
                break missingId;
            }

            id = R.id.external_top_bar_divider;
            View externalTopBarDivider = ViewBindings.findChildViewById(rootView, id);
            if (externalTopBarDivider == null) {
                break missingId;
            }

            id = R.id.external_top_bar_title;
            TextView externalTopBarTitle = ViewBindings.findChildViewById(rootView, id);
            if (externalTopBarTitle == null) {
                break missingId;
            }

            id = R.id.external_web_view;
            // The WebView is looked up last, so its absence is reported only when every other view
            // is present.
            WebView externalWebView = ViewBindings.findChildViewById(rootView, id);
            if (externalWebView == null) {
                break missingId;
            }

            // The cast makes a root of any other type fail with ClassCastException even after all
            // children were found.
            return new FragmentExternalWebviewBottomSheetBinding((ConstraintLayout) rootView, externalBackButton,
                    externalCloseButton, binding_externalErrorContent, externalLoader, externalLoaderContainer,
                    externalNavigationBarScrim, externalNavigationBarScrimLeft, externalNavigationBarScrimRight,
                    externalTopBar, externalTopBarDivider, externalTopBarTitle, externalWebView);
        }
        // Reached only through a break; getResourceName turns the numeric id into its
        // package:type/entry name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}

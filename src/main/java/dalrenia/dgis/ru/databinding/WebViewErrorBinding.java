/*
 * Binds the web_view_error layout, which other bindings embed for their error areas: bind looks up
 * nine child views below the root in a fixed order and keeps them in final fields. Lookup stops at
 * the first view not found and throws a NullPointerException with that view's resource name;
 * because the embedding bindings call bind directly, such a failure surfaces through their bind
 * too.
 */
package dalrenia.dgis.ru.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dalrenia.dgis.ru.R;

/**
 * Биндинг вью для {@code R.layout.web_view_error}.
 */
public final class WebViewErrorBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Скопировать ошибку.
     */
    @NonNull
    public final TextView copyError;

    /**
     * Описание ошибки.
     */
    @NonNull
    public final TextView errorDescription;

    @NonNull
    public final LinearLayout h4;

    /**
     * Идентификатор ошибки.
     */
    @NonNull
    public final TextView identifies;

    /**
     * Информация ошибки.
     */
    @NonNull
    public final CardView infoBlock;

    /**
     * Кнопка повторить.
     */
    @NonNull
    public final AppCompatButton retry;

    /**
     * Подзаголовок ошибки.
     */
    @NonNull
    public final TextView subtitle;

    /**
     * Текст поддержки.
     */
    @NonNull
    public final TextView supportText;

    /**
     * Тайтл ошибки.
     */
    @NonNull
    public final TextView title;

    /**
     * Private: only bind creates instances, after every view was found, so none of these fields
     * holds null.
     */
    private WebViewErrorBinding(@NonNull ConstraintLayout rootView, @NonNull TextView copyError,
            @NonNull TextView errorDescription, @NonNull LinearLayout h4, @NonNull TextView identifies,
            @NonNull CardView infoBlock, @NonNull AppCompatButton retry, @NonNull TextView subtitle,
            @NonNull TextView supportText, @NonNull TextView title) {
        this.rootView = rootView;
        this.copyError = copyError;
        this.errorDescription = errorDescription;
        this.h4 = h4;
        this.identifies = identifies;
        this.infoBlock = infoBlock;
        this.retry = retry;
        this.subtitle = subtitle;
        this.supportText = supportText;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebViewErrorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebViewErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent is passed only for layout params; the addView below requires it to be non-null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.web_view_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebViewErrorBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so the throw after it can read which id the last
        // lookup used.
        int id;
        // Order is copy_error, error_description, h4, identifies, info_block, retry, subtitle,
        // support_text, title, and when several are absent only the first in this order is
        // reported. For example, with both retry and title absent, the break happens at retry and
        // title is never looked up.
        missingId: {
            id = R.id.copy_error;
            TextView copyError = ViewBindings.findChildViewById(rootView, id);
            if (copyError == null) {
                break missingId;
            }

            id = R.id.error_description;
            TextView errorDescription = ViewBindings.findChildViewById(rootView, id);
            if (errorDescription == null) {
                break missingId;
            }

            id = R.id.h4;
            LinearLayout h4 = ViewBindings.findChildViewById(rootView, id);
            if (h4 == null) {
                break missingId;
            }

            id = R.id.identifies;
            TextView identifies = ViewBindings.findChildViewById(rootView, id);
            if (identifies == null) {
                break missingId;
            }

            id = R.id.info_block;
            CardView infoBlock = ViewBindings.findChildViewById(rootView, id);
            if (infoBlock == null) {
                break missingId;
            }

            id = R.id.retry;
            // Typed as AppCompatButton, so the retry element must inflate to that class or a
            // subclass, or the assignment throws ClassCastException.
            AppCompatButton retry = ViewBindings.findChildViewById(rootView, id);
            if (retry == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.support_text;
            TextView supportText = ViewBindings.findChildViewById(rootView, id);
            if (supportText == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root is cast without a lookup; a root that is not a ConstraintLayout throws
            // ClassCastException here.
            return new WebViewErrorBinding((ConstraintLayout) rootView, copyError, errorDescription, h4, identifies,
                    infoBlock, retry, subtitle, supportText, title);
        }
        // Reached only through a break; getResourceName puts the full package:type/entry name in
        // the message instead of a number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}

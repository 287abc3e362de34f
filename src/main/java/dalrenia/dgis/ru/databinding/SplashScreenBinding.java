/*
 * Binds the splash_screen layout: bind finds five child views below the root and fills the final
 * fields, with splashScreen set to the root itself instead of being looked up.
 * FragmentWebViewBinding calls bind on the view it finds for its splash id, so the same rules hold
 * there: the root must be a ConstraintLayout, and every child must be present or a
 * NullPointerException names the first one absent.
 */
package dalrenia.dgis.ru.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import dalrenia.dgis.ru.R;

/**
 * Биндинг вью для {@code R.layout.splash_screen}.
 */
public final class SplashScreenBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Кнопка закрыть тост.
     */
    @NonNull
    public final ImageView closeToast;

    /**
     * Тост ошибки.
     */
    @NonNull
    public final CardView errorToast;

    /**
     * Иконка.
     */
    @NonNull
    public final ImageView imageView;

    /**
     * Анимированный логотип.
     */
    @NonNull
    public final LottieAnimationView logo;

    /**
     * Заглушка сплеш скрина.
     */
    @NonNull
    public final ImageView splashPlaceholder;

    /**
     * Сплеш скрин.
     */
    @NonNull
    public final ConstraintLayout splashScreen;

    private SplashScreenBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView closeToast,
            @NonNull CardView errorToast, @NonNull ImageView imageView, @NonNull LottieAnimationView logo,
            @NonNull ImageView splashPlaceholder, @NonNull ConstraintLayout splashScreen) {
        this.rootView = rootView;
        this.closeToast = closeToast;
        this.errorToast = errorToast;
        this.imageView = imageView;
        this.logo = logo;
        this.splashPlaceholder = splashPlaceholder;
        this.splashScreen = splashScreen;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SplashScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent only supplies layout params; attachToParent true needs a non-null parent for
        // addView.
        View root = inflater.inflate(R.layout.splash_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SplashScreenBinding bind(@NonNull View rootView) {
        int id;
        // Lookups go close_toast, error_toast, imageView, logo, splash_placeholder, and each null
        // breaks out with id left on that entry. If logo is absent, the first three lookups
        // succeed and the message names the logo resource.
        missingId: {
            id = R.id.close_toast;
            ImageView closeToast = ViewBindings.findChildViewById(rootView, id);
            if (closeToast == null) {
                break missingId;
            }

            id = R.id.error_toast;
            CardView errorToast = ViewBindings.findChildViewById(rootView, id);
            if (errorToast == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.logo;
            // The result is typed as LottieAnimationView, so the layout's logo element must be
            // that class or a subclass for this assignment to hold at runtime.
            LottieAnimationView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) {
                break missingId;
            }

            id = R.id.splash_placeholder;
            ImageView splashPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (splashPlaceholder == null) {
                break missingId;
            }

            // The root is the splash screen view, so no lookup is needed; splashScreen and getRoot
            // return the same object, and this cast throws ClassCastException if the root is
            // another type.
            ConstraintLayout splashScreen = (ConstraintLayout) rootView;

            return new SplashScreenBinding((ConstraintLayout) rootView, closeToast, errorToast, imageView, logo,
                    splashPlaceholder, splashScreen);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}

/*
 * Connects the activity_main layout to code: inflate builds the view tree from the layout
 * resource, and bind finds the single fragment container inside it and wraps root and container in
 * one instance. getRoot hands back that root, which bind requires to be a ConstraintLayout.
 */
package dalrenia.dgis.ru.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dalrenia.dgis.ru.R;

/**
 * Биндинг вью для {@code R.layout.activity_main}.
 */
public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Контейнер для фрагмента.
     */
    @NonNull
    public final FragmentContainerView fragmentContainer;

    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull FragmentContainerView fragmentContainer) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent only lets the inflater derive layout params from it, and false stops it
        // from attaching; attaching happens on the next line, so parent must not be null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.fragment_container;
        FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
        // An absent container ends binding with a NullPointerException that carries the id's full
        // resource name, so a layout edit that drops or renames it fails here.
        if (fragmentContainer == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return new ActivityMainBinding((ConstraintLayout) rootView, fragmentContainer);
    }
}

package ru.elnoro.novokom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import ru.elnoro.novokom.R;

/**
 * The view binding of fragment_todos.xml, in the form that the view binding generator gives.
 */
public final class FragmentTodosBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final Button bStartWork;
    @NonNull public final Button bStopWork;
    @NonNull public final RelativeLayout rlWaitingForResponseWrapper;
    @NonNull public final RecyclerView rvTodosContent;
    @NonNull public final TextView tvTodosContentPlaceholder;
    @NonNull public final TextView tvWorkDuration;

    private FragmentTodosBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        bStartWork = rootView.findViewById(R.id.bStartWork);
        bStopWork = rootView.findViewById(R.id.bStopWork);
        rlWaitingForResponseWrapper = rootView.findViewById(R.id.rlWaitingForResponseWrapper);
        rvTodosContent = rootView.findViewById(R.id.rvTodosContent);
        tvTodosContentPlaceholder = rootView.findViewById(R.id.tvTodosContentPlaceholder);
        tvWorkDuration = rootView.findViewById(R.id.tvWorkDuration);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTodosBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the layout's own root comes back, which the constructor needs.
        // Passing parent still gives that root the parent's layout params.
        View root = inflater.inflate(R.layout.fragment_todos, parent, false);
        // attachToParent true with a null parent throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast throws ClassCastException unless the layout's root is a LinearLayout.
        return new FragmentTodosBinding((LinearLayout) root);
    }
}

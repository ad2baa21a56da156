/*
 * Full-screen dialog holding a title, a RecyclerView and cancel and confirm buttons. Callers
 * configure it with the chained setters before showing it, because onViewCreated reads the
 * adapter, the title and both listeners from the fields. Cancel always dismisses and then calls
 * the cancel listener. Confirm dismisses only when the confirm listener returns true, so that
 * listener can keep the dialog open, for example to report an invalid choice.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.view.callback.ClickListener;

import com.dormenix.operator.R;

public class ListDialogFragment extends DialogFragment {
    public TextView cancelButton, confirmButton, titleView;
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public ClickListener confirmListener;
    public View.OnClickListener cancelListener;
    public CharSequence title;


    /**
     * Each setter stores its value and returns this, so calls can be chained.
     */
    public ListDialogFragment setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public ListDialogFragment setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public ListDialogFragment setConfirmListener(ClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public ListDialogFragment setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because requestFeature has to run before content is set;
        // the layout shows its own title view instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Width and height both match the parent, and the transparent background lets
            // the layout draw its own backdrop edge to edge.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = view.findViewById(R.id.tv_cancel);
        confirmButton = view.findViewById(R.id.tv_confirm);
        titleView = view.findViewById(R.id.tv_title);
        recyclerView = view.findViewById(R.id.recyclerView);

        // Dismissed before the listener runs, so the listener sees the dialog already closing.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            cancelListener.onClick(v);
        });

        confirmButton.setOnClickListener(v -> {
            if (confirmListener.onClick(v)) {
                dismiss();
            }
        });

        // The adapter and layout manager are attached together; titleView shows the title given
        // before showing, or stays empty if it is null.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        titleView.setText(title);
    }
}

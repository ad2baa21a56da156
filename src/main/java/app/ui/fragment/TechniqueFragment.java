/*
 * Lets the user pick one process (BatchTech) from a list and hands it to the hosting
 * TechniqueActivity. The constructor copies the given list, and a null list gives an empty one.
 * Tapping a row stores its tech as selectedTech and redraws every row, so the chosen row shows the
 * done icon and the rest show the unchecked icon. The confirm button shows a toast while nothing
 * is chosen and otherwise passes the choice to submitTech, which needs the host activity to be a
 * TechniqueActivity.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormenix.operator.R;
import com.dormenix.operator.activity.TechniqueActivity;
import com.dormenix.operator.api.bean.BatchTech;

import java.util.ArrayList;
import java.util.List;

public class TechniqueFragment extends Fragment {
    public RecyclerView listView;
    public List<BatchTech> techs = new ArrayList<>();
    public BatchTech selectedTech = null;

    public TechniqueFragment() {

    }

    @SuppressLint("ValidFragment")
    public TechniqueFragment(List<BatchTech> techs) {
        // Copies into the fragment's own list, so later adds or removes on the caller's list do
        // not reach this fragment.
        this.techs.clear();
        if (techs != null) {
            this.techs.addAll(techs);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tech_product, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.rv_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new TechAdapter());

        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            if (selectedTech == null) {
                Toast.makeText(getActivity(), "请选择工艺", Toast.LENGTH_SHORT).show();
            } else {
                ((TechniqueActivity) getActivity()).submitTech(selectedTech);
            }
        });
    }

    public class TechAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return techs.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TechViewHolder viewHolder = (TechViewHolder) holder;
            BatchTech tech = techs.get(position);
            // Stored so the click handler selects the tech bound now rather than the one a
            // recycled row first showed.
            viewHolder.tech = tech;
            // Selection is compared by reference, so an equal but different BatchTech object is
            // not shown as selected.
            viewHolder.statusView.setImageResource((tech == selectedTech) ? R.drawable.ic_done : R.drawable.ic_not_check);
            viewHolder.nameView.setText(tech.name);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_technique, parent, false);
            return new TechViewHolder(view);
        }
    }

    public class TechViewHolder extends RecyclerView.ViewHolder {
        public ImageView statusView;
        public TextView nameView;
        public BatchTech tech;

        public TechViewHolder(@NonNull View itemView) {
            super(itemView);
            statusView = itemView.findViewById(R.id.iv_status);
            nameView = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(v -> {
                // notifyDataSetChanged redraws all rows, so the previously selected row loses its
                // done icon.
                selectedTech = tech;
                listView.getAdapter().notifyDataSetChanged();
            });
        }
    }
}

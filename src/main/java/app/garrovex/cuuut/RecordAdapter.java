/*
 * Feeds a RecyclerView with secret-code entries: only scheme entities whose scheme is
 * android_secret_code, ignoring case, and whose host is non-empty are kept, in the order received.
 * addData appends one entry with a targeted insert notice, setData replaces the whole list, and
 * clearData empties it. Each row shows package name, component name and the host as the code, and
 * passes taps and long presses on its card to listeners set beforehand.
 */
package app.garrovex.cuuut;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {
    private LinkedList<Entity.SchemeEntity> schemes = new LinkedList<>();

    private RecordAdapter.OnItemClickListener mOnItemClickListener;
    private RecordAdapter.OnItemLongClickListener mOnItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(Entity.SchemeEntity scheme, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClickListener(Entity.SchemeEntity scheme, int position);
    }

    RecordAdapter() {}

    public void clearData() {
        schemes.clear();
        notifyDataSetChanged();
    }

    public void addData(Entity.SchemeEntity scheme) {
        // scheme.scheme is read without a null check, so callers must pass entities with a
        // non-null scheme; the filter matches the one in setData.
        if (scheme.scheme.equalsIgnoreCase("android_secret_code")
                && (scheme.host != null) && !scheme.host.isEmpty()) {
            schemes.add(scheme);
            // Only the new last position is announced, so rows already bound are not rebound.
            notifyItemInserted(schemes.size() - 1);
        }
    }

    public void setData(ArrayList<Entity.SchemeEntity> schemeEntities) {
        // A null list leaves the current data untouched.
        if (schemeEntities != null) {
            clearData();
            for (Entity.SchemeEntity scheme : schemeEntities)
                if (scheme.scheme.equalsIgnoreCase("android_secret_code")
                        && (scheme.host != null) && !scheme.host.isEmpty())
                    this.schemes.add(scheme);
            // clearData already notified the emptied list; this second notice covers the refill.
            notifyDataSetChanged();
        }
    }

    void setOnItemClickListener(RecordAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    void setOnItemLongClickListener(RecordAdapter.OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Entity.SchemeEntity scheme = schemes.get(position);

        holder.tvPkgName.setText(scheme.pkgName);
        holder.tvComName.setText(scheme.name);
        holder.tvSecretCode.setText(scheme.host);

        // Listeners are read at bind time, so one set after a row is bound takes effect only when
        // that row is bound again.
        if (mOnItemClickListener != null) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows later inserts, while
                    // scheme is the entity captured at bind.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(scheme, pos);
                }
            });
        }

        if (mOnItemLongClickListener != null) {
            holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemLongClickListener.onItemLongClickListener(scheme, pos);
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return schemes.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView tvPkgName;
        private TextView tvComName;
        private TextView tvSecretCode;

        ViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.tvPkgName = itemView.findViewById(R.id.tv_pkgName);
            this.tvComName = itemView.findViewById(R.id.tv_comName);
            this.tvSecretCode = itemView.findViewById(R.id.tv_secretCode);
        }
    }
}

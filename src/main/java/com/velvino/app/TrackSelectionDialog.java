/*
 * Shows a frameless, titled dialog that lists TrackItem labels. Tapping a row goes through
 * TrackSelectClickListener to the adapter's PlayerCallback, which holds the caller's Function1 and
 * the dialog. The close button is handled by DialogClickListener. The caller's list is used by
 * reference and must hold only TrackItem values.
 */
package com.velvino.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

import app.channels.DialogClickListener;
import app.channels.PlayerCallback;
import app.channels.TrackSelectClickListener;

import kotlin.jvm.internal.Intrinsics;

import strings.StringBuilders;

import java.util.ArrayList;

public final class TrackSelectionDialog {
    public static void showTrackSelectionDialog(Context context, String title, ArrayList items, Function1 callback) {
        Dialog dialog = new Dialog(context);
        // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setContentView(2131558442);
        Window window = dialog.getWindow();
        if (window != null) {
            // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // -2 is WRAP_CONTENT for both width and height.
            dialogWindow.setLayout(-2, -2);
        }
        ((TextView) dialog.findViewById(2131361950)).setText(title);
        ImageButton closeButton = (ImageButton) dialog.findViewById(2131361892);
        closeButton.setOnClickListener(new DialogClickListener(0, dialog));

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(2131362241);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // onBindViewHolder casts each entry to TrackItem, so any other element type throws when
        // its row binds.
        recyclerView.setAdapter(new TrackAdapter(items, new PlayerCallback(callback, 0, dialog)));
        dialog.show();
    }

    public static final class TrackItem {
        public final String label;

        public TrackItem(String label) {
            this.label = label;
        }

        /**
         * It prints isSelected=false as a constant; the class has no such field.
         */
        public String toString() {
            return StringBuilders.appendAndBuild(new StringBuilder("TrackItem(label="), this.label, ", isSelected=false)");
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Equality depends on label alone.
            return (other instanceof TrackItem) && Intrinsics.areEqual(this.label, ((TrackItem) other).label);
        }

        public int hashCode() {
            // Boolean.hashCode(false) is 1237, so for example a label with hash 2 gives 2 * 31 +
            // 1237 = 1299; a null label throws here.
            return (this.label.hashCode() * 31) + Boolean.hashCode(false);
        }
    }

    public static final class TrackAdapter extends RecyclerView.Adapter {
        public final ArrayList items;
        public final PlayerCallback onItemClick;

        public TrackAdapter(ArrayList items, PlayerCallback onItemClick) {
            this.items = items;
            this.onItemClick = onItemClick;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(2131558441, parent, false);
            TrackViewHolder holder = new TrackViewHolder(view);

            // ColorStateList uses the first state set that matches, so focused wins over pressed,
            // and the empty last set is the default.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_focused },
                    new int[] { android.R.attr.state_pressed },
                    new int[] {}
            };

            // Texto: oscuro con foco o pulsado, blanco por defecto
            holder.titleView.setDuplicateParentStateEnabled(true);
            // Focus and presses land on the row, not on the text; duplicating the parent state
            // lets these colors follow the row.
            holder.titleView.setTextColor(new ColorStateList(states, new int[] {
                    -15658735,
                    -15658735,
                    -1
            }));

            // Icono: oscuro con foco o pulsado, lima por defecto
            holder.iconView.setDuplicateParentStateEnabled(true);
            holder.iconView.setImageTintList(new ColorStateList(states, new int[] {
                    -14803418,
                    -14803418,
                    -1900717
            }));

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TrackViewHolder trackHolder = (TrackViewHolder) holder;
            TrackItem item = (TrackItem) this.items.get(position);
            trackHolder.titleView.setText(item.label);
            // 8 is View.GONE, and every bind sets it, so the icon tint above is not visible on
            // bound rows.
            trackHolder.iconView.setVisibility(8);
            // The listener keeps the position from bind time.
            trackHolder.itemView.setOnClickListener(new TrackSelectClickListener(this, position, 0));
        }

        @Override
        public final int getItemCount() {
            // An empty list gives a dialog with a title, a close button and no rows.
            return this.items.size();
        }

        public final class TrackViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final ImageView iconView;

            public TrackViewHolder(View view) {
                super(view);
                View titleById = view.findViewById(2131362240);
                this.titleView = (TextView) titleById;
                View iconById = view.findViewById(2131362242);
                this.iconView = (ImageView) iconById;
            }
        }
    }
}

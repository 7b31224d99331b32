/*
 * Base adapter for D-pad driven lists. It stores the selected row index and moves it on up and
 * down key presses that the RecyclerView itself receives. When a row is bound, its view is marked
 * selected if it is the current row. That state is applied only in this onBindViewHolder, so a
 * subclass override that skips super loses the highlight.
 */
package com.cytabex.vpntube.view;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class KeyNavigationAdapter<VH extends KeyNavigationAdapter.ItemViewHolder> extends RecyclerView.Adapter<VH> {
    protected int selectedPosition = 0;

    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int delta) {
        int newSelectedPos = selectedPosition + delta;
        // A move past either end is refused and returns false, so the key falls through to default
        // handling; at row 0, for example, pressing up changes nothing.
        boolean isPossibleToMove = (newSelectedPos >= 0) && (newSelectedPos < getItemCount());

        if(isPossibleToMove) {
            // Both the old row and the new row are rebound, so the highlight moves from one to the
            // other.
            notifyItemChanged(selectedPosition);
            selectedPosition = newSelectedPos;
            notifyItemChanged(selectedPosition);
            layoutManager.scrollToPosition(selectedPosition);
        }

        return isPossibleToMove;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Clickable rows would take the focus, and keys would then never reach this listener.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only key-down presses of up and down move the selection; key-up events and all
                // other keys return false.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return moveSelection(layoutManager, 1);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return moveSelection(layoutManager, -1);
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setSelected(selectedPosition == position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Binds a list of ServerInfo to RecyclerView rows, each showing a localized country name and a
 * flag. The selected row is tracked in the inherited selectedPosition. The constructor starts at
 * the saved server's index, reading it with AppPrefs.getSelectedServer(context, true), which can
 * wait on a worker thread. Clicking a row moves the highlight. When the clicked server differs
 * from the saved one, it is saved and the listener's destroy() is called.
 */
package com.cytabex.vpntube;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.view.KeyNavigationAdapter;

import java.util.List;

class ServerListAdapter extends KeyNavigationAdapter {

    private final List<ServerInfo> servers;
    private final Destroyable selectionListener;
    private final Context context;

    ServerListAdapter(Context context, List<ServerInfo> countries, Destroyable selectionListener) {
        this.context = context;
        servers = countries;
        this.selectionListener = selectionListener;
        // indexOf relies on ServerInfo.equals. A saved server missing from the list, or a null
        // one, gives -1, which is replaced by 0 so the first row is highlighted.
        selectedPosition = servers.indexOf(AppPrefs.getSelectedServer(context, true));
        if (selectedPosition == -1) {
            selectedPosition = 0;
        }
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public ServerViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chooseserver, parent, false);

        return new ServerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ServerViewHolder) holder, position);
    }

    public void bindHolder(ServerViewHolder holder, int position) {
        holder.server = servers.get(position);
        // Resource ids are looked up by names built from the country code; for example, "us" gives
        // "country_us" and "ic_flag_us".
        holder.countryName.setText(CommonUtils.getStringId(context, "country_" + holder.server.countryCode));
        holder.flagImage.setImageResource(CommonUtils.getMipmapId(context, "ic_flag_" + holder.server.countryCode));
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(KeyNavigationAdapter.ItemViewHolder holder, int position) {
        // Both onBindViewHolder overloads route to bindHolder, so rows are bound the same way
        // whichever signature the base class calls.
        bindHolder((ServerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class ServerViewHolder extends KeyNavigationAdapter.ItemViewHolder {
        final ImageView flagImage;
        final TextView countryName;
        final View itemView;
        ServerInfo server;

        ServerViewHolder(View view) {
            super(view);
            itemView = view;
            flagImage = view.findViewById(R.id.flagImage);
            countryName = view.findViewById(R.id.countryNameTxtView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The old position is notified before selectedPosition changes and the new one
                    // after it, so both rows rebind: the old row loses the highlight and the new
                    // row gains it.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                    // The highlight moves even without a listener. Saving and destroy() happen
                    // only with a listener and a server that differs from the saved one, and the
                    // saved value is read again with refresh for this comparison.
                    if (selectionListener != null && !AppPrefs.getSelectedServer(context, true).equals(server)) {
                        AppPrefs.saveSelectedServer(context, server);
                        selectionListener.destroy();
                    }
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + countryName.getText() + "'";
        }
    }
}

package com.cytabex.vpntube;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cytabex.vpntube.api.model.ServerInfo;

import java.util.ArrayList;

/**
 * Lists the servers; picking another one saves it (ServerListAdapter) and reports RESULT_OK to
 * the target fragment.
 */
public class ChooseServerFragment extends DialogFragment implements Destroyable {

    private static final String ARG_SERVERS = "servers";

    public static ChooseServerFragment newInstance(ArrayList<ServerInfo> servers) {
        ChooseServerFragment fragment = new ChooseServerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SERVERS, servers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<ServerInfo> servers = (ArrayList<ServerInfo>) getArguments().getSerializable(ARG_SERVERS);
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ServerListAdapter(getActivity(), servers, this));
        return new AlertDialog.Builder(getActivity()).setView(recyclerView).create();
    }

    /**
     * A new server was picked.
     */
    @Override
    public void destroy() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        dismiss();
    }
}

/*
 * Builds a RecyclerView page over CanCleanAdapter, filled from ListActivity.loadEntities for the
 * fragment's TaskType code. The adapter gets this fragment's Handler; when the adapter sends
 * message 1, the first selected entity is serialized to a temp file, its path is passed to
 * EntityDetailDialog, and the selection is cleared. The adapter field is assigned in onCreateView,
 * so no message may arrive before the view is created.
 */
package cn.garrerex.sdclean;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.garrerex.sdclean.activity.CanCleanAdapter;
import cn.garrerex.sdclean.activity.ListActivity;
import cn.garrerex.sdclean.service.TaskType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A drawer page listing one TaskType's saved entities. Selecting one opens EntityDetailDialog with
 * the entity written to a file in the cache dir.
 */
public class EntityListFragment extends Fragment {
    private final TaskType taskType;
    private CanCleanAdapter adapter;

    EntityListFragment(TaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored; code 1 expects at least one selected item, since
            // get(0) is called unconditionally.
            if (msg.what == 1) {
                showDetail(adapter.getSelectedItems().get(0));
                adapter.clearSelection();
            }
        }
    };

    private void showDetail(CanCleanEntity entity) {
        try {
            // createTempFile picks a unique name per call, so two detail views never share a file.
            File file = File.createTempFile("entity", ".ser", getActivity().getCacheDir());
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(entity);
            out.close();
            Intent intent = new Intent(getActivity(), EntityDetailDialog.class);
            // Only the file path travels in the Intent under "data"; EntityDetailDialog has to
            // read and deserialize the file itself.
            intent.putExtra("data", file.getPath());
            startActivity(intent);
        } catch (IOException e) {
            // On a write failure no dialog starts, but handleMessage still clears the selection
            // afterwards.
            Log.e("EntityListFragment", "write entity failed", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CanCleanAdapter(getActivity(), handler);
        // The entities are loaded synchronously on the calling thread while the view is created.
        adapter.addItems(ListActivity.loadEntities(getActivity().getContentResolver(), taskType.getCode()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }
}

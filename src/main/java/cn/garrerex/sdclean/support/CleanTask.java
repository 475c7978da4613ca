/*
 * Sums the bytes that CleanUtils.deleteFile reports for each path, then adds the total to
 * PropStore's cleaned size and stamps the last clean time before sending the result. Messages from
 * this one thread to one handler arrive in the order sent, so every progress message comes before
 * the result.
 */
package cn.garrerex.sdclean.support;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.PropStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the picked entities' files off the main thread: message 71 reports progress ("progress"
 * of "max" entities), message 72 hands back the removed entities ("list").
 */
public class CleanTask extends Thread {
    private final Activity activity;
    private final Handler handler;
    private final ArrayList<CanCleanEntity> entities;

    public CleanTask(Activity activity, Handler handler, ArrayList<CanCleanEntity> entities) {
        this.activity = activity;
        this.handler = handler;
        this.entities = entities;
    }

    @Override
    public void run() {
        long freed = 0;
        ArrayList<CanCleanEntity> removed = new ArrayList<CanCleanEntity>();
        // Paths are used as given, unlike ConfirmDeleteListener, which resolves them under
        // external storage. An empty list sends no progress but still records the time and sends
        // 72 with an empty list.
        for (int i = 0; i < entities.size(); i++) {
            CanCleanEntity entity = entities.get(i);
            if (entity.filePaths != null) {
                for (String path : entity.filePaths) {
                    freed += CleanUtils.deleteFile(new File(path));
                }
            }
            // An entity counts as removed even when filePaths is null or a deletion freed nothing;
            // with three entities, progress goes 1/3, 2/3, 3/3.
            removed.add(entity);
            Bundle progress = new Bundle();
            progress.putInt("progress", i + 1);
            progress.putInt("max", entities.size());
            send(71, progress);
        }
        PropStore store = PropStore.getInstance(activity);
        store.addCleanSize(freed);
        store.setLastCleanTime(System.currentTimeMillis());
        Bundle result = new Bundle();
        // putParcelableArrayList requires CanCleanEntity to be Parcelable, so the list crosses to
        // the handler inside the Bundle.
        result.putParcelableArrayList("list", removed);
        send(72, result);
    }

    private void send(int what, Bundle data) {
        // obtainMessage takes a Message from the shared pool with its target set to this handler,
        // so sendMessage delivers it there.
        Message message = handler.obtainMessage(what);
        message.setData(data);
        handler.sendMessage(message);
    }
}

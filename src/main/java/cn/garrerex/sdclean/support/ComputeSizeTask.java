package cn.garrerex.sdclean.support;

import android.os.AsyncTask;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.service.RemoteService;

import java.io.File;

/**
 * Adds up the bytes under one entity's filePaths and hands them to the service. -2 means no path
 * could be read.
 */
public class ComputeSizeTask extends AsyncTask<Void, Void, Long> {
    private final RemoteService service;
    private final CanCleanEntity entity;
    private final int type;

    public ComputeSizeTask(RemoteService service, CanCleanEntity entity, int type) {
        this.service = service;
        this.entity = entity;
        this.type = type;
    }

    @Override
    protected Long doInBackground(Void... params) {
        long size = -2;
        if (entity.filePaths != null) {
            for (String path : entity.filePaths) {
                File file = new File(path);
                if (file.exists() && file.canRead()) {
                    size = Math.max(size, 0) + CleanUtils.fileSize(file);
                }
            }
        }
        // The entity may not be saved yet: its row then takes the size from here.
        entity.size = size;
        return size;
    }

    @Override
    protected void onPostExecute(Long size) {
        service.broadcastComputedSize(type, entity.packageName, size);
    }
}

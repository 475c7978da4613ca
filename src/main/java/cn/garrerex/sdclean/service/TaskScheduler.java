/*
 * Starts cleaning tasks on new threads and remembers which task codes have been marked.
 * getInstance keeps one shared scheduler. startTask starts a task only when its code is not yet
 * recorded or reset is true. markRunning records a code and resetTask forgets it.
 */
package cn.garrerex.sdclean.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskScheduler {
    private static Map<Integer, Boolean> taskStates;
    /**
     * Declared volatile so the double-checked lock in getInstance publishes a fully built
     * instance; the service argument only matters on the first call.
     */
    private static volatile TaskScheduler instance;
    private static final Object lock = new Object();
    RemoteService service;

    public TaskScheduler(RemoteService service) {
        this.service = service;
        // The map is static, so each construction replaces it for every instance.
        taskStates = new ConcurrentHashMap<>();
    }

    public static TaskScheduler getInstance(RemoteService service) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TaskScheduler(service);
                }
            }
        }
        return instance;
    }

	void markRunning(int type) {
		taskStates.put(type, true);
	}

	void startTask(int type, boolean reset) {
		// For example, startTask(22, false) starts a ResidueFileTask unless 22 is recorded. A code
		// matching no TaskType starts nothing.
		if (!taskStates.containsKey(type) || reset) {
			if (TaskType.INSTALLED_CACHE.getCode() == type){
				new Thread(new InstalledCacheTask(service, this)).start();
			}
            if (TaskType.PACKAGE_MANAGE.getCode() == type) {
                new Thread(new PackageManageTask(service, this)).start();
            }
			if (TaskType.RESIDUE_FILE.getCode() == type) {
				new Thread(new ResidueFileTask(service, this)).start();
			}
		}
	}

	void resetTask(int type) {
		taskStates.remove(type);
	}
}

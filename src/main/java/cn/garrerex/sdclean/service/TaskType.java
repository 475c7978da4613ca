/*
 * Lists the three task kinds, each with the integer code that TaskScheduler and fromCode compare
 * against and an action string.
 */
package cn.garrerex.sdclean.service;

public enum TaskType {
	INSTALLED_CACHE(2, "cn.garrerex.sdclean.action.ACTION_INSTALLED_CACHE"),
	PACKAGE_MANAGE(4, "cn.garrerex.sdclean.action.ACTION_PACKAGE_MANAGE"),
	RESIDUE_FILE(22, "cn.garrerex.sdclean.action.ACTION_RESIDUE_FILE");

	private int code;
	private String action;
	
	private TaskType(int code, String action) {
		this.code = code;
		this.action = action;
	}
	
	/**
	 * Scans the values in order; e.g. 4 gives PACKAGE_MANAGE, and an unmatched code such as 3
	 * gives null.
	 */
	public static TaskType fromCode(int code) {
		for (TaskType taskType : TaskType.values()) {
			if (taskType.getCode() == code) {
				return taskType;
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}
	
	public String getAction() {
		return action;
	}
}

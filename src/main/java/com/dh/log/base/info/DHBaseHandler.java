package com.dh.log.base.info;

import java.io.File;

/**
 * A log module of the SDK: it is handed a DHInitEntity, then logs through it.
 */
public abstract class DHBaseHandler {

	protected DHInitEntity entity;

	public void setEntity(DHInitEntity entity) {
		this.entity = entity;
	}

	/** The handler's log type, which also names its local log file. */
	public abstract String tag();

	public abstract void log(String eventType, String type, String data);

	public abstract void log(String identify, String type, String log, char level);

	/** Where logs that could not be sent wait, one JSON array a line. */
	public String getLocalFilePath() {
		return new File(entity.getContext().getFilesDir(), "dh_log_" + tag() + ".txt").getPath();
	}
}

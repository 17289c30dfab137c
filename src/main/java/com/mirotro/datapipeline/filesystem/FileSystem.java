/*
 * Base for pipeline file systems: the constructor refuses to build any instance unless
 * Enterprise.isLicensed() is true, and a two-value State records whether open() or close() ran
 * last. Subclasses override open and close to manage their own resources, then call the super
 * methods to flip the state.
 */
package com.mirotro.datapipeline.filesystem;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataObject;
import com.mirotro.datapipeline.core.Enterprise;

public abstract class FileSystem extends DataObject {

	/**
	 * Starts CLOSED, so isClosed() is true until open() runs.
	 */
	private State state = State.CLOSED;

	/**
	 * Every FileSystem subclass passes through this check, so none can be constructed when
	 * Enterprise.isLicensed() returns false.
	 */
	public FileSystem() {
		if (!Enterprise.isLicensed()) {
			throw exception("This file system is not supported");
		}
	}

	@Override
	public DataException addExceptionProperties(DataException ex) {
		super.addExceptionProperties(ex);
		return ex;
	}

	public boolean isOpen() {
		if (this.state == State.OPENED) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isClosed() {
		if (this.state == State.CLOSED) {
			return true;
		} else {
			return false;
		}
	}

	public void open() throws DataException {
		this.state = State.OPENED;
	}

	public void close() throws DataException {
		this.state = State.CLOSED;
	}

	public static enum State {

		OPENED, CLOSED
	}
}

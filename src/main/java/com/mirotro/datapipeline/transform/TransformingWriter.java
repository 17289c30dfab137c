/*
 * Runs each record that passes an optional filter through an ordered list of transformers before
 * handing it on to the wrapped writer. The loop in interceptRecord calls transformRecord for each
 * transformer, and transformRecord hands any failed step to onFailure. onFailure then writes the
 * record to a discard writer, throws, or logs a warning, depending on how the writer was built.
 * The fields currentTransformer and transformerIndex are updated as the loop runs, so
 * addExceptionProperties can report which step was active when an error is raised.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.core.Messages;
import com.mirotro.datapipeline.core.ProxyWriter;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class TransformingWriter extends ProxyWriter {
	private Filter condition;
	private final List<Transformer> transformers = new ArrayList<Transformer>();
	/**
	 * Overwritten in every constructor. It ends up true only when there is no discard writer.
	 */
	private boolean exceptionOnFailure = true;
	private boolean recordStackTraceInMessage = true;

	private Transformer currentTransformer;
	private int transformerIndex;

	private final DataWriter discardWriter;
	private final String discardReasonFieldName;

	public TransformingWriter(DataWriter writer, DataWriter discardWriter, String discardReasonFieldName) {
		super(writer);
		this.discardWriter = discardWriter;
		this.discardReasonFieldName = discardReasonFieldName;

		// A reason field only makes sense on records sent to a discard writer, so naming one
		// without that writer is rejected up front.
		if (discardWriter == null && discardReasonFieldName != null) {
			throw exception("discardReasonFieldName cannot be set while discardWriter is null");
		}

		this.exceptionOnFailure = discardWriter == null;
	}

	public TransformingWriter(DataWriter writer, DataWriter discardWriter) {
		this(writer, discardWriter, null);
	}

	public TransformingWriter(DataWriter writer) {
		this(writer, null);
	}

	public Filter getCondition() {
		return condition;
	}

	public TransformingWriter setCondition(Filter condition) {
		this.condition = condition;
		return this;
	}

	public boolean isExceptionOnFailure() {
		return exceptionOnFailure;
	}

	public TransformingWriter setExceptionOnFailure(boolean exceptionOnFailure) {
		// The discard writer takes priority in onFailure, so exceptions can only be switched on
		// when there is none.
		if (exceptionOnFailure && this.getDiscardWriter() != null) {
			throw exception("exceptionOnFailure cannot be turned on when a dicardWriter is present");
		}
		this.exceptionOnFailure = exceptionOnFailure;
		return this;
	}

	public boolean isRecordStackTraceInMessage() {
		return recordStackTraceInMessage;
	}

	public TransformingWriter setRecordStackTraceInMessage(boolean recordStackTraceInMessage) {
		this.recordStackTraceInMessage = recordStackTraceInMessage;
		return this;
	}

	public TransformingWriter add(Transformer... transformers) {
		for (int i = 0; i < transformers.length; i++) {
			this.transformers.add(transformers[i]);
			// Each transformer is bound back to this writer. Transformers run in the order they
			// were added across all calls.
			transformers[i].setWriter(this);
		}
		return this;
	}

	public int getCount() {
		return transformers.size();
	}

	public Transformer get(int i) {
		return transformers.get(i);
	}

	public DataWriter getDiscardWriter() {
		return discardWriter;
	}

	public String getDiscardReasonFieldName() {
		return discardReasonFieldName;
	}

	@Override
	public void open() throws DataException {
		super.open();
		// The main writer is opened before the discard writer.
		if (discardWriter != null) {
			discardWriter.open();
		}
	}

	@Override
	public void close() throws DataException {
		try {
			// The discard writer is closed first. The finally block closes the main writer even if
			// closing the discard writer throws.
			if (discardWriter != null) {
				discardWriter.close();
			}
		} finally {
			super.close();
		}
	}

	@Override
	protected Record interceptRecord(Record record) throws Throwable {
		Messages messages = Messages.getCurrent();
		// When the condition rejects a record, it is returned without any transformer running on
		// it.
		if (condition == null || condition.allow(record)) {
			for (transformerIndex = 0; transformerIndex < this.getCount(); transformerIndex++) {
				currentTransformer = get(transformerIndex);
				// Processing stops at the first failed or deleting transformer, and null is
				// returned in place of the record. The remaining transformers never see it.
				if (!transformRecord(record, currentTransformer, messages)) {
					return null;
				}
				if (record.isDeleted()) {
					return null;
				}
			}
		}
		return record;
	}

	protected boolean transformRecord(Record record, Transformer transformer, Messages messages) {
		boolean transformed = false;
		DataException failure = null;
		try {
			// A thrown exception and a false return are both treated as failure. The throwable is
			// wrapped in a DataException so onFailure can report it.
			transformed = transformer.transform(record);
		} catch (Throwable e) {
			failure = exception(e);
		}

		if (transformed) {
			return true;
		}

		String messagePrefix = "failed on record " + getRecordCountAsString();
		String reasonString;
		if (failure != null) {
			reasonString = messagePrefix + "; transform(record) method threw exception";
		} else {
			reasonString = messagePrefix + "; transform(record) method returned false";
		}

		// Example: with no condition, a transformer T returning false, and a record count string
		// of 5, the reason reads "transformation [T] failed on record 5; transform(record) method
		// returned false".
		if (this.condition != null) {
			reasonString = "transformation [if condition(" + condition + ") then transform(" + transformer + ")] "
					+ reasonString;

		} else {
			reasonString = "transformation [" + transformer + "] " + reasonString;
		}
		onFailure(record, transformer, failure, reasonString, messages);
		return false;

	}

	protected void onFailure(Record record, Transformer transformer, DataException failure, String reasonString,
			Messages messages) {

		// Only one branch applies, in this order: discard writer, then exception, then warning.
		if (discardWriter != null) {
			if (discardReasonFieldName != null) {
				if (failure != null) {
					// The root cause is added only to the stored reason field, not to thrown or
					// logged messages.
					reasonString += "; " + failure.getRootCause();
				}
				record.setField(discardReasonFieldName, reasonString);
			}
			discardWriter.write(record);
		} else if (exceptionOnFailure) {
			if (failure != null) {
				throw exception(reasonString, failure);
			} else {
				throw exception(reasonString);
			}
		} else {
			if (failure != null) {
				// A thrown failure produces two warnings: the exception itself, then the reason
				// without a stack trace. The recordStackTraceInMessage flag only applies when
				// transform returned false.
				messages.addWarning(failure.getMessage(), failure);
				messages.addWarning(reasonString, false);
			} else {
				messages.addWarning(reasonString, recordStackTraceInMessage);
			}
		}
	}

	private String describeFailure(Transformer transformer, DataException failure) {
		String messagePrefix = "failed on record " + getRecordCountAsString();
		String reasonString;
		if (failure != null) {
			reasonString = messagePrefix + "; transform(record) method threw exception";
		} else {
			reasonString = messagePrefix + "; transform(record) method returned false";
		}

		if (this.condition != null) {
			return "transformation [if condition(" + condition + ") then transform(" + transformer + ")] "
					+ reasonString;

		} else {
			return "transformation [" + transformer + "] " + reasonString;
		}

	}

	@Override
	public DataException addExceptionProperties(DataException failure) {
		// Transformer details are present only after interceptRecord has reached at least one
		// transformer. The index is recorded in every case.
		if (this.currentTransformer != null) {
			failure.set("TransformingWriter.transformer", this.currentTransformer);
			failure.set("TransformingWriter.transformerClass", this.currentTransformer.getClass());
			currentTransformer.addExceptionProperties(failure);
		}
		failure.set("TransformingWriter.transformerIndex", transformerIndex);
		failure.set("TransformingWriter.condition", condition);
		failure.set("TransformingWriter.discardWriter", discardWriter);
		failure.set("TransformingWriter.discardReasonFieldName", discardReasonFieldName);
		if (condition != null) {
			condition.addExceptionProperties(failure);
		}
		return super.addExceptionProperties(failure);
	}
}

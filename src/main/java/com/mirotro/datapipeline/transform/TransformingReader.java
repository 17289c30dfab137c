package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.ProxyReader;
import com.mirotro.datapipeline.core.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each record read through the transformers in the order they were added. A failed
 * transform throws. Records a transformer pushes pass through the transformers after it, then are
 * returned in order before the next nested read.
 */
public class TransformingReader extends ProxyReader {
	private final List<Transformer> transformers = new ArrayList<Transformer>();
	// where a record pushed by the running transformer goes on: the index after it; -1 outside a transform
	private int pushFrom = -1;

	public TransformingReader(DataReader reader) {
		super(reader);
	}

	public TransformingReader add(Transformer... transformers) {
		for (Transformer transformer : transformers) {
			this.transformers.add(transformer);
			transformer.setReader(this);
		}
		return this;
	}

	@Override
	public void push(Record record) {
		int from = pushFrom;
		if (from < 0 || transformRecord(record, from)) {
			super.push(record);
		}
		pushFrom = from;
	}

	@Override
	protected Record readImpl() throws Throwable {
		Record record;
		while ((record = super.readImpl()) != null && !transformRecord(record, 0)) {
			// A deleted record is not returned; what its transformer pushed comes out instead.
			if (available() > 0) {
				return read();
			}
		}
		return record;
	}

	private boolean transformRecord(Record record, int from) {
		try {
			for (int i = from; i < transformers.size(); i++) {
				Transformer transformer = transformers.get(i);
				pushFrom = i + 1;
				boolean transformed;
				try {
					transformed = transformer.transform(record);
				} catch (Throwable e) {
					throw transformer.addExceptionProperties(exception("transformation [" + transformer + "] threw exception", e)).setRecord(record);
				}
				if (!transformed) {
					throw transformer.addExceptionProperties(exception("transformation [" + transformer + "] returned false")).setRecord(record);
				}
				if (record.isDeleted()) {
					return false;
				}
			}
			return true;
		} finally {
			pushFrom = -1;
		}
	}

}

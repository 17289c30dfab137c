/*
 * Wraps another reader to discard its first offset records and then stop once getRecordCount()
 * reaches limit. Either bound may be null, but open rejects both being null. Skipping happens
 * lazily inside the first readImpl call, and offsetConsumed keeps the progress, so later reads do
 * not skip again.
 */
package com.mirotro.datapipeline.core;

public class LimitReader extends ProxyReader {

    private Long offset;
    private Long limit;
    private long offsetConsumed;

    public LimitReader(DataReader reader) {
        super(reader);
    }

    public LimitReader(DataReader reader, Long offset, Long limit) {
        super(reader);
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * Converts Integer bounds to Long while keeping null as null.
     */
    public LimitReader(DataReader reader, Integer offset, Integer limit) {
        this(reader, offset == null ? null : offset.longValue(), limit == null ? null : limit.longValue());
    }

    public LimitReader(DataReader reader, long limit) {
        super(reader);
        this.offset = null;
        this.limit = limit;
    }

    public Long getOffset() {
        return offset;
    }

    public LimitReader setOffset(Long offset) {
        this.offset = offset;
        return this;
    }

    public LimitReader setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    public Long getLimit() {
        return limit;
    }

    public LimitReader setLimit(Long limit) {
        this.limit = limit;
        return this;
    }

    public LimitReader setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Number of source records discarded so far; it stays below offset if the source ran out
     * during skipping.
     */
    public long getOffsetConsumed() {
        return offsetConsumed;
    }

    @Override
    public void open() throws DataException {
        if (offset == null && limit == null) {
            throw exception("both offset and limit cannot be null");
        }

        super.open();
    }

    @Override
    protected Record readImpl() throws Throwable {
        // Example: offset 2 and limit 3. The first read pulls and drops two records, then returns
        // the third. If the source ends while skipping, null is returned at once.
        if (offset != null) {
            long offsetLimit = offset;
            if (offsetConsumed < offsetLimit) {
                while (offsetConsumed < offsetLimit) {
                    Record record = super.readImpl();
                    if (record == null) {
                        return null;
                    }
                    offsetConsumed++;
                }
            }
        }

        if (limit != null) {
            // The limit is checked before reading, so no extra source record is pulled once the
            // limit is reached.
            if (getRecordCount() >= limit) {
                return null;
            }
        }

        return super.readImpl();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        exception.set("LimitReader.offset", offset);
        exception.set("LimitReader.limit", limit);
        exception.set("LimitReader.offsetConsumed", offsetConsumed);
        return super.addExceptionProperties(exception);
    }

}

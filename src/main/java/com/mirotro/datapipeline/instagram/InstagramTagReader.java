/*
 * open() builds an Instagram client from the stored token, runs one tag search for tagName and
 * keeps the returned list. readImpl() then walks that list with tagIndex, turning each entry into
 * a record until the index reaches the list size. Because the search runs only in open(),
 * setTagName calls assertNotOpened() before changing the name. close() clears the list and resets
 * the index, so a later open() searches again from the start.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.auth.model.Token;
import org.jinstagram.entity.tags.TagInfoData;

/**
 * Lists the tags a single search returns, as TagName and MediaCount records. It reads one result
 * list with no paging and no record limit.
 */
public class InstagramTagReader extends DataReader {

    private String apiKey;
    private String apiSecret;

    /**
     * Built from the constructor's token and secret, then used by open() for the client and by
     * addExceptionProperties() for the token string.
     */
    private final Token token;
    private String tagName;
    private Instagram instagram;
    private List<TagInfoData> tagList;
    private int tagIndex;

    public InstagramTagReader(String token, String secret, String tagName) {
        // Stored without a check; only setTagName rejects a null or empty name.
        this.tagName = tagName;
        this.token = new Token(token, secret);
    }

    public InstagramTagReader setTagName(String tagName) {
        // This check runs before assertNotOpened(), so an empty name is reported even on an open
        // reader.
        if (Util.isEmpty(tagName)) {
            throw exception("tagName is null or empty").set("tagName", tagName);
        }
        assertNotOpened();
        this.tagName = tagName;
        return this;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    protected Record readImpl() throws Throwable {
        // All search results have been returned once the index reaches the list size.
        if (tagIndex == tagList.size()) {
            return null;
        }

        TagInfoData tagInfoData = tagList.get(tagIndex);
        tagIndex++;

        return tagToRecord(tagInfoData);
    }

    private static Record tagToRecord(TagInfoData tagInfoData) {
        Record record = new Record();
        record.setField("TagName", tagInfoData.getTagName());
        record.setField("MediaCount", tagInfoData.getMediaCount());
        return record;
    }

    @Override
    public void open() throws DataException {
        super.open();

        try {
            this.instagram = new Instagram(token);

            // The whole result list is loaded here in open(); readImpl() only walks it.
            tagList = instagram.searchTags(tagName).getTagList();

            tagIndex = 0;

        } catch (Throwable e) {
            throw exception(e);
        }

    }

    @Override
    public void close() throws DataException {
        instagram = null;

        tagIndex = 0;
        // The list is still null if open() was never called or failed before the search returned.
        if (tagList != null) tagList.clear();

        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        exception.set("InstagramTagReader.token", token.getToken());
        exception.set("InstagramTagReader.tagList", tagList);
        return super.addExceptionProperties(exception);
    }

}

/*
 * Base for readers of the token owner's data: it keeps a Token built from the given token and
 * secret and a result cap held at zero or more, and turns a UserFeedData into a Record with the
 * fields Bio, Fullname, ID, ProfilePictureUrl, Username and Website.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import org.jinstagram.auth.model.Token;
import org.jinstagram.entity.users.feed.UserFeedData;

public abstract class InstagramSelfReader extends DataReader {
    private String apiKey;
    private String apiSecret;
    private final Token token;
    private final int maxResults;

    public InstagramSelfReader(String token, String secret, int maxResults) {
        super();
        // Zero and negative caps both store 0, so -5 becomes 0, and InstagramSelfFollowsReader,
        // which compares its count after incrementing, then returns no record.
        if (maxResults > 0) {
            this.maxResults = maxResults;
        } else {
            this.maxResults = 0;
        }
        this.token = new Token(token, secret);
    }

    public int getMaxResults() {
        return maxResults;
    }

    public Token getToken() {
        return token;
    }

    protected Record toRecord(UserFeedData userFeedData) {
        Record result = new Record();
        result.setField("Bio", userFeedData.getBio());
        result.setField("Fullname", userFeedData.getFullName());
        result.setField("ID", userFeedData.getId());
        result.setField("ProfilePictureUrl", userFeedData.getProfilePictureUrl());
        result.setField("Username", userFeedData.getUserName());
        result.setField("Website", userFeedData.getWebsite());

        return result;
    }

}

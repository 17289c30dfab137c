/*
 * For each record written, unfollows the user whose screen name is in the configured field, using
 * the provider's client. The user returned by that call can be converted into the same record.
 * After that, the user can also be muted. Both options are off by default and are set through
 * chained setters.
 */
package com.mirotro.datapipeline.twitter;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.Record;

import twitter4j.User;

public class TwitterUnfollowWriter extends TwitterWriter {

    /**
     * Holds the name of the field whose value is used as a screen name.
     */
    private final String userScreenNameField;
    /**
     * When true, the unfollowed user's data is written into the record passed to writeImpl(), so
     * the caller's record is changed.
     */
    private boolean addUserToRecord;
    /**
     * When true, the user is muted right after the unfollow, by the same screen name.
     */
    private boolean muteUser;

    public TwitterUnfollowWriter(TwitterProvider provider, String userScreenNameField) {
        super(provider);
        this.userScreenNameField = userScreenNameField;
    }

    public TwitterUnfollowWriter(String consumerKey, String consumerSecret, String userScreenNameField) {
        super(consumerKey, consumerSecret);
        this.userScreenNameField = userScreenNameField;
    }

    public TwitterUnfollowWriter(String consumerKey, String consumerSecret, String accessToken,
            String accessTokenSecret, String userScreenNameField) {
        super(consumerKey, consumerSecret, accessToken, accessTokenSecret);
        this.userScreenNameField = userScreenNameField;
    }

    public String getUserScreenNameField() {
        return userScreenNameField;
    }
    
    public boolean isAddUserToRecord() {
        return addUserToRecord;
    }

    public TwitterUnfollowWriter setAddUserToRecord(boolean addUserToRecord) {
        this.addUserToRecord = addUserToRecord;
        return this;
    }
    
    public boolean isMuteUser() {
        return muteUser;
    }

    public TwitterUnfollowWriter setMuteUser(boolean muteUser) {
        this.muteUser = muteUser;
        return this;
    }

    @Override
    protected void writeImpl(Record record) throws Throwable {
        Field field = record.getField(userScreenNameField);
        String userName = field.getValueAsString();

        // The screen name is taken as a string from the field. The unfollow comes first, so if it
        // throws, neither the record update nor the mute happens.
        User user = getProvider().getTwitter().destroyFriendship(userName);

        if (addUserToRecord) {
            getConverter().userToRecord(user, record, getEntityExpansionPolicy());
        }
        
        // Runs last: if the mute fails, the unfollow and any record update have already happened.
        if (muteUser) {
            getProvider().getTwitter().createMute(userName);
        }
    }

    @Override
    public DataException addExceptionProperties(DataException e) {
        DataException de = super.addExceptionProperties(e);
        de.set("TwitterUnfollowWriter.userScreenNameField", userScreenNameField);
        de.set("TwitterUnfollowWriter.addUserToRecord", addUserToRecord);
        return de;
    }

}

/*
 * Lists the locations found near a latitude and longitude, one record per location, holding its
 * id, coordinates and name. open makes a single searchLocation call and keeps the returned list.
 * readImpl hands out its entries in order through index, and close resets index and empties the
 * list.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import java.util.List;

import org.jinstagram.Instagram;
import org.jinstagram.auth.model.Token;
import org.jinstagram.entity.common.Location;

public class InstagramLocationReader extends DataReader {
    private static final int searchDistance = 750;
    private String clientId;
    private String clientSecret;
    /**
     * Built once from the client id and secret, and used by open to create each Instagram client.
     */
    private final Token token;
    private double latitude;
    private double longitude;
    private Instagram instagram;
    private List<Location> locations;
    private int index;

    public InstagramLocationReader(String clientId, String clientSecret, double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.token = new Token(clientId, clientSecret);
    }

    public InstagramLocationReader setLatitude(double latitude) {
        this.assertNotOpened();
        this.latitude = latitude;
        return this;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public InstagramLocationReader setLongitude(double longitude) {
        this.assertNotOpened();
        this.longitude = longitude;
        return this;
    }

    public double getLongitude() {
        return this.longitude;
    }

    @Override
    protected Record readImpl() throws Throwable {
        // Once index reaches the list's size, every later call returns null; an empty search
        // result ends the stream at the first read.
        if (this.index == this.locations.size()) {
            return null;
        } else {
            Location location = this.locations.get(this.index);
            ++this.index;
            return locationToRecord(location);
        }

    }

    /**
     * The field names differ from those of the media readers: LocationID and Name here, against
     * LocationId and LocationName in InstagramMediaReader.
     */
    private static Record locationToRecord(Location location) {
        Record record = new Record();
        record.setField("LocationID", location.getId());
        record.setField("Latitude", location.getLatitude());
        record.setField("Longitude", location.getLongitude());
        record.setField("Name", location.getName());
        return record;
    }

    @Override
    public void open() throws DataException {
        super.open();

        try {
            this.instagram = new Instagram(this.token);
            // Unlike InstagramLocationMediaReader, locations with id "0" are kept and returned.
            this.locations = this.instagram.searchLocation(this.latitude, this.longitude, searchDistance).getLocationList();
            this.index = 0;
        } catch (Throwable e) {
            throw this.exception(e);
        }
    }

    @Override
    public void close() throws DataException {
        this.instagram = null;
        this.index = 0;
        // With the list emptied and index at 0, a read after close and before the next open
        // returns null.
        if (this.locations != null) this.locations.clear();
        super.close();
    }

    @Override
    public DataException addExceptionProperties(DataException exception) {
        exception.set("InstagramLocationReader.token", this.token.getToken());
        exception.set("InstagramLocationReader.locations", this.locations);
        exception.set("InstagramLocationReader.latitude", this.latitude);
        exception.set("InstagramLocationReader.longitude", this.longitude);
        return super.addExceptionProperties(exception);
    }
}

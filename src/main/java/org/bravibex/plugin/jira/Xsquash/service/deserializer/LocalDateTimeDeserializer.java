package org.bravibex.plugin.jira.Xsquash.service.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Allow to deserialize a JSON date to a java Date object
 */
public class LocalDateTimeDeserializer extends JsonDeserializer<Date> {

    private static final Logger log = Logger.getLogger(LocalDateTimeDeserializer.class);
    /**
     * XXX accepts a zone offset such as +02:00 or the letter Z, and exactly three millisecond
     * digits are required.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Parses the JSON text with DATE_FORMAT_PATTERN. Text that does not match is logged and yields
     * the time of this call instead of failing the whole document.
     */
    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        String date = jsonParser.getText();
        // This default is what gets returned when parsing fails.
        Date result = new Date();
        // SimpleDateFormat keeps mutable state, so a new one per call avoids sharing it between
        // threads.
        SimpleDateFormat sdf= new SimpleDateFormat(DATE_FORMAT_PATTERN);
        try {
            result = sdf.parse(date);
        } catch (ParseException e) {
            /*
            The date can't be parse if the situation occurs we will return a "new Date" and display an error message
            The deserialization can't stop here
             */
            log.error(e);
        }
        return result;
    }
}

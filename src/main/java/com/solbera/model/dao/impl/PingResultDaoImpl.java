/*
 * Persists a single PingResult as a JSON string under the key "value" in an injected
 * SharedPreferences file, so each save replaces the previous one. Jackson's ObjectMapper converts
 * in both directions. A conversion failure surfaces as an IllegalArgumentException whose message
 * carries the object or text that failed.
 */
package com.solbera.model.dao.impl;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.model.dao.PingResultDao;
import com.solbera.model.domain.PingResult;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implementation of the ping results DAO based on SharedPreferences.
 */
public class PingResultDaoImpl implements PingResultDao {

    private SharedPreferences pingResultSharedPreferences;

    @Inject
    public void setPingResultSharedPreferences(@Named("klip-PingResultDaoImpl.preferences") SharedPreferences pingResultSharedPreferences) {
        this.pingResultSharedPreferences = pingResultSharedPreferences;
    }

    @Override
    public void save(PingResult pingResult) {
        SharedPreferences.Editor editor = this.pingResultSharedPreferences.edit();

        String pingResultJson = toJson(pingResult);
        editor.putString("value", pingResultJson);

        // commit writes synchronously, so the value is on disk when save returns.
        editor.commit();
    }

    private String toJson(PingResult pingResult) {
        try {
            // A new mapper is built for each call, so no mapper state is shared between calls.
            ObjectMapper objectMapper = new ObjectMapper();
            StringWriter sw = new StringWriter();
            objectMapper.writeValue(sw, pingResult);
            return sw.toString();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Error while trying to convert to JSON: " + pingResult, ex);
        }
    }

    @Override
    public PingResult get() {
        String pingResultJson = this.pingResultSharedPreferences.getString("value", null);
        // Returns null when nothing has been saved yet, instead of trying to parse an absent
        // value.
        return pingResultJson != null ? fromJson(pingResultJson) : null;
    }


    private PingResult fromJson(String json) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(json, PingResult.class);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Error while trying to convert from JSON: " + json, ex);
        }
    }

}

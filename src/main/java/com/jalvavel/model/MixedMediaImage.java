/*
 * Image entry of a mixed playlist, adding one source string and a JSON metadata object to the
 * shared type and timing fields.
 */
package com.jalvavel.model;

import org.json.JSONObject;

public class MixedMediaImage extends MixedMedia {
    private String source;
    private JSONObject metadata;

    public JSONObject getMetadata() {
        return metadata;
    }

    public String getSource() {
        return source;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

/*
 * Website entry of a mixed playlist with one source string and a JSON metadata object; its display
 * time comes from the inherited website_time.
 */
package com.jalvavel.model;

import org.json.JSONObject;

public class MixedMediaWebsite extends MixedMedia {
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

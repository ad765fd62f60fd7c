/*
 * Video entry of a mixed playlist holding three lists, of sources, metadata objects and volumes,
 * stored as given without any check that their lengths agree.
 */
package com.jalvavel.model;

import java.util.List;

import org.json.JSONObject;

public class MixedMediaVideo extends MixedMedia {
    private List<String> sources;
    private List<JSONObject> metadatas;
    private List<Integer> volumes;

    public List<JSONObject> getMetadatas() {
        return metadatas;
    }

    public List<String> getSources() {
        return sources;
    }

    public List<Integer> getVolumes() {
        return volumes;
    }

    public void setMetadatas(List<JSONObject> metadatas) {
        this.metadatas = metadatas;
    }

    public void setSources(List<String> sources) {
        this.sources = sources;
    }

    public void setVolumes(List<Integer> volumes) {
        this.volumes = volumes;
    }
}

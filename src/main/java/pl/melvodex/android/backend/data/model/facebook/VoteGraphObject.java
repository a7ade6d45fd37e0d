/*
 * Typed graph-object view that exposes a vote's id and url as strings.
 */
package pl.melvodex.android.backend.data.model.facebook;

import com.facebook.model.GraphObject;

public interface VoteGraphObject extends GraphObject {
    public String getId();
    public void setId(String id);

    public String getUrl();
    public void setUrl(String url);
}

/*
 * Open Graph action whose vote object is set via setVote and read via getPromotion.
 */
package pl.melvodex.android.backend.data.model.facebook;

import com.facebook.model.OpenGraphAction;

public interface CreateFbVote extends OpenGraphAction {
    VoteGraphObject getPromotion();
    void setVote(VoteGraphObject vote);

}

/*
 * Plain holder for one list row, with no JSON mapping: a Vote plus three flags. The flags say
 * whether the row can be voted on, whether it is marked as a loading item, and whether a delete
 * option is offered.
 */
package pl.melvodex.android.backend.data.model;

public class VoteListObject {
    /**
     * Until the setters run, vote is null and every flag is false.
     */
    private Vote vote;
    private boolean isVotable;
    private boolean isLoadingItem;
    private boolean addDeleteOption;

    public Vote getVote() {
        return vote;
    }

    public void setVote(Vote vote) {
        this.vote = vote;
    }

    public boolean isVotable() {
        return isVotable;
    }

    public void setVotable(boolean votable) {
        isVotable = votable;
    }

    public boolean isLoadingItem() {
        return isLoadingItem;
    }

    public void setLoadingItem(boolean loadingItem) {
        isLoadingItem = loadingItem;
    }

    /**
     * The delete flag is written through addDeleteOption and read here. Calling
     * addDeleteOption(false) clears it.
     */
    public boolean isDeleteOptionAvaliable() {
        return addDeleteOption;
    }

    public void addDeleteOption(boolean addDeleteOption) {
        this.addDeleteOption = addDeleteOption;
    }

    @Override
    public String toString() {
        return "VoteListObject{" +
                "vote=" + vote +
                ", isVotable=" + isVotable +
                ", isLoadingItem=" + isLoadingItem +
                ", addDeleteOption=" + addDeleteOption +
                '}';
    }
}

/*
 * Static helpers over the VoteDao held by the application's DaoSession, looked up anew through the
 * application context on each call.
 */
package pl.melvodex.android.backend.data.repository;

import android.content.Context;

import java.util.List;

import pl.melvodex.android.MelvoDexApplication;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.model.database.VoteDao;

public class VotingRepository {

    /**
     * Returns the row id reported by insertOrReplace, whether the vote was new or replaced an
     * existing row with the same key.
     */
    public static long insertOrUpdate(Context c, Vote vote) {
        return getVoteDao(c).insertOrReplace(vote);
    }

    public static void clearVoting(Context c) {
        // Removes every stored vote row.
        getVoteDao(c).deleteAll();
    }

    public static List<Vote> getAllVotings(Context c) {
        return getVoteDao(c).loadAll();
    }

    public static Vote getVoteForId(Context c, long voteId) {
        // Returns null when no vote has this id.
        return getVoteDao(c).load(voteId);
    }

    /**
     * The application object must be a MelvoDexApplication, otherwise the cast throws
     * ClassCastException.
     */
    private static VoteDao getVoteDao(Context c) {
        return ((MelvoDexApplication)c.getApplicationContext()).getDaoSession().getVoteDao();
    }
}

/*
 * Turns a list of votes into list rows, each showing up to three photos of a vote that are fetched
 * per vote from the votings API. Votes come in through the two add methods, which wrap each vote
 * in a row object and mark its photos as not yet requested. getView then sends one Volley request
 * per vote id, and Jackson parses the JSON array into the cachedPhotos map, whose totals go into
 * numberOfVotesInId before the list is redrawn. Votable rows use a layout with vote buttons and
 * clickable photos; other rows use a results layout with photos sorted by votes, and rows without
 * photos show a spinner. Click handling belongs to listeners set from outside, which read vote and
 * photo data stored in view tags.
 */
package pl.melvodex.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.Photo;
import pl.melvodex.android.backend.data.model.PhotoList;
import pl.melvodex.android.backend.data.model.Vote;
import pl.melvodex.android.backend.data.model.VoteListObject;
import pl.melvodex.android.ui.utils.UserDataStore;

/**
 * Keeps its own row list instead of ArrayAdapter's storage, so getCount, getItem and getItemId are
 * overridden to read itemList.
 */
public class VotingsAdapter extends ArrayAdapter {

    /**
     * Item id that getItemId reports for loading rows in place of a vote id.
     */
    private static final int LOADING_ITEM_ID = 1;

    /**
     * Id of the vote whose row getView is building. It is static, so every instance of the adapter
     * shares it. getView sets it for each non-loading row, and the tag-filling helpers read it
     * instead of taking an id, so they see the right vote only when called after that assignment.
     */
    private static int currentVoteId;

    /**
     * Rows in display order. addLoadingItem appends a loading row and deleteLoadingItem removes it
     * from the end.
     */
    private final List<VoteListObject> itemList = new ArrayList<>();

    /**
     * Photos per vote id, filled by the Volley response in getData. A missing entry means not
     * fetched yet, and getView shows the spinner layout for that row until the entry is present
     * and non-empty. Results rows sort these lists in place.
     */
    private HashMap<Integer, List<Photo>> cachedPhotos = new HashMap<>();
    /**
     * Whether the photo request for a vote id has been sent. The add methods and a network error
     * set it to false; getView sets it to true when it requests.
     */
    private HashMap<Integer, Boolean> requestCalledMap = new HashMap<>();
    /**
     * Sum of votesCount over all photos of a vote, from getVotesCount. Results rows show their
     * rank labels only when this sum is non-zero.
     */
    private HashMap<Integer, Long> numberOfVotesInId = new HashMap<>();

    /**
     * Listeners supplied from outside. The setup methods attach the zoom, photo and delete
     * listeners when a holder is first created, so those must be set before rows are built. The
     * vote up and down listeners are read only when a first photo finishes loading.
     */
    private View.OnClickListener onPhotoClickListener;
    private View.OnClickListener onVoteUpListener;
    private View.OnClickListener onVoteDownListener;
    private View.OnClickListener onDeleteVoteListener;
    private View.OnClickListener onZoomVoteListener;

    private Context context;
    private final LayoutInflater inflater;
    /**
     * Universal Image Loader singleton that loads each photo's large URL into the row image views.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One Volley queue per adapter, created in the constructor from its context.
     */
    private RequestQueue requestQueue;
    /**
     * Jackson mapper that turns each response array into Photo objects.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Format string whose %s is the vote id; for id 42 the path becomes
     * api/v1/votings/42/photos.json, followed by the token query parameter.
     */
    private static final String GET_PHOTO_FROM_VOTE = AppConfig.API_BASE_PATH + "api/v1/votings/%s/photos.json?token=" + AppConfig.API_TOKEN;

    public VotingsAdapter(Context context, int resource) {
        // The resource id goes only to ArrayAdapter; getView inflates its own four layouts.
        super(context, resource);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requestQueue = Volley.newRequestQueue(this.context);
    }

    public void addVoteListData(List<Vote> voteList) {
        // Null or empty input changes nothing and sends no notify.
        if (voteList != null && voteList.size() != 0) {
            for (int i = 0; i <= voteList.size() - 1; i++) {
                VoteListObject listObject = new VoteListObject();
                listObject.setVote(voteList.get(i));
                // Marks the vote's photos as not requested so the next getView for the row fetches
                // them. A duplicate id resets its entry, but getData still skips ids that are
                // already cached.
                requestCalledMap.put(voteList.get(i).getVoteId(), false);
                // Votes that UserDataStore records as voted become non-votable and render with the
                // results layout; the rest get the layout with vote buttons.
                if (UserDataStore.checkIfIdStateIsVoted(context, voteList.get(i).getVoteId())) {
                    listObject.setVotable(false);
                } else {
                    listObject.setVotable(true);
                }
                itemList.add(listObject);
            }
            notifyDataSetChanged();
        }
    }

    public void addVoteListDataWithResultsVisible(List<Vote> voteList) {
        if (voteList != null && voteList.size() != 0) {
            for (int i = 0; i <= voteList.size() - 1; i++) {
                // Inactive votes are skipped. Each kept row has the delete option and is
                // non-votable, so it always renders with the results layout and a delete button.
                // The list is notified even when every vote was skipped.
                if (voteList.get(i).isVoteActive()) {
                    VoteListObject listObject = new VoteListObject();
                    listObject.setVote(voteList.get(i));
                    listObject.addDeleteOption(true);
                    requestCalledMap.put(voteList.get(i).getVoteId(), false);
                    listObject.setVotable(false);
                    itemList.add(listObject);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void addLoadingItem() {
        // The placeholder row gets no vote. getView therefore leaves currentVoteId unchanged for
        // it and shows the new-data spinner layout.
        VoteListObject listObject = new VoteListObject();
        listObject.setLoadingItem(true);
        itemList.add(listObject);
        notifyDataSetChanged();
    }

    public void deleteLoadingItem() {
        // Removes the last row only if it is a loading row, so a second call leaves vote rows
        // alone. The list must not be empty, because the last element is read before the check.
        if (itemList.get(itemList.size() - 1).isLoadingItem()) {
            itemList.remove(itemList.size() - 1);
        }
        notifyDataSetChanged();
    }

    public void deleteVoteOnPosition(int position) {
        // Clears the stored voted flag before dropping the row, so the vote counts as not voted on
        // if addVoteListData adds it again. No notifyDataSetChanged is made here, and the vote's
        // cached photos and request flag stay in their maps.
        UserDataStore.setIdStateToNOTVoted(context, itemList.get(position).getVote().getVoteId());
        itemList.remove(position);
    }

    /**
     * The new response is stored under voteId, wherever the row has moved by then.
     */
    public void updateClickedVoteItem(int voteId, int position) {
        // getData returns at once for cached ids, so the cache entry must be dropped first for a
        // new request to go out. Until the response arrives, getView finds no photos for this vote
        // and shows the spinner layout for its row.
        cachedPhotos.remove(voteId);
        getData(position, voteId);
    }

    /**
     * Chooses one of four layouts per row, testing in this order: a votable row with cached photos
     * gets the hidden-results layout, and a non-votable row with cached photos gets the results
     * layout. A loading row gets the new-data spinner. Anything else, such as a vote whose photos
     * are not cached yet or came back empty, gets the plain spinner. Each branch reuses
     * convertView only when its id matches the id that branch expects; otherwise it inflates a new
     * layout and holder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderVoteHidden holder = null;
        ViewHolderVoteVisible holderVoteVisible = null;
        ViewHolderLoading viewHolderLoading = null;
        ViewHolderLoadingNewData viewHolderLoadingNewData = null;

        if (!itemList.get(position).isLoadingItem()) {
            // Must run before the branches below and before the tag helpers they call, since all
            // of them read the static currentVoteId.
            currentVoteId = itemList.get(position).getVote().getVoteId();
            // Each vote's photos are requested once from getView, and again after a failed
            // request. The map holds false from the add methods and after a failure, and true
            // from the request on. Ids never added to the map are never requested here.
            if (requestCalledMap != null && requestCalledMap.get(currentVoteId) != null) {
                if (!requestCalledMap.get(currentVoteId)) {
                    getData(position, currentVoteId);
                    requestCalledMap.put(currentVoteId, true);
                }
            }
        }

        // Example: a votable vote with two cached photos takes this branch and shows containers
        // one and two.
        if (itemList.get(position).isVotable() && cachedPhotos.get(currentVoteId) != null && cachedPhotos.get(currentVoteId).size() != 0 && itemList.get(position).getVote() != null) {
            // A recycled view built for another branch has a different id, so it is replaced
            // rather than cast to the wrong holder type.
            if (convertView == null || convertView.getId() != R.id.voteListItem) {
                convertView = inflater.inflate(R.layout.item_vote_list_results_hidden, null);
                holder = new ViewHolderVoteHidden();
                setupViewHolderVoteHidden(convertView, holder);
            } else {
                holder = (ViewHolderVoteHidden) convertView.getTag();
            }

            // A recycled row may still be scrolled sideways, so the scroll is reset to show the
            // first photo.
            holder.hsvPhotoContainer.scrollTo(0, 0);
            holder.tvDescription.setText(itemList.get(position).getVote().getVoteDescription());

            final Vote currentVote = itemList.get(position).getVote();
            // The reset hides containers two and three. Each manage call below opens only the
            // containers that have a photo, so with two photos container three stays gone.
            resetVoteHiddenContainers(holder);
            // Tags are written before the images load, so a click during loading already reads
            // this vote's data.
            fillHiddenViewsWithTagData(position, holder, currentVote);

            if (cachedPhotos.get(currentVoteId).size() >= 1) {
                manageFirstHiddenContainer(position, holder, currentVoteId);
            }

            if (cachedPhotos.get(currentVoteId).size() >= 2) {
                manageSecondHiddenContainer(holder, currentVoteId);
            }

            if (cachedPhotos.get(currentVoteId).size() >= 3) {
                manageThirdHiddenContainer(holder, currentVoteId);
            }

        } else if (!itemList.get(position).isVotable() && cachedPhotos.get(currentVoteId) != null && cachedPhotos.get(currentVoteId).size() != 0 && itemList.get(position).getVote() != null) {
            // Same view-id reuse check as the votable branch, against the results layout's id.
            if (convertView == null || convertView.getId() != R.id.voteListItemWithResults) {
                convertView = inflater.inflate(R.layout.item_vote_list_results_visible, null);
                holderVoteVisible = new ViewHolderVoteVisible();
                setupViewHolderVoteVisible(convertView, holderVoteVisible);
            } else {
                holderVoteVisible = (ViewHolderVoteVisible) convertView.getTag();
            }
            holderVoteVisible.hsvPhotoContainer.scrollTo(0, 0);
            // A null or empty description is written as an empty string, so a recycled row does
            // not keep the previous vote's text.
            if (itemList.get(position).getVote().getVoteDescription() != null && !itemList.get(position).getVote().getVoteDescription().equals("")) {
                holderVoteVisible.tvDescription.setText(itemList.get(position).getVote().getVoteDescription());
            } else {
                holderVoteVisible.tvDescription.setText("");
            }

            final Vote currentVote = itemList.get(position).getVote();
            resetVoteVisibleContainers(holderVoteVisible);
            // Runs after the container reset and before the tags, so the delete button's tags
            // match this row.
            manageDeleteButton(position, holderVoteVisible);

            // Sorting happens before tags and images are set, so slots and zoom URLs follow the
            // sorted order. The sort changes the cached list itself, and any later read of this
            // vote's photos sees the same order.
            if (cachedPhotos.get(currentVoteId).size() > 1) {
                sortPhotos(position, currentVoteId);
            }

            fillVisibleViewsWithTagData(position, holderVoteVisible, currentVote);

            if (cachedPhotos.get(currentVoteId).size() >= 1) {
                manageFirstContainerWithResults(position, holderVoteVisible, currentVoteId);
            }

            if (cachedPhotos.get(currentVoteId).size() >= 2) {
                manageSecondContainerWithResults(position, holderVoteVisible, currentVoteId);
            }

            if (cachedPhotos.get(currentVoteId).size() >= 3) {
                manageThirdContainerWithResults(position, holderVoteVisible, currentVoteId);
            }
        } else if (itemList.get(position).isLoadingItem()) {
            // The spinner view for a loading row is tagged with its holder, so a matching recycled
            // view is reused through getTag.
            if (convertView == null || convertView.getId() != R.id.voteListItemLoadingNewSet) {
                convertView = inflater.inflate(R.layout.item_list_new_data_set_loading, null);
                viewHolderLoadingNewData = new ViewHolderLoadingNewData();
                viewHolderLoadingNewData.pgLoading = (ProgressBar) convertView.findViewById(R.id.pgLoading);
                convertView.setTag(viewHolderLoadingNewData);
            } else {
                viewHolderLoadingNewData = (ViewHolderLoadingNewData) convertView.getTag();
            }
        } else {
            // Fallback for vote rows whose photos are missing or empty. When the response arrives,
            // notifyDataSetChanged rebuilds the row with a photo layout.
            if (convertView == null || convertView.getId() != R.id.voteListItemLoading) {
                convertView = inflater.inflate(R.layout.item_list_loading, null);
                viewHolderLoading = new ViewHolderLoading();
                viewHolderLoading.pgLoading = (ProgressBar) convertView.findViewById(R.id.pgLoading);
            } else {
                viewHolderLoading = (ViewHolderLoading) convertView.getTag();
            }
        }
        return convertView;
    }

    /**
     * Sends a GET for the vote's photos unless they are already cached. Volley delivers responses
     * on the main thread by default, so the map writes and the notify run on the same thread as
     * getView.
     */
    private void getData(final int position, int currentVoteId) {
        if (cachedPhotos.get(currentVoteId) == null) {
            // For vote id 42, %s in GET_PHOTO_FROM_VOTE becomes 42.
            String url = String.format(GET_PHOTO_FROM_VOTE, currentVoteId);
            requestQueue.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray jsonArray) {
                    try {
                        // Skips the response if photos for the vote are already cached, so a slow
                        // duplicate response cannot overwrite the list. The key is the id used to
                        // build the URL, since rows may have moved since the request.
                        if (cachedPhotos.get(currentVoteId) == null) {
                            // The array is parsed from its string form into Photo[]. If Jackson
                            // throws an IOException, the error is printed and nothing is cached;
                            // requestCalledMap stays true for this id, so getView does not request
                            // it again.
                            Photo[] photoArray = mapper.readValue(jsonArray.toString(), Photo[].class);
                            PhotoList photoList = new PhotoList();
                            // Arrays.asList gives a fixed-size list backed by the array;
                            // Collections.sort can still reorder it because element replacement is
                            // supported.
                            photoList.setPhotoList(Arrays.asList(photoArray));
                            cachedPhotos.put(currentVoteId, photoList.getPhotoList());
                            // Stores the total vote count that the results layout uses to decide
                            // whether to show rank labels.
                            numberOfVotesInId.put(currentVoteId, getVotesCount(photoList));
                            // Redraws the list so rows for this vote move from the spinner layout
                            // to a photo layout.
                            notifyDataSetChanged();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The next getView asks for the photos again.
                    requestCalledMap.put(currentVoteId, false);
                }
            }));
        }
    }

    /**
     * Adds up votesCount over every photo, so photos with 3, 1 and 0 votes give 4. A null or empty
     * list gives 0.
     */
    private long getVotesCount(PhotoList photoList) {
        long votesCount = 0;
        if (photoList.getPhotoList() != null && photoList.getPhotoList().size() != 0) {
            for (int i = 0; i <= photoList.getPhotoList().size() - 1; i++) {
                votesCount += photoList.getPhotoList().get(i).getVotesCount();
            }
        }
        return votesCount;
    }

    // VOTE HIDDEN STARTS HERE

    private void setupViewHolderVoteHidden(View convertView, ViewHolderVoteHidden holder) {
        // Looks up the row views once per inflated layout and stores the holder as the view's tag,
        // which getView's reuse path reads back. The zoom and photo listeners attached here are
        // whatever the setters held when the row was inflated.
        holder.ivFirstPhoto = (ImageView) convertView.findViewById(R.id.ivFirstPhoto);
        holder.ivSecondPhoto = (ImageView) convertView.findViewById(R.id.ivSecondPhoto);
        holder.ivThirdPhoto = (ImageView) convertView.findViewById(R.id.ivThirdPhoto);
        holder.ibZoom = (ImageButton) convertView.findViewById(R.id.ibZoom);
        holder.ibVoteUp = (ImageButton) convertView.findViewById(R.id.ibVoteUp);
        holder.ibVoteDown = (ImageButton) convertView.findViewById(R.id.ibVoteDown);

        holder.ibZoom.setOnClickListener(onZoomVoteListener);
        holder.ivFirstPhoto.setOnClickListener(onPhotoClickListener);
        holder.ivSecondPhoto.setOnClickListener(onPhotoClickListener);
        holder.ivThirdPhoto.setOnClickListener(onPhotoClickListener);
        holder.pgFirstLoading = (ProgressBar) convertView.findViewById(R.id.pgFirstLoading);
        holder.pgSecondLoading = (ProgressBar) convertView.findViewById(R.id.pgSecondLoading);
        holder.pgThirdLoading = (ProgressBar) convertView.findViewById(R.id.pgThirdLoading);
        holder.rlFirstContainer = (RelativeLayout) convertView.findViewById(R.id.rlFirstContainer);
        holder.rlSecondContainer = (RelativeLayout) convertView.findViewById(R.id.rlSecondContainer);
        holder.rlThirdContainer = (RelativeLayout) convertView.findViewById(R.id.rlThirdContainer);
        holder.hsvPhotoContainer = (HorizontalScrollView) convertView.findViewById(R.id.hsvPhotoContainer);
        holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);

        // The horizontal scroll bar is turned off for the photo strip.
        holder.hsvPhotoContainer.setHorizontalScrollBarEnabled(false);
        convertView.setTag(holder);
    }

    private void resetVoteHiddenContainers(ViewHolderVoteHidden holder) {
        // The first container stays visible and the other two are hidden; getView reopens them per
        // photo count.
        holder.rlFirstContainer.setVisibility(View.VISIBLE);
        holder.rlSecondContainer.setVisibility(View.GONE);
        holder.rlThirdContainer.setVisibility(View.GONE);
    }

    /**
     * Stores, under resource-id keys, what the external listeners need. Each vote button and photo
     * gets photo id, vote id, feed id, row position and creator id, and the zoom button gets up to
     * three large URLs and photo ids. It reads the static currentVoteId rather than a parameter.
     */
    private void fillHiddenViewsWithTagData(final int position, final ViewHolderVoteHidden holder, Vote currentVote) {
        if (cachedPhotos.get(currentVoteId).size() >= 1) {
            // Both vote buttons carry the first photo's id, the photo they act on in a
            // single-photo vote.
            holder.ibVoteUp.setTag(R.id.tag_photo_id, cachedPhotos.get(currentVoteId).get(0).getPhotoId());
            holder.ibVoteUp.setTag(R.id.tag_vote_id, currentVoteId);
            holder.ibVoteUp.setTag(R.id.tag_vote_fb_id, currentVote.getVoteFBfeedId());
            holder.ibVoteUp.setTag(R.id.tag_position, position);
            holder.ibVoteUp.setTag(R.id.tag_userId, currentVote.getVoteCreatorId());

            holder.ibVoteDown.setTag(R.id.tag_photo_id, cachedPhotos.get(currentVoteId).get(0).getPhotoId());
            holder.ibVoteDown.setTag(R.id.tag_vote_id, currentVoteId);
            holder.ibVoteDown.setTag(R.id.tag_vote_fb_id, currentVote.getVoteFBfeedId());
            holder.ibVoteDown.setTag(R.id.tag_position, position);
            holder.ibVoteDown.setTag(R.id.tag_userId, currentVote.getVoteCreatorId());

            // Tells the zoom listener that this row is votable; the results layout sets false
            // under the same key.
            holder.ibZoom.setTag(R.id.tag_include_vote_option, true);
            holder.ibZoom.setTag(R.id.tag_first_photo_url, cachedPhotos.get(currentVoteId).get(0).getLargeURL());
            holder.ibZoom.setTag(R.id.tag_first_photo_id, cachedPhotos.get(currentVoteId).get(0).getPhotoId());
            holder.ibZoom.setTag(R.id.tag_position, position);
            holder.ibZoom.setTag(R.id.tag_vote_id, currentVoteId);
            holder.ibZoom.setTag(R.id.tag_userId, currentVote.getVoteCreatorId());
            holder.ibZoom.setTag(R.id.tag_description, currentVote.getVoteDescription());

            holder.ivFirstPhoto.setTag(R.id.tag_photo_id, cachedPhotos.get(currentVoteId).get(0).getPhotoId());
            holder.ivFirstPhoto.setTag(R.id.tag_vote_id, currentVoteId);
            holder.ivFirstPhoto.setTag(R.id.tag_vote_fb_id, currentVote.getVoteFBfeedId());
            holder.ivFirstPhoto.setTag(R.id.tag_position, position);
            holder.ivFirstPhoto.setTag(R.id.tag_userId, currentVote.getVoteCreatorId());

        } else {
            holder.ibZoom.setTag(R.id.tag_first_photo_url, null);
        }

        if (cachedPhotos.get(currentVoteId).size() >= 2) {
            // Slots without a photo get a null URL on the zoom button, so a recycled row does not
            // keep URLs from a previous vote.
            holder.ibZoom.setTag(R.id.tag_second_photo_url, cachedPhotos.get(currentVoteId).get(1).getLargeURL());
            holder.ibZoom.setTag(R.id.tag_second_photo_id, cachedPhotos.get(currentVoteId).get(1).getPhotoId());

            holder.ivSecondPhoto.setTag(R.id.tag_photo_id, cachedPhotos.get(currentVoteId).get(1).getPhotoId());
            holder.ivSecondPhoto.setTag(R.id.tag_vote_id, currentVoteId);
            holder.ivSecondPhoto.setTag(R.id.tag_vote_fb_id, currentVote.getVoteFBfeedId());
            holder.ivSecondPhoto.setTag(R.id.tag_position, position);
            holder.ivSecondPhoto.setTag(R.id.tag_userId, currentVote.getVoteCreatorId());
        } else {
            holder.ibZoom.setTag(R.id.tag_second_photo_url, null);
        }

        if (cachedPhotos.get(currentVoteId).size() >= 3) {
            holder.ibZoom.setTag(R.id.tag_third_photo_url, cachedPhotos.get(currentVoteId).get(2).getLargeURL());
            holder.ibZoom.setTag(R.id.tag_third_photo_id, cachedPhotos.get(currentVoteId).get(2).getPhotoId());

            holder.ivThirdPhoto.setTag(R.id.tag_photo_id, cachedPhotos.get(currentVoteId).get(2).getPhotoId());
            holder.ivThirdPhoto.setTag(R.id.tag_vote_id, currentVoteId);
            holder.ivThirdPhoto.setTag(R.id.tag_vote_fb_id, currentVote.getVoteFBfeedId());
            holder.ivThirdPhoto.setTag(R.id.tag_position, position);
            holder.ivThirdPhoto.setTag(R.id.tag_userId, currentVote.getVoteCreatorId());
        } else {
            holder.ibZoom.setTag(R.id.tag_third_photo_url, null);
        }
    }

    private void manageFirstHiddenContainer(final int position, final ViewHolderVoteHidden holder, final int currentVoteId) {
        // Cancels any load still bound to this recycled image view, so an image requested for an
        // earlier row does not land here.
        imageLoader.cancelDisplayTask(holder.ivFirstPhoto);
        imageLoader.displayImage(cachedPhotos.get(currentVoteId).get(0).getLargeURL(),
                holder.ivFirstPhoto,
                AppConfig.IMAGE_LOADER_DEFAULT,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // The single-photo case below removes this listener on completion, so it
                        // is restored whenever a load starts on a possibly recycled holder.
                        holder.ivFirstPhoto.setOnClickListener(onPhotoClickListener);
                        holder.pgFirstLoading.setVisibility(View.VISIBLE);
                        holder.ivFirstPhoto.setVisibility(View.GONE);
                        // The vote buttons stay hidden while loading; only the single-photo case
                        // on completion shows them again.
                        holder.ibVoteUp.setVisibility(View.GONE);
                        holder.ibVoteDown.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Only a vote with exactly one photo shows the up and down buttons, and
                        // its photo stops taking clicks. With two or three photos the buttons stay
                        // hidden and the photos keep onPhotoClickListener. The cache is read again
                        // here because the callback runs later than getView.
                        if (cachedPhotos.get(currentVoteId) != null && cachedPhotos.get(currentVoteId).size() == 1) {
                            holder.ibVoteUp.setVisibility(View.VISIBLE);
                            holder.ibVoteUp.setOnClickListener(onVoteUpListener);
                            holder.ibVoteDown.setVisibility(View.VISIBLE);
                            holder.ibVoteDown.setOnClickListener(onVoteDownListener);
                            holder.ivFirstPhoto.setOnClickListener(null);
                        }
                        holder.pgFirstLoading.setVisibility(View.GONE);
                        holder.ivFirstPhoto.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void manageSecondHiddenContainer(final ViewHolderVoteHidden holder, int currentVoteId) {
        // Reopens the second slot that resetVoteHiddenContainers hid.
        holder.rlSecondContainer.setVisibility(View.VISIBLE);
        imageLoader.cancelDisplayTask(holder.ivSecondPhoto);
        imageLoader.displayImage(cachedPhotos.get(currentVoteId).get(1).getLargeURL(),
                holder.ivSecondPhoto,
                AppConfig.IMAGE_LOADER_DEFAULT,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // A second photo means a multi-photo vote, so the first photo's click
                        // listener is restored and the vote buttons are hidden here as well.
                        holder.ivFirstPhoto.setOnClickListener(onPhotoClickListener);
                        holder.pgSecondLoading.setVisibility(View.VISIBLE);
                        holder.ivSecondPhoto.setVisibility(View.GONE);
                        holder.ibVoteUp.setVisibility(View.GONE);
                        holder.ibVoteDown.setVisibility(View.GONE);

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.pgSecondLoading.setVisibility(View.GONE);
                        holder.ivSecondPhoto.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void manageThirdHiddenContainer(final ViewHolderVoteHidden holder, int currentVoteId) {
        // Same pattern as the second slot for the third photo; the first photo's listener and the
        // hidden vote buttons are kept the same way.
        holder.rlThirdContainer.setVisibility(View.VISIBLE);
        imageLoader.cancelDisplayTask(holder.ivThirdPhoto);
        imageLoader.displayImage(cachedPhotos.get(currentVoteId).get(2).getLargeURL(),
                holder.ivThirdPhoto,
                AppConfig.IMAGE_LOADER_DEFAULT,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        holder.ivFirstPhoto.setOnClickListener(onPhotoClickListener);
                        holder.pgThirdLoading.setVisibility(View.VISIBLE);
                        holder.ivThirdPhoto.setVisibility(View.GONE);
                        holder.ibVoteUp.setVisibility(View.GONE);
                        holder.ibVoteDown.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.pgThirdLoading.setVisibility(View.GONE);
                        holder.ivThirdPhoto.setVisibility(View.VISIBLE);
                    }
                });
    }

    // VOTE VISIBLE STARTS HERE

    private void setupViewHolderVoteVisible(View convertView, ViewHolderVoteVisible holder) {
        // Same lookup-and-tag pattern as the votable holder. This layout also has result
        // percentages, rank labels and a delete button.
        holder.ivFirstPhoto = (ImageView) convertView.findViewById(R.id.ivFirstPhoto);
        holder.ivSecondPhoto = (ImageView) convertView.findViewById(R.id.ivSecondPhoto);
        holder.ivThirdPhoto = (ImageView) convertView.findViewById(R.id.ivThirdPhoto);

        holder.pgFirstLoading = (ProgressBar) convertView.findViewById(R.id.pgFirstLoading);
        holder.pgSecondLoading = (ProgressBar) convertView.findViewById(R.id.pgSecondLoading);
        holder.pgThirdLoading = (ProgressBar) convertView.findViewById(R.id.pgThirdLoading);

        holder.ibVoteUpLight = (ImageButton) convertView.findViewById(R.id.ibVoteUpLight);
        holder.ibVoteDownLight = (ImageButton) convertView.findViewById(R.id.ibVoteDownLight);

        holder.rlFirstContainer = (RelativeLayout) convertView.findViewById(R.id.rlFirstContainer);
        holder.rlSecondContainer = (RelativeLayout) convertView.findViewById(R.id.rlSecondContainer);
        holder.rlThirdContainer = (RelativeLayout) convertView.findViewById(R.id.rlThirdContainer);
        holder.hsvPhotoContainer = (HorizontalScrollView) convertView.findViewById(R.id.hsvPhotoContainer);

        holder.tvResultsNegative = (TextView) convertView.findViewById(R.id.tvResultsNegative);
        holder.tvResultsPositive = (TextView) convertView.findViewById(R.id.tvResultsPositive);

        holder.tvFirstPosition = (TextView) convertView.findViewById(R.id.tvFirstPosition);
        holder.tvSecondPosition = (TextView) convertView.findViewById(R.id.tvSecondPosition);
        holder.tvThirdPosition = (TextView) convertView.findViewById(R.id.tvThirdPosition);
        holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);

        holder.ibZoom = (ImageButton) convertView.findViewById(R.id.ibZoom);
        holder.ibZoom.setOnClickListener(onZoomVoteListener);

        holder.ibDeleteVote = (ImageButton) convertView.findViewById(R.id.ibDeleteVote);
        // The delete button starts hidden; manageDeleteButton shows it for rows that have the
        // delete option.
        holder.ibDeleteVote.setVisibility(View.GONE);
        holder.ibDeleteVote.setOnClickListener(onDeleteVoteListener);

        holder.hsvPhotoContainer.setHorizontalScrollBarEnabled(false);
        convertView.setTag(holder);
    }

    private void resetVoteVisibleContainers(ViewHolderVoteVisible holder) {
        // The first container stays visible and the other two are hidden until getView reopens
        // them per photo count.
        holder.rlFirstContainer.setVisibility(View.VISIBLE);
        holder.rlSecondContainer.setVisibility(View.GONE);
        holder.rlThirdContainer.setVisibility(View.GONE);
    }

    private void sortPhotos(int position, int currentVoteId) {
        // Sorts the cached list in place by votesCount, highest first; Collections.sort is stable,
        // so ties keep their order. Counts 2, 5 and 0 become 5, 2 and 0, so slot one holds the
        // leading photo.
        Collections.sort(cachedPhotos.get(currentVoteId), new Comparator<Photo>() {
            @Override
            public int compare(Photo photo, Photo photo2) {
                return photo.getVotesCount() > photo2.getVotesCount() ? -1 : (photo.getVotesCount() < photo2.getVotesCount() ? 1 : 0);
            }
        });
    }

    private void manageDeleteButton(int position, ViewHolderVoteVisible holder) {
        // When the row has the delete option, the button is shown and tagged with vote id and
        // position for onDeleteVoteListener.
        if (itemList.get(position).isDeleteOptionAvaliable()) {
            holder.ibDeleteVote.setVisibility(View.VISIBLE);
            holder.ibDeleteVote.setTag(R.id.tag_vote_id, itemList.get(position).getVote().getVoteId());
            holder.ibDeleteVote.setTag(R.id.tag_position, position);
        }
    }

    private void fillVisibleViewsWithTagData(int position, ViewHolderVoteVisible holder, Vote currentVote) {
        // False tells the zoom listener to open without the voting options. URLs for empty slots
        // are set to null, and the list is read through the static currentVoteId.
        holder.ibZoom.setTag(R.id.tag_include_vote_option, false);
        holder.ibZoom.setTag(R.id.tag_description, currentVote.getVoteDescription());
        if (cachedPhotos.get(currentVoteId).size() >= 1) {
            holder.ibZoom.setTag(R.id.tag_first_photo_url, cachedPhotos.get(currentVoteId).get(0).getLargeURL());
        } else {
            holder.ibZoom.setTag(R.id.tag_first_photo_url, null);
        }
        if (cachedPhotos.get(currentVoteId).size() >= 2) {
            holder.ibZoom.setTag(R.id.tag_second_photo_url, cachedPhotos.get(currentVoteId).get(1).getLargeURL());
        } else {
            holder.ibZoom.setTag(R.id.tag_second_photo_url, null);
        }
        if (cachedPhotos.get(currentVoteId).size() >= 3) {
            holder.ibZoom.setTag(R.id.tag_third_photo_url, cachedPhotos.get(currentVoteId).get(2).getLargeURL());
        } else {
            holder.ibZoom.setTag(R.id.tag_third_photo_url, null);
        }
    }

    private void manageFirstContainerWithResults(final int position, final ViewHolderVoteVisible holder, final int currentVoteId) {
        // Cancels a pending load on this recycled view before starting the new one.
        imageLoader.cancelDisplayTask(holder.ivFirstPhoto);
        imageLoader.displayImage(cachedPhotos.get(currentVoteId).get(0).getLargeURL(),
                holder.ivFirstPhoto,
                AppConfig.IMAGE_LOADER_DEFAULT,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        holder.pgFirstLoading.setVisibility(View.VISIBLE);
                        holder.ivFirstPhoto.setVisibility(View.GONE);
                        // The rank label stays hidden until the image has loaded and the vote
                        // total has been checked.
                        holder.tvFirstPosition.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

/////////////////////////////////////// MANAGE RESULTS ///////////////////////////////////////////////////////////////////////////////////
                        if (cachedPhotos.get(currentVoteId) != null && cachedPhotos.get(currentVoteId).size() == 1) {
                            // For a one-photo vote, each vote on the photo is counted as up or
                            // down by its value flag.
                            long votesUp = 0;
                            long votesDown = 0;
                            long percentageUp = 0, percentageDown = 0;
                            // When the photo's vote count is zero, both percentages stay 0.
                            if (cachedPhotos.get(currentVoteId).get(0).getVotesCount() != 0) {
                                for (int i = 0; i <= cachedPhotos.get(currentVoteId).get(0).getVotePhoto().length - 1; i++) {
                                    if (cachedPhotos.get(currentVoteId).get(0).getVotePhoto()[i].isValue()) {
                                        votesUp++;
                                    } else {
                                        votesDown++;
                                    }
                                }
                                // Integer division truncates. With 2 up and 1 down, up is 200 / 3
                                // = 66 and down is 100 − 66 = 34, so the two always add up to 100.
                                percentageUp = (votesUp * 100) / (votesUp + votesDown);
                                percentageDown = 100 - percentageUp;
                            }

                            // The zoom button carries the percentages so its listener can show
                            // them.
                            holder.ibZoom.setTag(R.id.tag_positive_value, percentageUp);
                            holder.ibZoom.setTag(R.id.tag_negative_value, percentageDown);

                            holder.tvResultsPositive.setText(Long.toString(percentageUp) + "%");
                            holder.tvResultsPositive.setVisibility(View.VISIBLE);

                            holder.tvResultsNegative.setText(Long.toString(percentageDown) + "%");
                            holder.tvResultsNegative.setVisibility(View.VISIBLE);

                            holder.ibVoteDownLight.setVisibility(View.VISIBLE);
                            holder.ibVoteUpLight.setVisibility(View.VISIBLE);

                        } else if (numberOfVotesInId != null && numberOfVotesInId.get(currentVoteId) != null && numberOfVotesInId.get(currentVoteId) != 0) {
                            // With more than one photo, the rank label shows only when the vote
                            // has at least one vote in total.
                            holder.tvFirstPosition.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvFirstPosition.setVisibility(View.GONE);
                        }

//////////////////////////////////////// MANAGE RESULTS END /////////////////////////////////////////////////////////////////////////////
                        holder.pgFirstLoading.setVisibility(View.GONE);
                        // The progress bar and image visibility are switched only after the
                        // results views are set.
                        holder.ivFirstPhoto.setVisibility(View.VISIBLE);

                    }
                });
    }

    private void manageSecondContainerWithResults(final int position, final ViewHolderVoteVisible holder, final int currentVoteId) {
        imageLoader.cancelDisplayTask(holder.ivSecondPhoto);
        // Reopens the second slot that resetVoteVisibleContainers hid.
        holder.rlSecondContainer.setVisibility(View.VISIBLE);
        imageLoader.displayImage(cachedPhotos.get(currentVoteId).get(1).getLargeURL(),
                holder.ivSecondPhoto,
                AppConfig.IMAGE_LOADER_DEFAULT,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // A recycled holder may still show percentages from a one-photo vote, and
                        // a second photo means they do not apply.
                        holder.tvResultsPositive.setVisibility(View.GONE);
                        holder.tvResultsNegative.setVisibility(View.GONE);
                        holder.ibVoteDownLight.setVisibility(View.GONE);
                        holder.ibVoteUpLight.setVisibility(View.GONE);
                        holder.pgSecondLoading.setVisibility(View.VISIBLE);
                        holder.ivSecondPhoto.setVisibility(View.GONE);
                        holder.tvSecondPosition.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.pgSecondLoading.setVisibility(View.GONE);
                        holder.ivSecondPhoto.setVisibility(View.VISIBLE);

                        // Rank labels show only when numberOfVotesInId holds a non-zero total for
                        // this vote; with no votes, ranks would mean nothing.
                        if (numberOfVotesInId != null && numberOfVotesInId.get(currentVoteId) != null && numberOfVotesInId.get(currentVoteId) != 0) {
                            holder.tvSecondPosition.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvSecondPosition.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void manageThirdContainerWithResults(final int position, final ViewHolderVoteVisible holder, final int currentVoteId) {
        imageLoader.cancelDisplayTask(holder.ivThirdPhoto);
        // Same handling as the second slot, for the third photo.
        holder.rlThirdContainer.setVisibility(View.VISIBLE);
        imageLoader.displayImage(cachedPhotos.get(currentVoteId).get(2).getLargeURL(),
                holder.ivThirdPhoto,
                AppConfig.IMAGE_LOADER_DEFAULT,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // Hides single-photo results for the same reason as the second slot.
                        holder.tvResultsPositive.setVisibility(View.GONE);
                        holder.tvResultsNegative.setVisibility(View.GONE);
                        holder.ibVoteDownLight.setVisibility(View.GONE);
                        holder.ibVoteUpLight.setVisibility(View.GONE);
                        holder.pgThirdLoading.setVisibility(View.VISIBLE);
                        holder.ivThirdPhoto.setVisibility(View.GONE);
                        holder.tvThirdPosition.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.pgThirdLoading.setVisibility(View.GONE);
                        holder.ivThirdPhoto.setVisibility(View.VISIBLE);

                        if (numberOfVotesInId != null && numberOfVotesInId.get(currentVoteId) != null && numberOfVotesInId.get(currentVoteId) != 0) {
                            holder.tvThirdPosition.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvThirdPosition.setVisibility(View.GONE);
                        }
                    }
                });
    }

    public void setItemVotableToFalse(int pos) {
        // Makes the row use the results layout the next time getView builds it; no notify is made
        // here.
        itemList.get(pos).setVotable(false);
    }

    @Override
    public int getCount() {
        // Row count comes from itemList, which includes a trailing loading row if one was added.
        return itemList != null && itemList.size() != 0 ? itemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the VoteListObject, or null when there are no rows.
        return itemList != null && itemList.size() != 0 ? itemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Loading rows report LOADING_ITEM_ID; vote rows report their vote id; an empty list
        // reports 0.
        return itemList != null && itemList.size() != 0 ? (itemList.get(position).isLoadingItem() ? LOADING_ITEM_ID : itemList.get(position).getVote().getVoteId()) : 0;
    }

    public void setOnPhotoClickListener(View.OnClickListener onPhotoClickListener) {
        // Attached when a holder is created and restored in onLoadingStarted, so it should be set
        // before rows are built.
        this.onPhotoClickListener = onPhotoClickListener;
    }

    public int getPhotosCountForId(int voteId) {
        // Returns 0 both when the vote's photos are not fetched and when the fetched list is
        // empty.
        return cachedPhotos != null && cachedPhotos.get(voteId) != null && cachedPhotos.get(voteId).size() != 0 ? cachedPhotos.get(voteId).size() : 0;
    }

    public void setVoteUpListener(View.OnClickListener onVoteUpListener) {
        // Read in the first photo's onLoadingComplete, so a change affects rows whose images load
        // afterwards.
        this.onVoteUpListener = onVoteUpListener;
    }

    public void setVoteDownListener(View.OnClickListener onVoteDownListener) {
        this.onVoteDownListener = onVoteDownListener;
    }

    public void setDeleteVoteListener(View.OnClickListener onDeleteVoteListener) {
        // Attached only when a results holder is created.
        this.onDeleteVoteListener = onDeleteVoteListener;
    }

    public void setZoomVoteListener(View.OnClickListener onZoomVoteListener) {
        // Attached only when a holder of either kind is created.
        this.onZoomVoteListener = onZoomVoteListener;
    }

    /**
     * Views of the votable layout, stored as the row view's tag.
     */
    static class ViewHolderVoteHidden {
        ImageView ivFirstPhoto;
        ImageView ivSecondPhoto;
        ImageView ivThirdPhoto;

        ProgressBar pgFirstLoading;
        ProgressBar pgSecondLoading;
        ProgressBar pgThirdLoading;

        ImageButton ibVoteUp;
        ImageButton ibVoteDown;
        ImageButton ibZoom;

        RelativeLayout rlFirstContainer;
        RelativeLayout rlSecondContainer;
        RelativeLayout rlThirdContainer;
        HorizontalScrollView hsvPhotoContainer;

        TextView tvDescription;
    }

    /**
     * Views of the results layout, stored as the row view's tag.
     */
    static class ViewHolderVoteVisible {
        ImageView ivFirstPhoto;
        ImageView ivSecondPhoto;
        ImageView ivThirdPhoto;

        ProgressBar pgFirstLoading;
        ProgressBar pgSecondLoading;
        ProgressBar pgThirdLoading;

        RelativeLayout rlFirstContainer;
        RelativeLayout rlSecondContainer;
        RelativeLayout rlThirdContainer;
        HorizontalScrollView hsvPhotoContainer;

        TextView tvResultsPositive;
        TextView tvResultsNegative;

        TextView tvFirstPosition;
        TextView tvSecondPosition;
        TextView tvThirdPosition;
        TextView tvDescription;

        ImageButton ibVoteUpLight;
        ImageButton ibVoteDownLight;

        ImageButton ibZoom;
        ImageButton ibDeleteVote;
    }

    /**
     * Holder for the plain spinner row shown while a vote's photos are missing.
     */
    static class ViewHolderLoading {
        ProgressBar pgLoading;
    }

    /**
     * Holder for the loading row appended by addLoadingItem.
     */
    static class ViewHolderLoadingNewData {
        ProgressBar pgLoading;
    }
}

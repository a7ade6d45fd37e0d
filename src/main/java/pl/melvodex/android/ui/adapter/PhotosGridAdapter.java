/*
 * Grid adapter that shows the given image URIs in cells sized for four across the screen, and
 * tracks which ones the user has picked. pickedPhotoList runs parallel to fileURIList with one
 * flag per URI, all false at first. togglePhoto, isPicked and getPickedPhotos read and change
 * those flags by position. getView sizes each cell as a square, shows the check overlay for picked
 * items and loads the image through the shared ImageLoader.
 */
package pl.melvodex.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.ui.utils.AppTools;

public class PhotosGridAdapter extends BaseAdapter {
	/**
	 * The caller's own list is kept. The flags are sized from it once in the constructor, so the
	 * two lists stay aligned only while this list keeps its size.
	 */
	private ArrayList<String> 			fileURIList = new ArrayList<String>();
	private ArrayList<Boolean> 			pickedPhotoList = new ArrayList<Boolean>();
    private final LayoutInflater		inflater;
    private ImageLoader					imageLoader;
    private Context						mContext;
	
	public PhotosGridAdapter(Context c, ArrayList<String> fileURIList) {
		mContext = c;
		this.fileURIList=fileURIList;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		for(int i = 0; i<=fileURIList.size()-1; i++){
			pickedPhotoList.add(false);
		}
	}
	
	public int getCount() {
		return fileURIList.size();
	}
	
	public String getItem(int position) {
		return fileURIList.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	static class ViewHolder{
		ImageView ivGridPhoto;
		ImageView ivCheckedGridPhoto;
	}
	
	// builds a square grid cell for the item, reusing convertView when possible
		public View getView(int position, View convertView, ViewGroup parent) {
			// Side of the square cell: a quarter of the screen width minus convertToPx(1, ...),
			// cut to an int. Example: on a 1080 px wide screen where that call gives 3, the side
			// is 1080/4 - 3 = 267 px.
			int gridObjectSize = (int) (AppTools.getScreenWidth(mContext)/4-AppTools.convertToPx(1, mContext));
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_gridview_photo, null);
				viewHolder = new ViewHolder();
				viewHolder.ivGridPhoto = (ImageView) convertView.findViewById(R.id.ivGridPhoto);
				viewHolder.ivCheckedGridPhoto = (ImageView) convertView.findViewById(R.id.ivCheckedGridPhoto);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			
			// Visibility is set on every call because a recycled view still shows the state of the
			// item it held before.
			if(!pickedPhotoList.get(position)){
				viewHolder.ivCheckedGridPhoto.setVisibility(ImageView.GONE);
			}
			else viewHolder.ivCheckedGridPhoto.setVisibility(ImageView.VISIBLE);
			// Both image views get the same square size, so the check overlay matches the photo's
			// size.
			viewHolder.ivGridPhoto.getLayoutParams().height=gridObjectSize;
			viewHolder.ivGridPhoto.getLayoutParams().width=gridObjectSize;
			viewHolder.ivCheckedGridPhoto.getLayoutParams().height=gridObjectSize;
			viewHolder.ivCheckedGridPhoto.getLayoutParams().width=gridObjectSize;
			// The loader fills ivGridPhoto asynchronously, using the display options in
			// AppConfig.IMAGE_LOADER_DEFAULT.
			imageLoader.displayImage(fileURIList.get(position), viewHolder.ivGridPhoto ,AppConfig.IMAGE_LOADER_DEFAULT );

			return convertView;
		}
		
		public Boolean isPicked(int position){		
			return pickedPhotoList.get(position);
		}
		
		/**
		 * Only flips the flag; the grid must be refreshed, for example by notifyDataSetChanged,
		 * before the overlay changes on screen.
		 */
		public void togglePhoto(int position){
			if(pickedPhotoList.get(position)) pickedPhotoList.set(position, false);
			else pickedPhotoList.set(position, true);
		}

		/**
		 * URIs come back in grid order, not in the order they were picked, and the list is empty
		 * when nothing is picked.
		 */
		public List<String> getPickedPhotos(){
			List<String> pickedPhotos=new ArrayList<String>();
			for(int i = 0; i<=pickedPhotoList.size()-1; i++){
				if(pickedPhotoList.get(i)) pickedPhotos.add(fileURIList.get(i));
			}
			return pickedPhotos;
		}
}

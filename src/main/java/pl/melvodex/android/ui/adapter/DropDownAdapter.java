/*
 * List adapter for a searchable drop-down of hint strings, loaded once from the R.array.dropDowns
 * resource. setFilterString stores the typed text and calls filterResults, which rebuilds
 * filteredDropDownList from the full list, sorts it and notifies the view. getCount, getItem and
 * getView then read the filtered list. The filtered list starts empty, so no rows show until a
 * filter, even an empty one, is applied.
 */
package pl.melvodex.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.melvodex.android.R;

public class DropDownAdapter extends BaseAdapter {
	private Context			context;
	private List<String>	dropDownList		= new ArrayList<String>();
	/**
	 * Holds the rows on display; dropDownList is not changed after construction.
	 */
	private List<String>	filteredDropDownList	= new ArrayList<String>();
	private LayoutInflater	inflater;
	private String filterString	= "";

	public DropDownAdapter(Context context) {
		this.context = context;
		String[] dropDownArray = context.getResources().getStringArray(R.array.dropDowns);
		for (int i = 0; i<= dropDownArray.length-1; i++)
			dropDownList.add(dropDownArray[i]);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * A hint matches when its lower-cased or original form contains the filter. The filter itself
	 * is not lower-cased, so "ab" matches "Abc" but "Ab" matches only hints containing "Ab" as
	 * typed. A null or empty filter yields every hint.
	 */
	public void filterResults() {
		filteredDropDownList.clear();
		if (filterString != "" && filterString != null) {
			for (String dropDownHint : dropDownList) {
				if (dropDownHint!=null)
					if (dropDownHint.toLowerCase().startsWith(filterString) || dropDownHint.toLowerCase().contains(filterString)
							|| dropDownHint.startsWith(filterString) || dropDownHint.contains(filterString))
						filteredDropDownList.add(dropDownHint);
			}
		} else filteredDropDownList.addAll(dropDownList);
		// String.compareTo orders by character code, so upper-case hints sort before lower-case
		// ones.
		Collections.sort(filteredDropDownList, new Comparator<String>(){
			public int compare(String obj1, String obj2) {
				return obj1.compareTo(obj2);
			}
		});
		// Makes the attached list ask again for getCount and getView.
		notifyDataSetChanged();
	}
	
	static class ViewHolder{
		TextView tvHint;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null){
			// Inflated only when no recycled row is offered; the ViewHolder keeps the TextView so
			// recycled rows skip findViewById.
			convertView = inflater.inflate(R.layout.item_drop_down_list, null);
			viewHolder = new ViewHolder();
			
			viewHolder.tvHint = (TextView) convertView.findViewById(R.id.tvDropDownHint);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder) convertView.getTag();
		
		if(filteredDropDownList == null)
			viewHolder.tvHint.setText(dropDownList.get(position));
		else
			viewHolder.tvHint.setText(filteredDropDownList.get(position));

		return convertView;
	}
	
	@Override
	public int getCount() {
		int count;
		if(filteredDropDownList == null)
			if(dropDownList.size()!=0) 
				count=dropDownList.size();
			else count=0;
		else count=filteredDropDownList.size();
		return count;
	}
	
	@Override
	public String getItem(int position) {
		String item;
		if(filteredDropDownList == null)
			if(dropDownList.size()!=0) 
				item=dropDownList.get(position);
			else item=null;
		else item=filteredDropDownList.get(position);
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id;
		if(filteredDropDownList == null)
			if(dropDownList.size()!=0) 
				id=position;
			else id=0;
		else id=position;
		return id;
	}
	
	/**
	 * Each change filters again at once, on the calling thread.
	 */
	public void setFilterString(String filterString){
		this.filterString = filterString;
		filterResults();
	}
}

/*
 * Fixed list adapter whose rows are the strings MarkUtils gives for indexes 0 up to
 * getNumberOfDropDowns() minus one, built once in the constructor. Rows reuse the drop-down row
 * layout, with the TextView kept in a ViewHolder on recycled views.
 */
package pl.melvodex.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.melvodex.android.R;
import pl.melvodex.android.ui.utils.MarkUtils;

public class MarkAdapter extends BaseAdapter {
	private Context			context;
	private List<String>	dropDownList		= new ArrayList<String>();
	private LayoutInflater	inflater;

	
	@Override
	public int getCount() {
		int 				count;
		if(dropDownList.size()!=0)
			count=dropDownList.size();
		else count=0;
		return count;
	}
	
	public MarkAdapter(Context context) {
		this.context = context;
		// Indexes run from 0 to the count minus one, so a count of 3 gives strings 0, 1 and 2, and
		// a count of 0 leaves the list empty.
		for (int i = 0; i<= MarkUtils.getNumberOfDropDowns()-1; i++)
			dropDownList.add(MarkUtils.getDropDownString(i));
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	static class ViewHolder{
		TextView tvHint;
	}
	
	@Override
	public String getItem(int position) {
		String item;
		if(dropDownList.size()!=0)
			item=dropDownList.get(position);
		else item=null;
		return item;
	}
	
	@Override
	public long getItemId(int position) {
		long id;
		// The id is the row position.
		if(dropDownList.size()!=0)
			id=position;
		else id=0;
		return id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates a new row only when none is offered for reuse; otherwise the holder stored in
		// the tag gives the TextView.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_drop_down_list, null);
			viewHolder = new ViewHolder();
			
			viewHolder.tvHint = (TextView) convertView.findViewById(R.id.tvDropDownHint);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder) convertView.getTag();
		
		viewHolder.tvHint.setText(dropDownList.get(position));

		return convertView;
	}
	
	
}

/*
 * Shows RiskFactor entries as list rows, each with the factor's description and a button whose
 * background reflects its value: Yes, No or Unknown. getView reuses recycled rows through a
 * ViewHolder kept in the view tag. It rebinds the text, background and click listener for the
 * current item, and a click changes that item's value in place. The adapter holds the caller's
 * list by reference, so getRisks returns that same list with any edited values.
 */
package ru.caltano.nascreen.db;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caltano.nascreen.R;
import ru.caltano.nascreen.db.RiskFactor.RiskFactorValue;

public class RiskListAdapter extends BaseAdapter {
	
	public static abstract class OnEditItemHandler {
		public abstract void onEdit(RiskFactor item);
	}
	
	Context context;
	/**
	 * The constructor replaces this empty list with the caller's, which may be null; getCount then
	 * reports zero rows.
	 */
	private ArrayList<RiskFactor> risks = new ArrayList<RiskFactor>();
	private OnEditItemHandler editPatientHandler;

	/**
	 * Caches the row's two child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		public final TextView descriptionTextView;
		public final Button editBtn;
		
		public ViewHolder(TextView descriptionTextView, Button editBtn) {
			this.descriptionTextView = descriptionTextView;
			this.editBtn = editBtn;
		}
	}
	
	public RiskListAdapter(Context context, ArrayList<RiskFactor> risks) {
		this.context = context;
		this.risks = risks;
	}
	
	public ArrayList<RiskFactor> getRisks() {
		return this.risks;
	}
	
	@Override
	public int getCount() {
		return risks != null ? risks.size() : 0;
	}

	@Override
	public RiskFactor getItem(int position) {
		return risks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so after a reorder an id follows the slot, not the
		// RiskFactor.
		return position;
	}

	public void setOnEditItemHandler(OnEditItemHandler handler) {
		this.editPatientHandler = handler;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView descriptionTextView;
		Button editBtn;
		
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.risk_item, null);
			
			descriptionTextView = (TextView)convertView.findViewById(R.id.riskDescriptionTextView);
			editBtn = (Button)convertView.findViewById(R.id.editBtn);
			
			// The else branch reads this tag back, so every recycled row it receives must have
			// been built here.
			convertView.setTag(new ViewHolder(descriptionTextView, editBtn));
		} else {	
			ViewHolder holder = (ViewHolder)convertView.getTag();
			descriptionTextView = holder.descriptionTextView;
			editBtn = holder.editBtn;
		}
		
		final RiskFactor item = getItem(position);
		
		// Set on every call because a recycled button still carries the previous row's background.
		if(item.getValue() == RiskFactorValue.Yes)
			editBtn.setBackgroundResource(R.drawable.radio_btn_on_pressed);
		else if(item.getValue() == RiskFactorValue.No)
			editBtn.setBackgroundResource(R.drawable.radio_btn_off_pressed);
		else
			editBtn.setBackgroundResource(R.drawable.radio_btn_off);
		
		// Cycles the value Unknown -> Yes -> No -> Unknown
		editBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new listener is attached on each bind, so a recycled button acts on the item
				// it now shows.
				if(item != null) {
					// The default also covers No, so No goes back to Unknown.
					RiskFactorValue newValue = RiskFactorValue.Unknown;
					if(item.getValue() == RiskFactorValue.Unknown)
						newValue = RiskFactorValue.Yes;
					else if(item.getValue() == RiskFactorValue.Yes)
						newValue = RiskFactorValue.No;
							
					item.setValue(newValue);
					// Makes the list call getView again, so the button shows the new value's
					// background.
					notifyDataSetChanged();
				}
			}
		});
		
		descriptionTextView.setText(item.Description);
		
		return convertView;
	}
}
